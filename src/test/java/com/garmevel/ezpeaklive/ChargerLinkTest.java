/*
 * Robolectric tests that drive the real activity against a simulated charger. Each test builds the
 * simulator, launches the app through AppStart and taps Search. It then runs the simulated clock
 * until the charger page is live and checks the simulator, the stored active broadcast ids and the
 * views. The simulator and activity sit in fields so close() can quit the app and close the
 * simulator after every test. restart() quits and launches again on the same stored data, to check
 * what a new start keeps.
 */
package com.garmevel.ezpeaklive;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevel.ezpeaklive.fragments.ChargerFragment;
import com.garmevel.ezpeaklive.fragments.ConnectFragment;
import com.garmevel.ezpeaklive.extentions.PagingScrollView;
import com.garmevel.ezpeaklive.sim.SimulatedCharger;
import com.garmevel.ezpeaklive.traxxasdb.CoreCharger;
import com.garmevel.peaklink.PeakMessage.ACTIVE_FOCUS_LED_STATE;
import com.garmevel.peaklink.PeakMessage.MODEL_REFERENCE;
import com.garmevel.peaklink.PeakMessage.MessageId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Pairing, reconnecting and forgetting a charger, and its live page on Home, against the simulated charger. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ChargerLinkTest {
    /**
     * Stays null when a test fails before pair() builds the simulator, which is why close() checks
     * it.
     */
    private SimulatedCharger sim;
    private MainActivity activity;

    @After
    public void close() {
        // The app is quit before the simulator is closed.
        AppStart.quit();
        if (sim != null) sim.close();
    }

    private void start() {
        activity = AppStart.launch();
        // Gives the launch half a second of simulated time to settle before anything is tapped.
        SimulatedCharger.run(500);
    }

    /** A later start of the app on the same files. */
    private void restart() {
        AppStart.quit();
        SimulatedCharger.run(500);
        // The link must be down after the quit, so any later connection comes from the new start
        // and not from the old one.
        assertFalse(sim.isConnected());
        start();
    }

    /** A charger in range, the app started, Search tapped: returns once the charger's page is up. */
    private ChargerFragment pair(MODEL_REFERENCE model) {
        // An iD pack of 2 cells and 5000 mAh on port 0, which the page later shows as part no.
        // 2S5000.
        sim = new SimulatedCharger(model);
        sim.plugBattery(0, SimulatedCharger.Battery.idLipo(2, 5000));
        start();
        activity.findViewById(R.id.fragment_connect_search_button).performClick();
        // Polls for up to 20000 ms of simulated time until an attached charger page exists and its
        // charger reports ready.
        boolean shown = SimulatedCharger.runUntil(() -> chargerPage() != null && chargerPage().charger.ready(), 20000);
        // On failure the message carries the simulator's connection count, link validity and
        // received messages.
        assertTrue("connections " + sim.connections() + ", valid " + sim.isLinkValid() + ", " + sim.received(), shown);
        // Two more seconds so the page has data to show before the caller's checks run.
        SimulatedCharger.run(2000);
        return chargerPage();
    }

    private ChargerFragment chargerPage() {
        // Only a ChargerFragment whose view is attached to the window counts, so a page removed
        // from the screen makes this return null.
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof ChargerFragment && f.getView() != null && f.getView().isAttachedToWindow()) return (ChargerFragment) f;
        return null;
    }

    private String text(View root) {
        StringBuilder sb = new StringBuilder();
        // Texts come in the layout printTexts writes, which is why the empty notification row is
        // compared with its text plus a newline.
        AppStart.printTexts(root, sb);
        return sb.toString();
    }

    private String text(ChargerFragment page, int id) {
        // Searches only the page's own view, so an equal id elsewhere in the activity is not
        // picked.
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private String status(ChargerFragment page) {
        return text(page, R.id.fragment_charger_battery_config_charger_status_textview);
    }

    @Test
    public void searchPairsSavesAndShowsCharger() {
        ChargerFragment page = pair(MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER);
        assertTrue(sim.isLinkValid());
        assertNotNull(sim.broadcastId());
        // Pairing stored exactly one active broadcast id, the simulator's own.
        assertArrayEquals(new String[]{sim.broadcastId()}, CoreCharger.allActiveBroadcastIds());
        assertNotNull(page);
        // Home's first toolbar item appears and carries the charger's default name.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_home_toolbar_nav_item_1_container).getVisibility());
        assertEquals(Charger.defaultName, ((TextView) activity.findViewById(R.id.fragment_home_toolbar_nav_item_1_textview)).getText().toString());

        activity.findViewById(R.id.view_statusbar_notification_image_container).performClick();
        ListView list = activity.findViewById(R.id.view_notification_listview);
        StringBuilder alerts = new StringBuilder();
        // Each row is built fresh through the adapter so its texts can be read without scrolling
        // the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) AppStart.printTexts(list.getAdapter().getView(i, null, list), alerts);
        assertTrue(alerts.toString(), alerts.toString().contains("Connected to " + Charger.defaultName));
        activity.findViewById(R.id.view_notification_clear_button).performClick();
        // After clearing, the list keeps one row holding the empty-list text rather than no rows.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Notification_EmptyText) + "\n", text(list.getAdapter().getView(0, null, list)));
    }

    @Test
    public void savedChargerReconnectsAndLongPressForgetsIt() {
        pair(MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER);
        String id = sim.broadcastId();
        restart();
        // No Search tap here: the saved charger must come back by itself after the restart.
        assertTrue(SimulatedCharger.runUntil(() -> chargerPage() != null && chargerPage().charger.ready(), 20000));
        // Two connections in all, one from pair() and one from the restart.
        assertEquals(2, sim.connections());
        assertEquals(id, sim.broadcastId());
        assertEquals(id, chargerPage().charger.connectionId());

        View row = activity.findViewById(R.id.fragment_connect_entry_1_container);
        assertEquals(Charger.defaultName, ((TextView) row.findViewWithTag("1001")).getText().toString());
        // The long press must be handled and open the forget dialog, whose positive button is
        // pressed next.
        assertTrue(row.performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SimulatedCharger.run(1000);
        // Forgetting removes the stored id, drops the page and the link, hides the toolbar item
        // and blanks the row's label.
        assertEquals(0, CoreCharger.allActiveBroadcastIds().length);
        assertNull(chargerPage());
        assertFalse(sim.isConnected());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_home_toolbar_nav_item_1_container).getVisibility());
        assertEquals("", ((TextView) row.findViewWithTag("1001")).getText().toString());

        restart();
        // Another restart with nothing saved must not connect again, so the count stays at 2.
        SimulatedCharger.run(3000);
        assertEquals(0, CoreCharger.allActiveBroadcastIds().length);
        assertEquals(2, sim.connections());
    }

    @Test
    public void chargerPageShowsModelNamePortsAndFollowsBatteries() {
        ChargerFragment page = pair(MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER);
        View v = page.getView();
        // The dual model has a right plug image and a visible port action bar.
        assertNotNull(v.findViewById(R.id.chargerview_right_plug_imageview));
        assertEquals(View.VISIBLE, v.findViewById(R.id.fragment_charger_port_action_bar_container).getVisibility());
        assertEquals(Charger.defaultName, text(page, R.id.fragment_charger_name_textview));
        assertEquals("Ready to charge", status(page));
        String battery = text(page, R.id.fragment_charger_section_battery_info_content_textview);
        assertTrue(battery, battery.contains("Part no.: 2S5000") && battery.contains("Capacity: 5000 mAh") && battery.contains("Cells: 2"));

        // Focusing the empty right port shows its status; a non-iD 3-cell pack there asks for
        // setup, and unplugging it empties the port again.
        v.findViewById(R.id.fragment_charger_port_action_focus_right_imagebutton).performClick();
        assertEquals("No battery connected", status(page));
        sim.plugBattery(1, SimulatedCharger.Battery.lipo(3, 2200));
        assertTrue(SimulatedCharger.runUntil(() -> status(page).equals("Charge setup required"), 5000));
        sim.unplug(1);
        assertTrue(SimulatedCharger.runUntil(() -> status(page).equals("No battery connected"), 5000));

        // Back on the left port, the iD LiPo is swapped for an iD NiMH pack of 6 cells and 3000
        // mAh.
        v.findViewById(R.id.fragment_charger_port_action_focus_left_imagebutton).performClick();
        sim.unplug(0);
        assertTrue(SimulatedCharger.runUntil(() -> status(page).equals("No battery connected"), 5000));
        sim.plugBattery(0, SimulatedCharger.Battery.idNimh(6, 3000));
        assertTrue(SimulatedCharger.runUntil(() -> status(page).equals("Ready to charge"), 5000));
        // Two seconds so the battery info section shows the new pack.
        SimulatedCharger.run(2000);
        battery = text(page, R.id.fragment_charger_section_battery_info_content_textview);
        assertTrue(battery, battery.contains("NiMH") && battery.contains("Capacity: 3000 mAh"));
    }

    @Test
    public void renameFromPageReachesChargerAndComesBack() {
        ChargerFragment page = pair(MODEL_REFERENCE.EZ_PEAK_LIVE_CHARGER_V1);
        // The V1 model has no right plug image, and its port action bar is invisible.
        assertNull(page.getView().findViewById(R.id.chargerview_right_plug_imageview));
        assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.fragment_charger_port_action_bar_container).getVisibility());

        page.getView().findViewById(R.id.fragment_charger_name_container).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText("Bench One");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new name must reach the simulator within 3 s, then return to the page, the stored
        // charger and the toolbar.
        assertTrue(SimulatedCharger.runUntil(() -> "Bench One".equals(sim.name()), 3000));
        SimulatedCharger.run(1000);
        assertEquals("Bench One", text(page, R.id.fragment_charger_name_textview));
        assertEquals("Bench One", CoreCharger.allActiveInstances()[0].get_name());
        assertEquals("Bench One", ((TextView) activity.findViewById(R.id.fragment_home_toolbar_nav_item_1_textview)).getText().toString());
    }

    @Test
    public void focusLedFollowsPortAndPage() {
        ChargerFragment page = pair(MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER);
        // Right after pairing the focus LED is on port 0.
        assertEquals(ACTIVE_FOCUS_LED_STATE.ON_PORT_0, sim.focusLedState());
        page.getView().findViewById(R.id.fragment_charger_port_action_focus_right_imagebutton).performClick();
        assertTrue(SimulatedCharger.runUntil(() -> sim.focusLedState() == ACTIVE_FOCUS_LED_STATE.ON_PORT_1, 2000));
        // The center button moves the focus back to port 0.
        page.getView().findViewById(R.id.fragment_charger_center_button).performClick();
        assertTrue(SimulatedCharger.runUntil(() -> sim.focusLedState() == ACTIVE_FOCUS_LED_STATE.ON_PORT_0, 2000));

        activity.findViewById(R.id.view_statusbar_menu_image_container).performClick();
        ListView menu = activity.findViewById(R.id.view_menu_listview);
        // Choosing the first menu entry turns the charger's focus LED off.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        assertTrue(SimulatedCharger.runUntil(() -> sim.focusLedState() == ACTIVE_FOCUS_LED_STATE.OFF, 2000));

        // Tapping the charger's connect row turns the LED on again, on port 0.
        activity.findViewById(R.id.fragment_connect_entry_1_container).performClick();
        assertTrue(SimulatedCharger.runUntil(() -> sim.focusLedState() == ACTIVE_FOCUS_LED_STATE.ON_PORT_0, 2000));
    }

    @Test
    public void sidewaysPagesFollowTheFling() {
        ChargerFragment page = pair(MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER);
        PagingScrollView pages = page.getView().findViewById(R.id.fragment_charger_pagingscrollview);
        // Horizontal so the fling's x velocity is the one that counts.
        pages.setOrientation(PagingScrollView.Orientation.Horizontal);
        // Starts on page 1 so a move to page 0 can be seen.
        pages.scrollToPage(1);
        // the finger moves right: back to the page on the left
        assertTrue(pages.onFling(null, null, ViewConfiguration.get(activity).getScaledMaximumFlingVelocity(), 0));
        assertEquals(0, pages.currentPage());
    }
}
