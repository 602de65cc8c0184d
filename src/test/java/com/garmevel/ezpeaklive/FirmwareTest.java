/*
 * Drives the app against a simulated dual charger whose firmware is older than the bundled image,
 * and checks the firmware screen from start to finish. Both tests start from pairOldCharger, which
 * builds the simulator, launches the app, starts a search and waits for the firmware page to show
 * its action button. After that, page, button and status read that page's current views. One test
 * runs a full update and then checks that the charger page still follows the charger. The other
 * makes the charger ask for a block again and then go silent, and uses sent to count how often
 * each block went out.
 */
package com.garmevel.ezpeaklive;

import android.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmevel.ezpeaklive.fragments.ChargerFragment;
import com.garmevel.ezpeaklive.fragments.FirmwareFragment;
import com.garmevel.ezpeaklive.sim.SimulatedCharger;
import com.garmevel.peaklink.PeakMessage.DEVICE_MODE;
import com.garmevel.peaklink.PeakMessage.MODEL_REFERENCE;
import com.garmevel.peaklink.PeakMessage_Firmware_Update_v1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Firmware updates of a charger that reports an older version than the bundled image. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class FirmwareTest {
    /**
     * Created in pairOldCharger and closed in close after the app has quit.
     */
    private SimulatedCharger sim;
    private MainActivity activity;

    @Before
    public void phone() {
        // frames run one by one on the looper (Home's toolbar asks for a new layout after each one)
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void close() {
        AppStart.quit();
        // The null check covers a test that stopped before pairOldCharger built the simulator.
        if (sim != null) sim.close();
    }

    /** A dual charger on 2.4.0 paired from the start: the app takes it to the firmware screen. */
    private void pairOldCharger() {
        // Built before launch, so the charger is already present when the search starts.
        sim = new SimulatedCharger(MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER);
        // Set below the bundled image; the status check at the end of this method reads this value
        // as 2.4.0.
        sim.setFirmwareVersion(0x02040000);
        activity = AppStart.launch();
        SimulatedCharger.run(500);
        activity.findViewById(R.id.fragment_connect_search_button).performClick();
        // Waits up to 30 s of simulated time for the page, its view and a visible action button.
        // On timeout, the failure message lists the messages the charger received.
        assertTrue(sim.received().toString(), SimulatedCharger.runUntil(() -> page() != null && page().getView() != null && button().getVisibility() == View.VISIBLE, 30000));
        // The greedy pattern removes everything up to the last " needs". For example, "X needs an
        // update from 2.4.0 to 2.5.0" becomes "needs an update from 2.4.0 to 2.5.0", whatever text
        // came before it.
        assertEquals("needs an update from 2.4.0 to 2.5.0", status().replaceAll(".* needs", "needs"));
    }

    private Fragment page() {
        // Null until the firmware fragment is added under its class's simple name, so callers
        // check for null before they use its view.
        return activity.getFragmentManager().findFragmentByTag(FirmwareFragment.class.getSimpleName());
    }

    private Button button() {
        return page().getView().findViewById(R.id.fragment_firmware_action_button);
    }

    private String status() {
        return ((TextView) page().getView().findViewById(R.id.fragment_firmware_status_textview)).getText().toString();
    }

    @Test
    public void olderChargerIsUpdatedAndItsPageIsUsableAfterwards() {
        pairOldCharger();
        assertEquals(activity.getString(R.string.FirmwareView_ActionButton_Start), button().getText().toString());
        button().performClick();
        ProgressBar progress = page().getView().findViewById(R.id.fragment_firmware_progressbar);
        // A progress value above zero shows that blocks are being sent; the button showing again
        // afterwards marks the end of the update.
        assertTrue(status(), SimulatedCharger.runUntil(() -> progress.getProgress() > 0, 15000));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(status(), SimulatedCharger.runUntil(() -> button().getVisibility() == View.VISIBLE, 20000));

        assertEquals("Firmware updated from 2.4.0 to 2.5.0", status());
        // The charger now reports the bundled version, which the status text showed as 2.5.0, and
        // is back in app mode.
        assertEquals(0x02050000, sim.firmwareVersion());
        assertEquals(DEVICE_MODE.APP, sim.deviceMode());
        assertEquals(5, sim.firmwareBlocksReceived());
        // After the update, the action button leaves the page; 6 s of simulated time let the app
        // move on to the charger page.
        button().performClick();
        SimulatedCharger.run(6000);
        assertTrue(page() == null || !page().isAdded());
        ChargerFragment charger = null;
        // Only a charger fragment whose view is attached to the window is kept; if more than one
        // qualifies, the last in the manager's list is used.
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof ChargerFragment && f.getView() != null && f.getView().isAttachedToWindow()) charger = (ChargerFragment) f;
        assertEquals("2.5.0", charger.charger.firmwareVersionString);
        assertTrue(charger.charger.ready());
        // the page follows the charger again: a battery plugged in now shows up
        sim.plugBattery(0, SimulatedCharger.Battery.idLipo(2, 5000));
        SimulatedCharger.run(5000);
        StringBuilder texts = new StringBuilder();
        AppStart.printTexts(charger.getView(), texts);
        assertTrue(texts.toString(), texts.toString().contains("Capacity: 5000 mAh"));
    }

    /** How often the charger received firmware block n. */
    private int sent(int block) {
        // Counts every received firmware-update message whose command is 0x14 and whose index
        // matches, so each repeated send of a block adds one.
        int n = 0;
        for (SimulatedCharger.Received r : sim.received())
            if (r.message instanceof PeakMessage_Firmware_Update_v1 && ((PeakMessage_Firmware_Update_v1) r.message).get_command() == 0x14
                    && ((PeakMessage_Firmware_Update_v1) r.message).get_index() == block) n++;
        return n;
    }

    @Test
    public void blockAskedAgainIsResentAndASilentChargerEndsInFailure() {
        pairOldCharger();
        sim.askForBlockAgain(1);
        sim.stopAnsweringAfterBlocks(4); // blocks 0, 1, 1 again, 2; then no answer to block 3
        button().performClick();
        // Once block 3 has appeared, blocks 1 and 2 are settled: block 1 was sent twice because
        // the charger asked for it again, and block 2 once.
        assertTrue(status(), SimulatedCharger.runUntil(() -> sent(3) > 0, 15000));
        assertEquals(2, sent(1));
        assertEquals(1, sent(2));

        // block 3 is sent again every 5 s, 10 times, then the update fails
        assertTrue(status(), SimulatedCharger.runUntil(() -> button().getVisibility() == View.VISIBLE, 70000));
        // One first send plus ten resends gives 11, and the 70 s wait covers ten 5 s intervals.
        // Block 4 is never reached because block 3 never gets an answer.
        assertEquals(11, sent(3));
        assertEquals(0, sent(4));
        assertEquals("*** \"" + activity.getString(R.string.FirmwareView_Failure_RetryLimitReached) + "\" ***", status());
        assertEquals(activity.getString(R.string.FirmwareView_ActionButton_Retry), button().getText().toString());
        // The failed update leaves the charger in bootloader mode, still on the old version.
        assertEquals(DEVICE_MODE.BOOTLOADER, sim.deviceMode());
        assertEquals(0x02040000, sim.firmwareVersion());
    }
}
