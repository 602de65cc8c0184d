package com.garmevel.ezpeaklive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmevel.ezpeaklive.customviews.ChargerView;
import com.garmevel.ezpeaklive.fragments.WizardFragment;
import com.garmevel.ezpeaklive.sim.SimulatedCharger;
import com.garmevel.ezpeaklive.sim.SimulatedCharger.Battery;
import com.garmevel.peaklink.PeakMessage.CHEMISTRY;
import com.garmevel.peaklink.PeakMessage.LIPO_OPTION;
import com.garmevel.peaklink.PeakMessage.MODEL_REFERENCE;
import com.garmevel.peaklink.PeakMessage.MessageId;
import com.garmevel.peaklink.PeakMessage.PORT_REFERENCE;
import com.garmevel.peaklink.PeakMessage_Stop_v2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Charging jobs: battery setup wizard, saved profiles, charge, stop, completion, logs, notifications, sounds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ChargingTest {
    private SimulatedCharger sim;
    private MainActivity activity;

    @Before
    public void phone() {
        // animations run frame by frame on the looper instead of jumping the clock (and the charge) ahead
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void close() {
        AppStart.quit();
        if (sim != null) sim.close();
    }

    private void pair(MODEL_REFERENCE model, Battery battery) {
        if (sim == null) sim = new SimulatedCharger(model);
        sim.plugBattery(0, battery);
        activity = AppStart.launch();
        SimulatedCharger.run(500);
        activity.findViewById(R.id.fragment_connect_search_button).performClick();
        SimulatedCharger.runUntil(sim::isPeakLinkOpen, 20000);
        SimulatedCharger.run(6000);
    }

    private void pair(Battery battery) {
        pair(MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER, battery);
    }

    private String screen() {
        StringBuilder sb = new StringBuilder();
        AppStart.printTexts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        SimulatedCharger.run(300);
    }

    /** Clicks the charger page's right-hand button that shows label. */
    private void clickRight(int label) {
        String wanted = activity.getString(label);
        for (int id : new int[]{R.id.fragment_charger_right_top_button, R.id.fragment_charger_right_middle_button,
                R.id.fragment_charger_right_bottom_button, R.id.fragment_charger_right_stop_button}) {
            View b = activity.findViewById(id);
            if (b != null && b.getVisibility() == View.VISIBLE && text(id).equals(wanted)) {
                click(id);
                return;
            }
        }
        throw new AssertionError("no button " + wanted + " on\n" + screen());
    }

    /** Types text (if any) into the open dialog's field and presses its positive button. */
    private void answerDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) findEdit(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SimulatedCharger.run(300);
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = findEdit(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** iD-only mode off through the charger setup screen and its warning, read to the end. */
    private void idOnlyOff() {
        clickRight(R.string.ChargerView_RightButton_ChargerSetup);
        click(R.id.fragment_charger_setup_idonlymode_off_radiobutton);
        ScrollView warning = activity.findViewById(R.id.fragment_charger_setup_warning_scrollview);
        warning.scrollTo(0, warning.getChildAt(0).getBottom());
        SimulatedCharger.run(1500);
        click(R.id.fragment_charger_setup_warning_accept_button);
        activity.onBackPressed();
        SimulatedCharger.run(1000);
    }

    /** Non-iD NiMH through the wizard: chemistry, 6 cells, 3000 mAh, 2.5 A; saves a profile under name if given. */
    private void wizardNimh(String profileName) {
        clickRight(R.string.ChargerView_RightButton_EnterSettings);
        click(R.id.fragment_wizard_chemistry_nimh_radiobutton);
        click(R.id.fragment_wizard_navigation_next_button);
        click(R.id.fragment_wizard_cell_count_6_radiobutton);
        click(R.id.fragment_wizard_navigation_next_button);
        click(R.id.fragment_wizard_capacity_value_textview);
        answerDialog("3000");
        click(R.id.fragment_wizard_navigation_next_button);
        click(R.id.fragment_wizard_charge_rate_value_textview);
        answerDialog("2.5");
        click(R.id.fragment_wizard_navigation_next_button);
        assertEquals("3000mAh", text(R.id.fragment_wizard_review_capacity_value_textview));
        assertEquals("2.5A", text(R.id.fragment_wizard_review_charge_rate_value_textview));
        if (profileName != null) {
            click(R.id.fragment_wizard_review_save_profile_button);
            answerDialog(profileName);
        }
        click(R.id.fragment_wizard_navigation_next_button);
        SimulatedCharger.run(3000);
    }

    private boolean wizardShown() {
        android.app.Fragment wizard = activity.getFragmentManager().findFragmentByTag(WizardFragment.class.getSimpleName());
        return wizard != null && wizard.isAdded();
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private ChargerView.PortViewState leftLeds() {
        ViewGroup center = activity.findViewById(R.id.fragment_charger_center_layout);
        for (int i = 0; i < center.getChildCount(); i++)
            if (center.getChildAt(i) instanceof ChargerView) return ((ChargerView) center.getChildAt(i)).leftViewState;
        throw new AssertionError("no charger view");
    }

    @Test
    public void wizardConfiguresBatteryWithoutId() {
        pair(Battery.nimh(6, 3000));
        idOnlyOff();
        wizardNimh(null);
        SimulatedCharger.ConfigSet set = sim.lastBatteryConfigSet();
        assertNotNull(set);
        assertEquals(0, set.port);
        assertEquals(CHEMISTRY.LEGACY_NIMH, set.chemistry);
        assertEquals(25, set.chargeCurrent);
        assertFalse(wizardShown());
        assertEquals(activity.getString(R.string.ChargePort_ChargeState_ReadyToCharge),
                text(R.id.fragment_charger_battery_config_charger_status_textview));
        assertEquals(activity.getString(R.string.ChargerView_RightButton_Start), text(R.id.fragment_charger_right_top_button));
        // the next pack on that port, not yet set up, is capped by the 3.0 Ah entered for the last one (LiPo: 2C)
        sim.unplug(0);
        SimulatedCharger.run(3000);
        sim.plugBattery(0, Battery.lipo(3, 5000));
        SimulatedCharger.run(4000);
        String info = text(R.id.fragment_charger_section_battery_info_content_textview);
        assertTrue(info, info.contains("Max charge current: 6.0 A"));
    }

    /** The NiMH pack pulled out and plugged in again, then Saved profiles for NiMH. */
    private void replugAndOpenSavedProfiles() {
        sim.unplug(0);
        SimulatedCharger.run(3000);
        sim.plugBattery(0, Battery.nimh(6, 3000));
        SimulatedCharger.run(4000);
        clickRight(R.string.ChargerView_RightButton_SavedProfiles);
        click(R.id.fragment_wizard_chemistry_nimh_radiobutton);
        click(R.id.fragment_wizard_navigation_next_button);
    }

    @Test
    public void savedProfileIsUsedAgainAndDeletedByLongPress() {
        pair(Battery.nimh(6, 3000));
        idOnlyOff();
        wizardNimh("Race pack");
        replugAndOpenSavedProfiles();
        ListView list = activity.findViewById(R.id.fragment_wizard_profile_selection_listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Race pack", ((TextView) row.findViewById(R.id.list_item_profile_name_textview)).getText().toString());
        list.performItemClick(row, 0, 0);
        SimulatedCharger.run(300);
        assertEquals("2.5A", text(R.id.fragment_wizard_review_charge_rate_value_textview));
        click(R.id.fragment_wizard_navigation_next_button);
        SimulatedCharger.run(3000);
        assertFalse(wizardShown());
        assertEquals(25, sim.lastBatteryConfigSet().chargeCurrent);
        assertEquals(CHEMISTRY.LEGACY_NIMH, sim.lastBatteryConfigSet().chemistry);

        replugAndOpenSavedProfiles();
        list = activity.findViewById(R.id.fragment_wizard_profile_selection_listview);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        answerDialog(null);
        assertEquals(0, list.getAdapter().getCount());
        click(R.id.fragment_wizard_navigation_cancel_button);
        assertFalse(screen().contains(activity.getString(R.string.ChargerView_RightButton_SavedProfiles)));
    }

    @Test
    public void chargeRateOfIdBattery() {
        pair(Battery.idLipo(2, 5000));
        clickRight(R.string.ChargerView_RightButton_EnterSettings);
        assertEquals("5.0A", text(R.id.fragment_wizard_charge_rate_value_textview));
        click(R.id.fragment_wizard_charge_rate_value_textview);
        answerDialog("3.0");
        click(R.id.fragment_wizard_navigation_next_button);
        assertEquals("3.0A", text(R.id.fragment_wizard_review_charge_rate_value_textview));
        click(R.id.fragment_wizard_navigation_next_button);
        SimulatedCharger.run(3000);
        assertFalse(wizardShown());
        SimulatedCharger.ConfigSet set = sim.lastBatteryConfigSet();
        assertEquals(CHEMISTRY.ID_LIPO, set.chemistry);
        assertEquals(30, set.chargeCurrent);
        assertEquals(LIPO_OPTION.BALANCE, set.lipoOption);
        assertTrue(screen(), screen().contains("Max charge current: 3.0 A"));
    }

    @Test
    public void chargeShowsProgressLedsAndKeepsScreenOn() {
        pair(MODEL_REFERENCE.EZ_PEAK_LIVE_CHARGER_V3, Battery.idLipo(2, 5000));
        // the default display setting (the app's preferences outlive a test in this JVM)
        activity.mainViewModel.sharedSettings.edit().remove("kKey_Preferences_PreventDisplayTimeout").commit();
        activity.applyDisplayTimeoutSetting();
        assertFalse(keepsScreenOn());
        clickRight(R.string.ChargerView_RightButton_Start);
        ImageView picture = activity.findViewById(R.id.fragment_charger_start_instruction_imageview);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertEquals(R.drawable.ui_charger_2971_2971_start_instruction, shadowOf(picture.getDrawable()).getCreatedFromResId());

        sim.setTimeFactor(100);
        assertTrue(sim.pressStart(0));
        SimulatedCharger.run(3000);
        ChargerView.PortViewState leds = leftLeds();
        assertEquals(View.VISIBLE, leds.chargerLedStatus1of4ImageView.getVisibility());
        assertEquals(View.INVISIBLE, leds.chargerLedStatus2of4ImageView.getVisibility());
        assertTrue(SimulatedCharger.runUntil(this::keepsScreenOn, 3000));
        assertEquals(View.GONE, picture.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_charger_start_instruction_textview).getVisibility());

        SimulatedCharger.run(10000);
        assertEquals(View.VISIBLE, leds.chargerLedStatus2of4ImageView.getVisibility());
        String pct = text(R.id.fragment_charger_right_charge_indicator_hightlight_chargeprogress_value_textview);
        assertTrue(pct, pct.matches("[1-9][0-9]?%"));
        String left = text(R.id.fragment_charger_right_charge_indicator_hightlight_estremaining_value_textview);
        assertTrue(left, left.matches("[0-9]+ MIN"));
        int mah = Integer.parseInt(text(R.id.fragment_charger_right_charge_indicator_hightlight_mahinput_value_textview));
        assertEquals(sim.mahInput(0), mah, 300);
        assertTrue(mah > 1000);
    }

    @Test
    public void stopFromApp() {
        pair(Battery.idLipo(2, 5000));
        sim.setTimeFactor(60);
        assertTrue(sim.pressStart(0));
        SimulatedCharger.run(4000);
        clickRight(R.string.ChargerView_RightButton_StopCharging);
        SimulatedCharger.run(2000);
        SimulatedCharger.Received stop = sim.lastReceived(MessageId.STOP);
        assertNotNull(stop);
        assertEquals(PORT_REFERENCE.PORT_0, ((PeakMessage_Stop_v2) stop.message).get_port_ref());
        assertFalse(sim.isCharging(0));
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_charger_right_stop_button).getVisibility());
    }

    /** The saved charge logs, oldest first. */
    private static List<String> chargeLogs() throws Exception {
        File[] files = new File(MainViewModel.i.getXMLFolderPath()).listFiles((d, n) -> n.endsWith(".xml.gz"));
        java.util.Arrays.sort(files);
        List<String> logs = new ArrayList<>();
        for (File f : files) {
            try (InputStream in = new GZIPInputStream(new FileInputStream(f))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                logs.add(out.toString(StandardCharsets.UTF_8.name()));
            }
        }
        return logs;
    }

    /** An iD NiMH pack charged on port 0 until the charger stops: the charge logs written meanwhile. */
    private List<String> nimhChargedToTheEnd() throws Exception {
        pair(Battery.idNimh(6, 1000));
        int before = chargeLogs().size();
        sim.setTimeFactor(300);
        assertTrue(sim.pressStart(0));
        assertTrue(SimulatedCharger.runUntil(() -> !sim.isCharging(0), 60000));
        SimulatedCharger.run(5000);
        List<String> logs = chargeLogs();
        assertTrue(logs.size() > before);
        return logs.subList(before, logs.size());
    }

    @Test
    public void nimhChargeEndingInTrickleIsLoggedComplete() throws Exception {
        for (String xml : nimhChargedToTheEnd()) assertTrue(xml, xml.contains("<result>Complete</result>"));
    }

    @Test
    public void chargerNameIsLoggedWithoutControlCharacters() throws Exception {
        sim = new SimulatedCharger(MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER);
        sim.setName("Bench\u0001One");
        List<String> logs = nimhChargedToTheEnd();
        assertTrue(logs.get(logs.size() - 1), logs.get(logs.size() - 1).contains("<user_assigned_charger_name>BenchOne</user_assigned_charger_name>"));
    }

    @Test
    public void completionNotifiesPlaysSoundsAndLogs() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(47.5);
        here.setLongitude(8.25);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        pair(Battery.idLipo(2, 1000));
        sim.setTimeFactor(300);
        assertTrue(sim.pressStart(0));
        SimulatedCharger.run(3000);
        assertTrue(sim.pressStop(0));
        SimulatedCharger.run(5000);
        assertTrue(sim.pressStart(0));
        assertTrue(SimulatedCharger.runUntil(() -> !sim.isCharging(0), 30000));
        SimulatedCharger.run(5000);

        activity.findViewById(R.id.view_statusbar_notification_image_container).performClick();
        ListView list = activity.findViewById(R.id.view_notification_listview);
        StringBuilder drawer = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) AppStart.printTexts(list.getAdapter().getView(i, null, list), drawer);
        String alerts = drawer.toString();
        assertTrue(alerts, alerts.contains(Charger.defaultName + ": charging\n"));
        assertTrue(alerts, alerts.contains("Stopped by user on " + Charger.defaultName));
        assertTrue(alerts, alerts.contains(Charger.defaultName + ": charging completed"));

        List<DataSource> sounds = new ArrayList<>();
        for (ShadowMediaPlayer p : players) sounds.add(p.getDataSource());
        List<DataSource> expected = new ArrayList<>();
        for (int id : new int[]{R.raw.speaker_1, R.raw.speaker_7, R.raw.speaker_1, R.raw.speaker_5})
            expected.add(DataSource.toDataSource(app, android.net.Uri.parse("android.resource://" + app.getPackageName() + "/" + id)));
        assertEquals(expected, sounds);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(3).getState());

        List<String> logs = chargeLogs();
        assertTrue(logs.size() >= 2);
        String xml = logs.get(logs.size() - 1);
        assertTrue(xml, xml.contains("<result>Complete</result>"));
        assertTrue(xml, xml.contains("<longitude>8.25</longitude>") && xml.contains("<latitude>47.5</latitude>"));
        assertTrue(xml, xml.contains("<capacity>1000</capacity>") || xml.contains(">1000<"));
        File[] csvs = new File(MainViewModel.i.getCSVFolderPath()).listFiles((d, n) -> n.endsWith(".csv"));
        java.util.Arrays.sort(csvs);
        assertTrue(csvs.length >= 2);
        String csv = new String(Files.readAllBytes(csvs[csvs.length - 1].toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.startsWith("part:,2S1000,") && csv.contains("capacity:,1000,current:,1.0,"));
    }
}
