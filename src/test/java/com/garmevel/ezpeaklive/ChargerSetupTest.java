/*
 * Robolectric tests of charger setup, opened from the charger page. Each test pairs the app with a
 * dual simulated charger that has a non-iD NiMH pack on port 0. It then clicks through the iD-only
 * radio buttons, the warning screen and the passcode keypad, running the simulated clock 100 ms
 * after each click. Results are checked on the simulator (its stored permission code and received
 * messages), on the app's Charger object, and in the database read through a fresh context.
 * reconnect() drops the link and waits until the app has read the charger again, showing whether a
 * setting survives a new read.
 */
package com.garmevel.ezpeaklive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmevel.ezpeaklive.fragments.ChargerSetupFragment;
import com.garmevel.ezpeaklive.fragments.ChargerSetupLockFragment;
import com.garmevel.ezpeaklive.fragments.ChargerSetupWarningFragment;
import com.garmevel.ezpeaklive.fragments.WizardChemistryFragment;
import com.garmevel.ezpeaklive.sim.SimulatedCharger;
import com.garmevel.ezpeaklive.traxxasdb.CoreCharger;
import com.garmevel.ezpeaklive.traxxasdb.ManagedObjectContext;
import com.garmevel.peaklink.PeakMessage;
import com.garmevel.peaklink.PeakMessage_Charger_Key_Value_Read_v1;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Charger setup from the charger page: iD-only mode and the passcode lock, against the simulated charger. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ChargerSetupTest {
    /**
     * Indexed by digit, so KEYS[d] is the keypad button for d; type() relies on this order.
     */
    private static final int[] KEYS = {
        R.id.fragment_charger_setup_lock_code_keyboard_0_button, R.id.fragment_charger_setup_lock_code_keyboard_1_button,
        R.id.fragment_charger_setup_lock_code_keyboard_2_button, R.id.fragment_charger_setup_lock_code_keyboard_3_button,
        R.id.fragment_charger_setup_lock_code_keyboard_4_button, R.id.fragment_charger_setup_lock_code_keyboard_5_button,
        R.id.fragment_charger_setup_lock_code_keyboard_6_button, R.id.fragment_charger_setup_lock_code_keyboard_7_button,
        R.id.fragment_charger_setup_lock_code_keyboard_8_button, R.id.fragment_charger_setup_lock_code_keyboard_9_button};
    /**
     * The value the simulator must hold once the passcode 1234 is set.
     */
    private static final long CODE_1234 = 0x31323334L; // ASCII digits, as the app packs them

    private MainActivity activity;
    private SimulatedCharger sim;
    /**
     * Reassigned on every chargerRead() call, so after a reconnect it holds the app's current
     * object for the simulator's broadcast id.
     */
    private Charger charger;

    @Before
    public void powerOn() throws Exception {
        sim = new SimulatedCharger(PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER);
        // A non-iD pack, so iD-only mode keeps it from being set up.
        sim.plugBattery(0, SimulatedCharger.Battery.nimh(6, 3000));
    }

    @After
    public void powerOff() {
        AppStart.quit();
        // No null check: powerOn() always creates the simulator.
        sim.close();
    }

    /** Pairs as AppStart.start() does; the charger page then shows port 0. */
    private void pair() {
        activity = AppStart.launch();
        // Four seconds of launch time before Search is tapped.
        SimulatedCharger.run(4000);
        activity.findViewById(R.id.fragment_connect_search_button).performClick();
        // Up to 25 s of simulated time for the app to connect and read the charger.
        assertTrue(SimulatedCharger.runUntil(this::chargerRead, 25000));
        SimulatedCharger.run(1500);
    }

    /** The app has the charger and has read it, lock code included. */
    private boolean chargerRead() {
        charger = activity.mainViewModel.link.existingChargerForConnectionId(sim.broadcastId());
        // The lock code must also have arrived, so lock tests never start before the app knows the
        // charger's code.
        return sim.isPeakLinkOpen() && charger != null && charger.ready() && charger.lockCodeReceived();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        SimulatedCharger.run(100);
    }

    private boolean shown(Class<?> type) {
        // Fragments are looked up by their class's simple name as tag; resumed means on screen,
        // not merely kept on the back stack.
        android.app.Fragment f = activity.getFragmentManager().findFragmentByTag(type.getSimpleName());
        return f != null && f.isResumed();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    private String setupButton() {
        return text(R.id.fragment_charger_right_bottom_button).trim();
    }

    private void openSetup() {
        // Fails early when the page is not in the state that offers Charger Setup.
        assertEquals(activity.getString(R.string.ChargerView_RightButton_ChargerSetup), setupButton());
        click(R.id.fragment_charger_right_bottom_button);
        assertTrue(shown(ChargerSetupFragment.class));
    }

    private void back() {
        activity.onBackPressed();
        SimulatedCharger.run(500);
    }

    /** iD-only off: the warning must be read to its end before Accept works. */
    private void turnIdOnlyOffAndAccept() {
        click(R.id.fragment_charger_setup_idonlymode_off_radiobutton);
        assertTrue(shown(ChargerSetupWarningFragment.class));
        click(R.id.fragment_charger_setup_warning_accept_button);
        // The first Accept, before scrolling, must leave the warning up.
        assertTrue("Accept works only once the text is read", shown(ChargerSetupWarningFragment.class));
        ScrollView scroll = activity.findViewById(R.id.fragment_charger_setup_warning_scrollview);
        // Scrolls to the bottom of the warning's content; the 1.5 s run lets the screen register
        // the scroll before Accept is pressed again.
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
        SimulatedCharger.run(1500);
        click(R.id.fragment_charger_setup_warning_accept_button);
    }

    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' turns a digit character into its key index, e.g. '4' gives KEYS[4]; any
            // non-digit would fall outside the array.
            click(KEYS[c - '0']);
        }
    }

    private String status() {
        return text(R.id.fragment_charger_setup_lock_status_textview);
    }

    private Button action() {
        return activity.findViewById(R.id.fragment_charger_setup_lock_action_button);
    }

    /** The stored iD-only value read anew from the database, not the app's cached object. */
    private boolean storedIdOnly() {
        // A new context on the shared database, so the value comes from storage and not from the
        // object the app keeps in memory.
        ManagedObjectContext fresh = new ManagedObjectContext();
        fresh.database = ManagedObjectContext.databaseHelper.getSharedDatabase();
        fresh.initialize();
        // Looked up by the same objectId as the app's charger record.
        CoreCharger stored = (CoreCharger) fresh.getManagedObjectWithId(charger.coreCharger.objectId);
        assertNotNull(stored);
        return stored.get_iDOnlyValue();
    }

    /** The link drops and the app connects again by itself, reading the charger anew. */
    private void reconnect() {
        // Clearing first means later checks see only the messages sent after the new connection.
        sim.clearReceived();
        sim.disconnect();
        SimulatedCharger.run(1000);
        // Up to 30 s for the app to reconnect on its own and read the charger again.
        assertTrue(SimulatedCharger.runUntil(this::chargerRead, 30000));
    }

    @Test
    public void idOnlyOffThroughWarningThenOnAgainIsKeptAndRulesTheWizard() {
        pair();
        // A freshly paired charger starts in iD-only mode.
        assertTrue(charger.coreCharger.get_iDOnlyValue());
        // iD-only: a non-iD battery can't be set up, the page offers only charger setup
        assertEquals(activity.getString(R.string.ChargerView_RightInfo_iDNotFound), text(R.id.fragment_charger_right_instructions_textview));
        openSetup();
        assertTrue(checked(R.id.fragment_charger_setup_idonlymode_on_radiobutton));

        turnIdOnlyOffAndAccept();
        assertTrue(shown(ChargerSetupFragment.class));
        assertTrue(checked(R.id.fragment_charger_setup_idonlymode_off_radiobutton));
        // The app's object changes as soon as Accept is pressed.
        assertFalse(charger.coreCharger.get_iDOnlyValue());
        back();

        // the same battery can now be set up: the wizard asks for the legacy chemistry
        assertEquals(activity.getString(R.string.ChargerView_RightButton_EnterSettings), setupButton());
        click(R.id.fragment_charger_right_bottom_button);
        assertTrue(shown(WizardChemistryFragment.class));
        assertTrue(activity.findViewById(R.id.fragment_wizard_chemistry_nimh_radiobutton).isShown());
        assertTrue(activity.findViewById(R.id.fragment_wizard_chemistry_lipo_radiobutton).isShown());
        back();

        reconnect();
        // The stored value stays off after a new read of the charger.
        assertFalse(storedIdOnly());

        // iD-only on again, from the setup button of the emptied port
        sim.unplug(0);
        // With the port empty the page still offers Charger Setup, which openSetup() checks.
        SimulatedCharger.run(1500);
        openSetup();
        assertTrue(checked(R.id.fragment_charger_setup_idonlymode_off_radiobutton));
        // Turning iD-only on needs no warning: setup stays on screen and the value changes at
        // once.
        click(R.id.fragment_charger_setup_idonlymode_on_radiobutton);
        assertTrue(shown(ChargerSetupFragment.class));
        assertTrue(charger.coreCharger.get_iDOnlyValue());
        back();
        sim.plugBattery(0, SimulatedCharger.Battery.nimh(6, 3000));
        SimulatedCharger.run(1500);
        // With the pack back and iD-only on, the page again offers only charger setup.
        assertEquals(activity.getString(R.string.ChargerView_RightButton_ChargerSetup), setupButton());

        reconnect();
        assertTrue(storedIdOnly());
    }

    @Test
    public void passcodeIsSetOnTheChargerAndReadBack() {
        pair();
        openSetup();
        // A new charger has no passcode, so the off button starts checked.
        assertTrue(checked(R.id.fragment_charger_setup_passcode_off_radiobutton));
        click(R.id.fragment_charger_setup_passcode_on_radiobutton);
        assertTrue(shown(ChargerSetupLockFragment.class));
        assertEquals(activity.getString(R.string.LockView_Status_EnterPasscodeToLock), status());

        type("1234");
        // Four digits complete the first entry and the screen asks for them again.
        assertEquals(activity.getString(R.string.LockView_Status_EnterPasscodeAgain), status());
        type("1243");
        // A different second entry is rejected; the next two entries of 1234 then match.
        assertEquals(activity.getString(R.string.LockView_Status_PasscodeMismatched), status());
        type("1234");
        type("1234");
        assertEquals(activity.getString(R.string.LockView_Status_ValidPasscodeEntered), status());
        // Nothing reaches the charger until the action button is pressed.
        assertEquals(0, sim.permissionCode());
        action().performClick();
        SimulatedCharger.run(1500);
        assertEquals(CODE_1234, sim.permissionCode());
        assertTrue(shown(ChargerSetupFragment.class));
        assertTrue(checked(R.id.fragment_charger_setup_passcode_on_radiobutton));

        reconnect();
        // Among messages since clearReceived(), a key-value read of the permission code key.
        boolean asked = sim.received().stream().anyMatch(r -> r.message instanceof PeakMessage_Charger_Key_Value_Read_v1
            && ((PeakMessage_Charger_Key_Value_Read_v1) r.message).get_key() == PeakMessage.USER_DATA_KEY.PERMISSION_CODE);
        assertTrue("the app reads the code from the charger", asked);
        assertEquals(CODE_1234, charger.lockCode());
    }

    @Test
    public void lockedChargerAsksForTheCodeBeforeIdOnlyGoesOff() {
        // The charger is locked before pairing, so the app reads the code while connecting.
        sim.setPermissionCode(CODE_1234);
        pair();
        assertEquals(CODE_1234, charger.lockCode());
        openSetup();
        assertTrue(checked(R.id.fragment_charger_setup_passcode_on_radiobutton));

        turnIdOnlyOffAndAccept();
        // Because the charger is locked, accepting the warning leads to the passcode check instead
        // of changing the setting.
        assertTrue(shown(ChargerSetupLockFragment.class));
        assertEquals(activity.getString(R.string.LockView_Status_ValidatePasscode), status());
        type("4321");
        // A wrong code opens an alert; dismissing it leaves iD-only on.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SimulatedCharger.run(300);
        assertTrue(charger.coreCharger.get_iDOnlyValue());
        type("1234");
        // The right code matches, and the action button then turns iD-only off.
        assertEquals(activity.getString(R.string.LockView_Status_ValidationMatches), status());
        action().performClick();
        SimulatedCharger.run(500);
        assertTrue(shown(ChargerSetupFragment.class));
        assertFalse(charger.coreCharger.get_iDOnlyValue());
        assertTrue(checked(R.id.fragment_charger_setup_idonlymode_off_radiobutton));

        // on again needs no code; off again, five wrong codes close the screen and change nothing
        click(R.id.fragment_charger_setup_idonlymode_on_radiobutton);
        assertTrue(charger.coreCharger.get_iDOnlyValue());
        turnIdOnlyOffAndAccept();
        // Five wrong codes: the alert of each of the first four is dismissed, and the fifth closes
        // the lock screen.
        for (int i = 1; i <= 5; i++) {
            assertTrue(shown(ChargerSetupLockFragment.class));
            type("9999");
            if (i < 5) {
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
        SimulatedCharger.run(500);
        assertTrue(shown(ChargerSetupFragment.class));
        assertTrue(charger.coreCharger.get_iDOnlyValue());
        assertTrue(checked(R.id.fragment_charger_setup_idonlymode_on_radiobutton));
        // The failed attempts leave the charger's stored code unchanged.
        assertEquals(CODE_1234, sim.permissionCode());
    }

    @Test
    public void recoverShowsTheRecoveryCodeOfTheChargersCode() {
        sim.setPermissionCode(CODE_1234);
        pair();
        openSetup();
        // Turning the passcode off on a locked charger asks to verify the code and offers recovery
        // through the action button.
        click(R.id.fragment_charger_setup_passcode_off_radiobutton);
        assertTrue(shown(ChargerSetupLockFragment.class));
        assertEquals(activity.getString(R.string.LockView_Status_VerifyPasscode), status());
        assertEquals(activity.getString(R.string.LockView_ActionButton_RecoverLostCode), action().getText().toString());
        action().performClick();
        SimulatedCharger.run(300);
        // each byte's two nibbles swapped, then XOR 0xBC246835: 31 32 33 34 -> 13 23 33 43
        long expected = 0x13233343L ^ 0xBC246835L;
        // The status must be the call-info text filled with the expected number, and the action
        // button is hidden afterwards.
        assertEquals(String.format(activity.getString(R.string.LockView_Status_CallInfo), expected), status());
        assertFalse(action().isShown());
    }
}
