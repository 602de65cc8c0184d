/*
 * Checks what a user meets right after launch: Home with the connect page and status bar, each
 * menu drawer entry, the alerts drawer, alerts after the activity is recreated, the app
 * preferences and the first back press. Each test launches the app fresh in start and lets 500 ms
 * of simulated time pass. openMenuItem opens the drawer from the status bar, clicks a row by its
 * position and lets 300 ms pass. shown then finds a fragment by the tag that its class's simple
 * name gives, and screenText gathers every text shown in the window.
 */
package com.garmevel.ezpeaklive;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.LinearLayout;

import com.garmevel.ezpeaklive.fragments.AboutFragment;
import com.garmevel.ezpeaklive.fragments.BrowserFragment;
import com.garmevel.ezpeaklive.fragments.ConnectFragment;
import com.garmevel.ezpeaklive.fragments.HomeFragment;
import com.garmevel.ezpeaklive.fragments.SettingsAppFragment;

import com.garmevel.ezpeaklive.customviews.NotificationView;
import com.garmevel.ezpeaklive.sim.SimulatedCharger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs a user does from the start: Home, the menu drawer and its screens, alerts, preferences, back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartJobsTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = AppStart.launch();
        SimulatedCharger.run(500);
    }

    private String screenText() {
        StringBuilder texts = new StringBuilder();
        // Walks the whole decor view, so texts in the status bar and drawers count too.
        AppStart.printTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private void openMenuItem(int position) {
        activity.findViewById(R.id.view_statusbar_menu_image_container).performClick();
        // Fails straight away if the status bar click did not open the drawer.
        assertTrue(activity.showingMenu());
        ListView list = activity.findViewById(R.id.view_menu_listview);
        // The row view is built afresh from the adapter for the click, and the position also
        // serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        SimulatedCharger.run(300);
    }

    private Object shown(Class<?> type) {
        // Null when no fragment is added under that type's simple name.
        return activity.getFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    @Test
    public void homeOpensWithConnectPageAndStatusbar() {
        assertNotNull(shown(HomeFragment.class));
        assertNotNull(shown(ConnectFragment.class));
        assertEquals(View.VISIBLE, activity.statusbarView.getVisibility());
        assertTrue(screenText().contains(activity.getString(R.string.Connections_BluetoothState_Ready)));
    }

    @Test
    public void menuOpensAboutPreferencesWebAndHome() {
        // Menu rows used in this test: 0 Home, 1 About, 2 preferences, 3 the web page. Each one is
        // checked by the fragment it brings up.
        openMenuItem(1);
        assertNotNull(shown(AboutFragment.class));
        // Picking a row also closes the drawer.
        assertFalse(activity.showingMenu());
        ListView rows = activity.findViewById(R.id.fragment_about_listview);
        StringBuilder texts = new StringBuilder();
        // Rows are built from the adapter one by one instead of being read from the list's
        // children, so rows scrolled out of view are checked too.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            AppStart.printTexts(rows.getAdapter().getView(i, null, rows), texts);
        }
        String about = texts.toString();
        assertTrue(about, about.contains("2.3.5"));
        assertTrue(about, about.contains(activity.getString(R.string.About_BuildDate_Title)));
        // the firmware available per model, from the bundled images (the V3 charger's is not listed)
        assertTrue(about, about.contains("Charger V1\n1.8.0") && about.contains("Dual Charger\n2.5.0"));
        assertFalse(about, about.contains("2.1.0"));

        openMenuItem(2);
        assertNotNull(shown(SettingsAppFragment.class));

        openMenuItem(3);
        WebView web = activity.findViewById(R.id.fragment_browser_webview);
        assertNotNull(shown(BrowserFragment.class));
        // Opening the web page loads its fixed start address into the WebView.
        assertEquals("https://www.vendor.example/", shadowOf(web).getLastLoadedUrl());

        openMenuItem(0);
        assertNotNull(shown(HomeFragment.class));
        // Going back to Home shows the connect page's ready text again.
        assertTrue(screenText().contains(activity.getString(R.string.Connections_BluetoothState_Ready)));
    }

    @Test
    public void alertsButtonOpensNotificationDrawer() {
        activity.findViewById(R.id.view_statusbar_notification_image_container).performClick();
        // Only one drawer is open at a time: opening alerts leaves the menu shut, and the menu
        // click then closes alerts.
        assertTrue(activity.showingNotification());
        assertFalse(activity.showingMenu());
        activity.findViewById(R.id.view_statusbar_menu_image_container).performClick();
        assertFalse(activity.showingNotification());
    }

    @Test
    public void recreatedActivityAloneGetsAlerts() {
        // Kept so the test can show that the old activity's view receives nothing once the
        // activity has been recreated.
        NotificationView old = activity.notificationView;
        activity = AppStart.recreate();
        HashMap<String, Object> info = new HashMap<>();
        info.put("text", "charging done");
        // Posted through the new activity's view model; the 300 ms that follow let the post be
        // delivered before the counts are checked.
        activity.mainViewModel.notificationCenter.postNotificationName("NotifyNotificationPosted", info);
        SimulatedCharger.run(300);
        assertEquals(1, activity.notificationView.notifications.size());
        assertEquals(0, old.notifications.size());
    }

    @Test
    public void preferencesAreSavedAndUsed() {
        openMenuItem(2);
        ListView list = activity.findViewById(R.id.fragment_settings_app_listview);
        View timeoutRow = list.getAdapter().getView(0, null, list);
        // In the first row, the accessory container holds a radio group as its first child; in the
        // second row it holds a check box.
        RadioGroup choices = (RadioGroup) ((LinearLayout) timeoutRow.findViewById(R.id.list_item_accessory)).getChildAt(0);
        ((RadioButton) choices.getChildAt(0)).performClick();
        // The default of -1 tells a missing key apart from a stored 0.
        assertEquals(0, activity.mainViewModel.sharedSettings.getInt("kKey_Preferences_PreventDisplayTimeout", -1));
        // Choice 0 turns keep-screen-on on and choice 2 turns it off, both in the stored value and
        // in the window flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ((RadioButton) choices.getChildAt(2)).performClick();
        assertEquals(2, activity.mainViewModel.sharedSettings.getInt("kKey_Preferences_PreventDisplayTimeout", -1));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View analyticsRow = list.getAdapter().getView(1, null, list);
        CheckBox analytics = (CheckBox) ((LinearLayout) analyticsRow.findViewById(R.id.list_item_accessory)).getChildAt(0);
        assertTrue(analytics.isChecked());
        // Clearing the log first means the match below can only come from this click.
        ShadowLog.clear();
        analytics.performClick();
        // The box starts checked, so one click turns tracking off.
        assertFalse(activity.mainViewModel.trackingEnabled());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("setAnalyticsCollectionEnabled false")));
    }

    @Test
    public void firstBackPressShowsExitToast() {
        openMenuItem(1);
        // About replaced Home without adding a back-stack entry, so back goes to the activity's
        // own handling, which shows a warning instead of finishing.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        SimulatedCharger.run(3500);
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
