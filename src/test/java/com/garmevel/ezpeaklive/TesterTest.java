/*
 * Drives tester mode from the main activity. Holding About's Version row long enough switches a
 * stored tester flag, which adds a fifth TESTER row to the menu that leads to the Tester screen.
 * The tests serve the firmware, CSV and XML folders through a local web server on port 8080 and
 * upload a firmware file to it. They also export an XML log for other apps, upload finished charge
 * logs, add a virtual charger, switch a charger between app and bootloader modes, and run whitebox
 * charger tests. start can pair a simulated dual charger that holds one battery, and openTester
 * chains the long press and the menu pick.
 */
package com.garmevel.ezpeaklive;

import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevel.ezpeaklive.fragments.ChargerTestFragment;
import com.garmevel.ezpeaklive.fragments.TesterFragment;
import com.garmevel.ezpeaklive.sim.SimulatedCharger;
import com.garmevel.ezpeaklive.sim.SimulatedCharger.Battery;
import com.garmevel.peaklink.PeakMessage.DEVICE_MODE;
import com.garmevel.peaklink.PeakMessage.MODEL_REFERENCE;
import com.garmevel.peaklink.PeakMessage.MessageId;
import com.garmevel.peaklink.PeakMessage.USER_DATA_KEY;
import com.garmevel.peaklink.PeakMessage.WHITEBOX_TEST_MODE;
import com.garmevel.peaklink.PeakMessage_Charger_Key_Value_Set_v1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Tester mode and the jobs of the Tester screen, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TesterTest {
    /**
     * Stays null in tests started without a battery, which close checks for.
     */
    private SimulatedCharger sim;
    private MainActivity activity;

    @Before
    public void phone() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void close() {
        // the phone keeps the app's preferences between tests
        if (MainViewModel.i != null) MainViewModel.i.sharedSettings.edit().putBoolean("kKey_Testing_Enabled", false).commit();
        AppStart.quit();
        if (sim != null) sim.close();
    }

    private void start(Battery battery) {
        // A null battery launches the app with no simulated charger and skips pairing.
        if (battery != null) {
            sim = new SimulatedCharger(MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER);
            sim.plugBattery(0, battery);
        }
        activity = AppStart.launch();
        SimulatedCharger.run(500);
        if (battery != null) {
            activity.findViewById(R.id.fragment_connect_search_button).performClick();
            // Waits for exactly one connected charger that reports ready, then lets 2 more seconds
            // of simulated time pass.
            assertTrue(SimulatedCharger.runUntil(() -> MainViewModel.i.link.connectedChargers().length == 1
                    && MainViewModel.i.link.connectedChargers()[0].ready(), 20000));
            SimulatedCharger.run(2000);
        }
    }

    private ListView menu() {
        // Clicks the status bar menu button to open the drawer, then returns its list.
        activity.findViewById(R.id.view_statusbar_menu_image_container).performClick();
        return activity.findViewById(R.id.view_menu_listview);
    }

    private void openMenuItem(int position) {
        ListView list = menu();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        SimulatedCharger.run(500);
    }

    /** Holds About's Version row for ms and lets go. */
    private void holdVersionRow(long ms) {
        // Opens About first, then looks for the row among the list's laid-out children by its
        // title, because the touch needs a view that is actually attached.
        openMenuItem(1);
        ListView rows = activity.findViewById(R.id.fragment_about_listview);
        View version = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.list_item_detail_title);
            if (title != null && title.getText().toString().equals(activity.getString(R.string.About_Version_Title))) version = rows.getChildAt(i);
        }
        assertNotNull(version);
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time t, and the up event is stamped t + ms while the
        // simulated clock runs ms in between. So the app sees a press of that length: 2000 ms is
        // too short to switch tester mode, while 3200 ms switches it.
        version.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        SimulatedCharger.run(ms);
        version.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 10, 10, 0));
        SimulatedCharger.run(300);
    }

    private View openTester() {
        // A 3200 ms hold switches tester mode on, which adds the menu row at position 4.
        holdVersionRow(3200);
        openMenuItem(4);
        Fragment tester = activity.getFragmentManager().findFragmentByTag(TesterFragment.class.getSimpleName());
        assertNotNull(tester);
        return tester.getView();
    }

    private boolean menuHasTester() {
        ListView list = menu();
        // Tester mode shows as a fifth row titled TESTER; any other count or title counts as off.
        boolean tester = list.getAdapter().getCount() == 5 && "TESTER".equals(
                ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.item_menu_title_textview)).getText().toString());
        // The drawer is closed again so that the next call to menu opens it.
        activity.showMenu(false);
        return tester;
    }

    @Test
    public void holdingTheVersionRowSwitchesTesterMode() {
        start(null);
        assertFalse(menuHasTester());
        // A 2 s hold changes nothing, while each 3.2 s hold flips the mode and shows a toast.
        holdVersionRow(2000);
        assertFalse(menuHasTester());
        holdVersionRow(3200);
        assertTrue(menuHasTester());
        assertEquals("Testing mode enabled.", ShadowToast.getTextOfLatestToast());
        holdVersionRow(3200);
        assertFalse(menuHasTester());
        assertEquals("Testing mode disabled.", ShadowToast.getTextOfLatestToast());
    }

    /** A client on this machine: the body of a GET, or of a POST of one file as multipart/form-data. */
    private static byte[] http(String path, String uploadName, byte[] upload) throws IOException {
        // Every request goes to the web server the app runs on port 8080 of this machine.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
        if (upload != null) {
            // Allowing output makes HttpURLConnection send a POST; without an upload the request
            // stays a GET.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
            try (OutputStream out = c.getOutputStream()) {
                // One part named file carries the given file name and is closed by "--xyz--" after
                // the content; every header line ends in CRLF, as multipart needs.
                out.write(("--xyz\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + uploadName
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(upload);
                out.write("\r\n--xyz--\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static void assertServerDown() {
        try {
            // Only a refused connection passes; an answer or any other I/O error fails the test.
            http("/", null, null);
            fail("the server still answers");
        } catch (ConnectException expected) {
            // nothing listens on 8080 any more
        } catch (IOException e) {
            fail(e.toString());
        }
    }

    @Test
    public void webServersListServeStopAndTakeFirmware() throws Exception {
        start(null);
        View tester = openTester();
        MainViewModel vm = MainViewModel.i;
        // a file in each log folder; the phone keeps the app's files between tests, so they go again at the end
        File csv = new File(vm.getCSVFolderPath(), "log 1.csv");
        File xml = new File(vm.getXMLFolderPath(), "log1.xml.gz");
        Files.write(csv.toPath(), "part:,2S1000\n".getBytes(StandardCharsets.UTF_8));
        Files.write(xml.toPath(), new byte[]{0x1f, (byte) 0x8b, 8, 0});
        try {
            // Deleting in finally keeps these files out of later tests even when an assertion
            // fails.
            serveFolders(tester, vm);
        } finally {
            csv.delete();
            xml.delete();
            // This file is created by the upload inside serveFolders.
            new File(vm.getFirmwareFolderPath(), "MC200d_Charger_2.6.0.bin").delete();
        }
    }

    private void serveFolders(View tester, MainViewModel vm) throws IOException {
        Map<Integer, String> folders = new HashMap<>();
        folders.put(R.id.fragment_tester_firmware_start_button, vm.getFirmwareFolderPath());
        folders.put(R.id.fragment_tester_csv_start_button, vm.getCSVFolderPath());
        folders.put(R.id.fragment_tester_xml_start_button, vm.getXMLFolderPath());
        // HashMap order is not fixed, so the folders may be served in any order. Each server is
        // stopped before the next one starts on the same port.
        for (Map.Entry<Integer, String> folder : folders.entrySet()) {
            Button button = tester.findViewById(folder.getKey());
            button.performClick();
            // A running server changes the button's label to one starting with Stop.
            assertTrue(button.getText().toString(), button.getText().toString().startsWith("Stop"));
            String listing = new String(http("/", null, null), StandardCharsets.UTF_8);
            // Every file in the folder must be listed on / and fetched byte for byte, with spaces
            // sent as %20, so "log 1.csv" is fetched as /log%201.csv.
            for (File file : new File(folder.getValue()).listFiles()) {
                assertTrue(listing, listing.contains(file.getName()));
                assertArrayEquals(Files.readAllBytes(file.toPath()), http("/" + file.getName().replace(" ", "%20"), null, null));
            }
            if (folder.getKey() == R.id.fragment_tester_firmware_start_button) {
                byte[] image = {1, 2, 3, 4, 5, 6, 7, 8};
                // Posting the image to / stores it in the firmware folder under the name sent, and
                // the page that answers lists that name.
                String page = new String(http("/", "MC200d_Charger_2.6.0.bin", image), StandardCharsets.UTF_8);
                assertTrue(page, page.contains("MC200d_Charger_2.6.0.bin"));
                assertArrayEquals(image, Files.readAllBytes(new File(vm.getFirmwareFolderPath(), "MC200d_Charger_2.6.0.bin").toPath()));
            }
            button.performClick();
            assertTrue(button.getText().toString().startsWith("Start"));
            // Stopping must close the port, not just change the button's label.
            assertServerDown();
        }
    }

    @Test
    public void xmlLogsAreExportedAndOfferedToOtherApps() throws Exception {
        // Set before launch so that the export finds external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(null);
        holdVersionRow(3200); // tester mode on: logs under 1 KB go at once, so this one comes after
        byte[] log = {0x1f, (byte) 0x8b, 8, 0};
        File xml = new File(MainViewModel.i.getXMLFolderPath(), "log2.xml.gz");
        Files.write(xml.toPath(), log);
        try {
            openMenuItem(4);
            activity.findViewById(R.id.fragment_tester_xml_export_button).performClick();
            // The export copies the log, under the same name, into an xml folder inside the app's
            // external Documents folder.
            File documents = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "xml");
            assertArrayEquals(log, Files.readAllBytes(new File(documents, xml.getName()).toPath()));
            // The started activity carries the intent that opens the file as its EXTRA_INTENT.
            // That intent must use a content URI and grant read access so another app can open the
            // file.
            Intent open = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("content", open.getData().getScheme());
            assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        } finally {
            xml.delete();
        }
    }

    @Test
    public void chargeLogsAreUploadedAndDeleted() throws Exception {
        start(Battery.idLipo(2, 1000));
        // Speeds up the simulated charge so it ends within the 30 s wait; 3 s more then pass
        // before the log folder is read.
        sim.setTimeFactor(300);
        assertTrue(sim.pressStart(0));
        assertTrue(SimulatedCharger.runUntil(() -> !sim.isCharging(0), 30000));
        SimulatedCharger.run(3000);
        // this charge's log, and any an earlier test left (the phone keeps the app's files): each of 1 KB or more goes up
        Map<String, byte[]> logs = new HashMap<>();
        for (File log : new File(MainViewModel.i.getXMLFolderPath()).listFiles())
            if (log.length() >= 1024) logs.put(log.getName(), Files.readAllBytes(log.toPath()));
        assertFalse(logs.isEmpty());

        // The server is started before tester mode switches on, and is closed when the block ends,
        // even on failure.
        try (UploadServer server = new UploadServer()) {
            holdVersionRow(3200); // tester mode on: the logs go up
            // An empty folder means every log, uploaded or not, has been removed.
            assertTrue(SimulatedCharger.runUntil(() -> new File(MainViewModel.i.getXMLFolderPath()).listFiles().length == 0, 20000));
            Map<String, byte[]> received = server.files();
            // Equal name sets and equal bytes per name mean nothing is missing and nothing extra
            // arrived.
            assertEquals(logs.keySet(), received.keySet());
            for (String name : logs.keySet()) assertArrayEquals(logs.get(name), received.get(name));
        }
    }

    private String rows(View tester) {
        StringBuilder texts = new StringBuilder();
        // Reads only the charger rows' texts, so matches come from the list and not from other
        // labels on the screen.
        AppStart.printTexts(tester.findViewById(R.id.fragment_tester_chargers_container), texts);
        return texts.toString();
    }

    @Test
    public void addsTheVirtualCharger() {
        start(null);
        View tester = openTester();
        tester.findViewById(R.id.fragment_tester_add_virtual_charger_button).performClick();
        // One second of simulated time lets the virtual charger become ready before the toast and
        // the link are checked.
        SimulatedCharger.run(1000);
        assertEquals("Created a virtual charger for testing", ShadowToast.getTextOfLatestToast());
        // The link must now hold exactly this one charger, ready and marked as connected.
        Charger[] chargers = MainViewModel.i.link.getChargers();
        assertEquals(1, chargers.length);
        assertEquals("Tester Charger", chargers[0].name());
        assertTrue(chargers[0].ready() && chargers[0].bleConnected());
        // the screen lists it from its next visit (the ready notice came before the link held it)
        openMenuItem(4);
        View again = activity.getFragmentManager().findFragmentByTag(TesterFragment.class.getSimpleName()).getView();
        assertTrue(rows(again), rows(again).contains("Tester Charger"));
        // The whitebox button's label names the charger it will test.
        assertTrue(((TextView) again.findViewById(R.id.fragment_tester_whitebox_1_button)).getText().toString().contains("Tester Charger"));
    }

    @Test
    public void switchesAChargerToBootloaderAndBack() {
        start(Battery.idLipo(2, 5000));
        View tester = openTester();
        // A freshly paired charger runs in app mode.
        assertTrue(rows(tester), rows(tester).contains("App"));
        View row = ((android.view.ViewGroup) tester.findViewById(R.id.fragment_tester_chargers_container)).getChildAt(0);
        // The mode button on the first row switches the charger between app and bootloader.
        row.findViewById(R.id.list_item_charger_tester_mode_button).performClick();
        assertTrue(SimulatedCharger.runUntil(() -> rows(tester).contains("Bootloader"), 10000));
        assertEquals(DEVICE_MODE.BOOTLOADER, sim.deviceMode());
        // The charger must report ready again in bootloader mode before the second click.
        assertTrue(SimulatedCharger.runUntil(() -> MainViewModel.i.link.connectedChargers()[0].ready(), 10000));

        // The first row is taken again from the container instead of reusing the earlier
        // reference.
        row = ((android.view.ViewGroup) tester.findViewById(R.id.fragment_tester_chargers_container)).getChildAt(0);
        row.findViewById(R.id.list_item_charger_tester_mode_button).performClick();
        assertTrue(SimulatedCharger.runUntil(() -> rows(tester).contains("App"), 10000));
        assertEquals(DEVICE_MODE.APP, sim.deviceMode());
    }

    /** Picks a test from the charger tester's list, runs it and waits for the output to show done. */
    private void runChargerTest(View page, int position, String done, long ms) {
        TextView output = page.findViewById(R.id.fragment_charger_test_output_textview);
        // Counts the occurrences of done by splitting: "a done b done" splits into 3 pieces, one
        // more than it holds. The limit of -1 keeps a trailing empty piece, so "x done" gives 2
        // and not 1, and Pattern.quote makes regex symbols in done match as plain text.
        int before = output.getText().toString().split(java.util.regex.Pattern.quote(done), -1).length;
        page.findViewById(R.id.fragment_charger_test_select_button).performClick();
        ListView list = page.findViewById(R.id.fragment_charger_test_listview);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        page.findViewById(R.id.fragment_charger_test_execute_button).performClick();
        // Passes only when the count grows, so output left by an earlier run of the same test does
        // not satisfy it.
        assertTrue(output.getText().toString(), SimulatedCharger.runUntil(() -> output.getText().toString().split(java.util.regex.Pattern.quote(done), -1).length > before, ms));
    }

    @Test
    public void chargerTestsRunAgainstTheCharger() {
        start(Battery.nimh(6, 3000));
        View tester = openTester();
        // The first whitebox button opens the charger test page, and one second passes before the
        // page is read.
        tester.findViewById(R.id.fragment_tester_whitebox_1_button).performClick();
        SimulatedCharger.run(1000);
        View page = activity.getFragmentManager().findFragmentByTag(ChargerTestFragment.class.getSimpleName()).getView();

        runChargerTest(page, 0, "Charger responded with OK status", 5000); // #1 configure as legacy NiMH
        // Test #1 sets a battery config whose charge current the simulator records as 10.
        assertEquals(10, sim.lastBatteryConfigSet().chargeCurrent);
        // #6: the charger keeps no such key and does not answer (STATUS has no value for a refusal)
        runChargerTest(page, 5, "Sent out of bounds key / value message", 5000);
        // One more second of simulated time passes before the check on what the charger received;
        // the last key-value message it got must carry the key MAX_COUNT.
        SimulatedCharger.run(1000);
        assertEquals(USER_DATA_KEY.MAX_COUNT, ((PeakMessage_Charger_Key_Value_Set_v1) sim.lastReceived(MessageId.CHARGER_KEY_VALUE_SET).message).get_key());
        runChargerTest(page, 9, "ECHO test mode is enabled", 5000);       // #10 enable echo mode
        assertEquals(WHITEBOX_TEST_MODE.ECHO, sim.whiteboxTestMode());
        runChargerTest(page, 0, "ECHO test mode is disabled", 5000);      // #100 disable echo mode
        assertEquals(WHITEBOX_TEST_MODE.NONE, sim.whiteboxTestMode());
    }
}
