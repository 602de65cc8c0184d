/*
 * Builds a testing screen that toggles firmware-check settings, serves the firmware, CSV or XML
 * folder over HTTP on port 8080, copies XML logs to external storage, fires crash, non-fatal and
 * analytics test events, creates virtual chargers and opens per-charger test screens.
 * onActivityCreated looks up each widget, loads stored settings and attaches the click handlers.
 * onResume and the three observed charger notifications call reloadData, which rebuilds one row
 * per charger, and then updateUI, which syncs the language radio group and the four charger test
 * buttons. onStart registers the notification observer, and onStop removes it and shuts down
 * whichever web server is running. A server is only created when all three server fields are null,
 * so at most one exists at a time.
 */
package com.garmevel.ezpeaklive.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.ezpeaklive.ChargeLogger;
import com.garmevel.ezpeaklive.Charger;
import com.garmevel.ezpeaklive.Link;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.NotificationObserver;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.customviews.StatusbarView;
import com.garmevel.ezpeaklive.traxxasdb.CoreCharger;
import com.garmevel.ezpeaklive.traxxasdb.CoreChargerModel;
import com.garmevel.ezpeaklive.util.FileWebServer;
import com.garmevel.peaklink.PeakMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Test screen fragment. It receives link messages through handleMessage, which ignores them, and
 * charger notifications through handleNotification, which rebuilds the charger rows and button
 * states.
 */
public class TesterFragment
    extends GarmevelFragment
    implements Link.MessageHandler, NotificationObserver
{
    /**
     * Becomes true only when a charger test screen is pushed from this screen. onStart and
     * backButtonTouched set it back to false, and shouldShowBackButton reports it.
     */
    private boolean _showBackButton = false;
    private Button _addVirtChargerButton;
    /**
     * Created only when the chargers container is found. reloadData later uses it without a null
     * check, so the container layout must exist.
     */
    private ItemAdapter _chargerItemAdapter = null;
    /**
     * The backing list handed to _chargerItemAdapter. Clearing the adapter clears this same list,
     * and items added here show up in the adapter's count.
     */
    private final ArrayList<Item> _chargerItems = new ArrayList<>();
    private LinearLayout _chargersContainer;
    private TextView _csvWebServerTextView;
    private Button _csvWebServerButton;
    /**
     * Stays non-null from the click that creates it until the next click on its button or onStop.
     * This holds even when start() threw.
     */
    private FileWebServer _csvWebServer;
    private TextView _enableFirmwareSelectionTextView;
    private CheckBox _enableFirmwareSelectionCheckbox;
    private Button _firmwareWebServerButton;
    private TextView _firmwareWebServerTextView;
    /**
     * Shares port 8080 with the CSV and XML servers, which is why the start handlers refuse to
     * create one while another exists.
     */
    private FileWebServer _firmwareWebServer;
    private TextView _xmlWebServerTextView;
    private Button _xmlWebServerButton;
    private FileWebServer _xmlWebServer;
    private Button _xmlUploadButton;
    private TextView _xmlUploadTextView;
    private TextView _xmlExportTextView;
    private Button _xmlExportButton;
    private Button _forceAppCrashButton;
    private Button _forceNonfatalEventButton;
    private TextView _ignoreFirmwareVersionTextView;
    private CheckBox _ignoreFirmwareVersionCheckbox;
    private TextView _languageTitleTextView;
    private TextView _languageSubtitleTextView;
    private RadioGroup _languageRadioGroup;
    private RadioButton _languageRadioButtonEnglish;
    private RadioButton _languageRadioButtonFrench;
    private RadioButton _languageRadioButtonGerman;
    private RadioButton _languageRadioButtonSpanish;
    private RadioButton _languageRadioButtonKorean;
    private RadioButton _languageRadioButtonChinese;
    /**
     * Maps the checked radio button id to a two-letter language code for setLanguageForApp. An id
     * outside the six buttons changes no language but still shows the toast and refreshes.
     */
    private final RadioGroup.OnCheckedChangeListener languageCheckListener = (group, id) -> {
        final boolean isEnglish = id == R.id.fragment_tester_language_en_radiobutton;
        final boolean isFrench = id == R.id.fragment_tester_language_fr_radiobutton;
        final boolean isGerman = id == R.id.fragment_tester_language_de_radiobutton;
        final boolean isSpanish = id == R.id.fragment_tester_language_es_radiobutton;
        final boolean isKorean = id == R.id.fragment_tester_language_ko_radiobutton;
        final boolean isChinese = id == R.id.fragment_tester_language_zh_radiobutton;

        if (isEnglish)
        {
            _mainViewModel.setLanguageForApp("en");
        }
        else if (isFrench)
        {
            _mainViewModel.setLanguageForApp("fr");
        }
        else if (isGerman)
        {
            _mainViewModel.setLanguageForApp("de");
        }
        else if (isSpanish)
        {
            _mainViewModel.setLanguageForApp("es");
        }
        else if (isKorean)
        {
            _mainViewModel.setLanguageForApp("ko");
        }
        else if (isChinese)
        {
            _mainViewModel.setLanguageForApp("zh");
        }

        // The toast is shown on every change, including a re-check of the already stored language.
        Toast.makeText(_activity, "Restart app for complete language switchover", Toast.LENGTH_LONG).show();

        // updateUI detaches this listener before it re-checks a button, so this call cannot fire
        // the listener again and recurse.
        updateUI();
    };
    private Button _testCharger1Button, _testCharger2Button, _testCharger3Button, _testCharger4Button;
    /**
     * The array position is the index into the link's connected chargers. Button 0 tests
     * connectedChargers()[0], and so on.
     */
    private Button[] _testChargerButtons;
    private TextView _whiteboxTitleTextView;

    private TextView _testXMLCommentTextView;
    private Button _testXMLCommentButton;
    private Button _analyticsTestButton;
    /**
     * A six-digit number picked once per fragment instance. Every press of the analytics button
     * sends this same value.
     */
    private long _testAnalyticsValue;

    public TesterFragment()
    {
        super();

        _trackingTitle = "tester";
        _title = "TESTER";

        // Seeded with the current time, so each new instance is likely to get a different test
        // value.
        final Random random = new Random(System.currentTimeMillis());
        long testValue;
        // nextLong() % 1000000 lies between -999999 and 999999, and the loop redraws until the
        // value is at least 100000. For example, a draw leaving -234567 is rejected and one
        // leaving 891234 is kept, so the result is always in 100000..999999.
        while ((testValue = random.nextLong() % 1000000) < 100000) {
            // Just loop over and over so it is at least six digits.
        }

        _testAnalyticsValue = testValue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only inflates the layout. All widget lookups and listeners are set up in
        // onActivityCreated, after the view exists.
        return inflater.inflate(R.layout.fragment_tester, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Without a view, nothing is wired and every widget field stays null.
        final View view = getView();
        if (view == null)
        {
            return;
        }

        //noinspection ConstantConditions
        TextView textView = view.findViewById(R.id.fragment_tester_ignore_firmware_version_textview);
        _ignoreFirmwareVersionTextView = textView;
        if (textView != null)
        {
            textView.setTypeface(MainActivity.typeface);
            _ignoreFirmwareVersionTextView.setClickable(true);
            // Tapping the label toggles the checkbox. The lambda reads the checkbox field at click
            // time, so it does not matter that the checkbox is assigned further down. The toggle
            // fires the checkbox's own listener, which saves the value.
            _ignoreFirmwareVersionTextView.setOnClickListener(theView -> _ignoreFirmwareVersionCheckbox.setChecked(!_ignoreFirmwareVersionCheckbox.isChecked()));
        }

        //noinspection ConstantConditions
        textView = view.findViewById(R.id.fragment_tester_enable_firmware_selection_textview);
        _enableFirmwareSelectionTextView = textView;
        if (textView != null)
        {
            textView.setTypeface(MainActivity.typeface);
            _enableFirmwareSelectionTextView.setClickable(true);
            _enableFirmwareSelectionTextView.setOnClickListener(v -> _enableFirmwareSelectionCheckbox.setChecked(!_enableFirmwareSelectionCheckbox.isChecked()));
        }

        //noinspection ConstantConditions
        CheckBox checkBox = view.findViewById(R.id.fragment_tester_ignore_firmware_version_checkbox);
        _ignoreFirmwareVersionCheckbox = checkBox;
        if (checkBox != null)
        {
            checkBox.setTypeface(MainActivity.typeface);

            // The stored value is applied before the listener is attached, so loading it does not
            // write it back.
            _ignoreFirmwareVersionCheckbox.setChecked(_mainViewModel.sharedSettings.getBoolean("kKey_Testing_IgnoreFirmwareVersion", false));
            _ignoreFirmwareVersionCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Keeps the rule that firmware selection implies ignoring the firmware version.
                // Unchecking this box unchecks selection, and the selection listener then saves
                // false for its own key.
                if (!isChecked)
                {
                    _enableFirmwareSelectionCheckbox.setChecked(false);
                }

                _mainViewModel.sharedSettings.edit().putBoolean("kKey_Testing_IgnoreFirmwareVersion", isChecked).apply();
            });
        }

        //noinspection ConstantConditions
        checkBox = view.findViewById(R.id.fragment_tester_enable_firmware_selection_checkbox);
        _enableFirmwareSelectionCheckbox = checkBox;
        if (checkBox != null)
        {
            checkBox.setTypeface(MainActivity.typeface);

            _enableFirmwareSelectionCheckbox.setChecked(_mainViewModel.sharedSettings.getBoolean("kKey_Testing_FirmwareSelectionEnabled", false));
            // The mirror of the rule above. Checking selection forces ignore-version on, and that
            // listener saves true under its key.
            _enableFirmwareSelectionCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked)
                {
                    _ignoreFirmwareVersionCheckbox.setChecked(true);
                }

                _mainViewModel.sharedSettings.edit().putBoolean("kKey_Testing_FirmwareSelectionEnabled", isChecked).apply();
            });
        }

        //noinspection ConstantConditions
        Button button = view.findViewById(R.id.fragment_tester_firmware_start_button);
        _firmwareWebServerButton = button;
        if (button != null)
        {
            button.setTypeface(MainActivity.typeface);
            _firmwareWebServerButton.setOnClickListener(theView -> {
                // Records whether this click created the server, so the stop branch below does not
                // tear down a server that was just started.
                boolean createServer = false;

                // A server is started only when none of the three exists. If the CSV or XML server
                // is running, this click does nothing at all, because both branches are skipped.
                if ((_firmwareWebServer == null) && (_csvWebServer == null) && (_xmlWebServer == null))
                {
                    createServer = true;

                    final String firmwarePath = _mainViewModel.getFirmwareFolderPath();
                    final File folder = new File(firmwarePath);
                    // The server is assigned before start(). If start() throws IOException, the
                    // field stays set and the next click goes straight to the stop branch.
                    _firmwareWebServer = new FileWebServer(8080, folder);
                    try
                    {
                        _firmwareWebServer.setTitle("EZ-Peak Live Firmware Web Server");

                        _firmwareWebServer.start();

                        // The Stop label and the URL are shown only when the server reports itself
                        // alive after start(). Otherwise only a debug line is logged.
                        if (_firmwareWebServer.isAlive())
                        {
                            MainViewModel.i.log(Log.DEBUG, TAG, "File web server is active");
                            _firmwareWebServerButton.setText("Stop Firmware Web Server");

                            String address = null;
                            try
                            {
                                // execute().get() waits for the background lookup to finish, so
                                // the handler gets the Wi-Fi address before it builds the URL.
                                address = new NetTask().execute().get();
                            }
                            catch (InterruptedException | ExecutionException e)
                            {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            if (address != null)
                            {
                                final String serverUrl = String.format(Locale.getDefault(), "http://%s:%d", address, _firmwareWebServer.getListeningPort());
                                _firmwareWebServerTextView.setText(String.format("Visit %s in your PC's web browser. Restart the app for updated firmware to take effect.", serverUrl));
                            }
                        }
                        else
                        {
                            MainViewModel.i.log(Log.DEBUG, TAG, "File web server is not active");
                        }
                    }
                    catch (final IOException e)
                    {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                // Runs on a click that did not create the server. It stops the server if it is
                // alive and resets the button and status text to the down state.
                if ((_firmwareWebServer != null) && !createServer)
                {
                    if (_firmwareWebServer.isAlive())
                    {
                        _firmwareWebServer.stop();
                    }

                    _firmwareWebServer = null;
                    _firmwareWebServerButton.setText("Start Firmware Web Server");
                    _firmwareWebServerTextView.setText("The firmware web server is now down.");
                }
            });
        }

        textView = view.findViewById(R.id.fragment_tester_firmware_status_textview);
        _firmwareWebServerTextView = textView;
        if (textView != null)
        {
            textView.setTypeface(MainActivity.typeface);

            // Initial state, matching a null _firmwareWebServer.
            _firmwareWebServerTextView.setText("The firmware web server is now down.");
        }

        button = view.findViewById(R.id.fragment_tester_csv_start_button);
        _csvWebServerButton = button;
        if (button != null)
        {
            button.setTypeface(MainActivity.typeface);
            // Same start/stop logic as the firmware button, but it serves the CSV folder. It is
            // blocked while either other server exists.
            _csvWebServerButton.setOnClickListener(theView -> {
                boolean createServer = false;

                // The check covers all three server fields, because all of them would bind port
                // 8080.
                if ((_firmwareWebServer == null) && (_csvWebServer == null) && (_xmlWebServer == null))
                {
                    createServer = true;

                    final String csvFolderPath = _mainViewModel.getCSVFolderPath();
                    final File folder = new File(csvFolderPath);
                    _csvWebServer = new FileWebServer(8080, folder);
                    try
                    {
                        _csvWebServer.setTitle("EZ-Peak Live CSV Web Server");

                        _csvWebServer.start();

                        if (_csvWebServer.isAlive())
                        {
                            MainViewModel.i.log(Log.DEBUG, TAG, "File web server is active");
                            _csvWebServerButton.setText("Stop CSV Web Server");

                            String address = null;
                            try
                            {
                                address = new NetTask().execute().get();
                            }
                            catch (InterruptedException | ExecutionException e)
                            {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            if (address != null)
                            {
                                final String serverUrl = String.format(Locale.getDefault(), "http://%s:%d", address, _csvWebServer.getListeningPort());
                                _csvWebServerTextView.setText(String.format("Visit %s in your PC's web browser.", serverUrl));
                            }
                        }
                        else
                        {
                            MainViewModel.i.log(Log.DEBUG, TAG, "File web server is not active");
                        }
                    }
                    catch (final IOException e)
                    {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                // The stop branch runs only on a click that did not just create the server.
                if ((_csvWebServer != null) && !createServer)
                {
                    if (_csvWebServer.isAlive())
                    {
                        _csvWebServer.stop();
                    }

                    _csvWebServer = null;
                    _csvWebServerButton.setText("Start CSV Web Server");
                    _csvWebServerTextView.setText("The CSV web server is now down.");
                }
            });
        }

        textView = view.findViewById(R.id.fragment_tester_csv_status_textview);
        _csvWebServerTextView = textView;
        if (textView != null)
        {
            textView.setTypeface(MainActivity.typeface);

            _csvWebServerTextView.setText("The CSV web server is now down.");
        }

        button = view.findViewById(R.id.fragment_tester_xml_start_button);
        _xmlWebServerButton = button;
        if (button != null)
        {
            button.setTypeface(MainActivity.typeface);
            // Same start/stop logic again, serving the XML folder.
            _xmlWebServerButton.setOnClickListener(theView -> {
                boolean createServer = false;

                if ((_firmwareWebServer == null) && (_csvWebServer == null) && (_xmlWebServer == null))
                {
                    createServer = true;

                    final String xmlFolderPath = _mainViewModel.getXMLFolderPath();
                    final File folder = new File(xmlFolderPath);
                    _xmlWebServer = new FileWebServer(8080, folder);
                    try
                    {
                        _xmlWebServer.setTitle("EZ-Peak Live XML Web Server");

                        _xmlWebServer.start();

                        if (_xmlWebServer.isAlive())
                        {
                            MainViewModel.i.log(Log.DEBUG, TAG, "File web server is active");
                            _xmlWebServerButton.setText("Stop XML Web Server");

                            String address = null;
                            try
                            {
                                address = new NetTask().execute().get();
                            }
                            catch (InterruptedException | ExecutionException e)
                            {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            if (address != null)
                            {
                                final String serverUrl = String.format(Locale.getDefault(), "http://%s:%d", address, _xmlWebServer.getListeningPort());
                                _xmlWebServerTextView.setText(String.format("Visit %s in your PC's web browser.", serverUrl));
                            }
                        }
                        else
                        {
                            MainViewModel.i.log(Log.DEBUG, TAG, "File web server is not active");
                        }
                    }
                    catch (final IOException e)
                    {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                // Tears the XML server down on the next click after it was created, or after a
                // failed start.
                if ((_xmlWebServer != null) && !createServer)
                {
                    if (_xmlWebServer.isAlive())
                    {
                        _xmlWebServer.stop();
                    }

                    _xmlWebServer = null;
                    _xmlWebServerButton.setText("Start XML Web Server");
                    _xmlWebServerTextView.setText("The XML web server is now down.");
                }
            });
        }

        textView = view.findViewById(R.id.fragment_tester_xml_status_textview);
        _xmlWebServerTextView = textView;
        if (textView != null)
        {
            textView.setTypeface(MainActivity.typeface);

            _xmlWebServerTextView.setText("The XML web server is now down.");
        }

        // The count is taken once, here. It labels both the upload and export rows and is not
        // refreshed when files are added later.
        int numberOfXMLFiles = 0;

        final String xmlPath = MainViewModel.i.getXMLFolderPath();
        if (xmlPath != null)
        {
            final File folder = new File(xmlPath);
            // A snapshot of the XML folder taken when the view is set up. The export handler
            // copies this snapshot. listFiles returns null if the path is not a readable
            // directory.
            _xmlFiles = folder.listFiles();

            if (_xmlFiles != null)
            {
                numberOfXMLFiles = _xmlFiles.length;
            }
        }

        button = view.findViewById(R.id.fragment_tester_xml_upload_button);
        _xmlUploadButton = button;
        if (button != null)
        {
            button.setTypeface(MainActivity.typeface);
            // Hands off to ChargeLogger.processFiles. The label's file count is not updated
            // afterwards.
            _xmlUploadButton.setOnClickListener(theView -> ChargeLogger.processFiles());
        }

        textView = view.findViewById(R.id.fragment_tester_xml_upload_textview);
        _xmlUploadTextView = textView;
        if (textView != null)
        {
            textView.setTypeface(MainActivity.typeface);

            _xmlUploadTextView.setText(String.format(Locale.US, "Retry uploading %d XML files", numberOfXMLFiles));
        }

        button = view.findViewById(R.id.fragment_tester_xml_export_button);
        _xmlExportButton = button;
        if (button != null)
        {
            button.setTypeface(MainActivity.typeface);
            _xmlExportButton.setOnClickListener(v -> {
                // The export runs only while external storage is mounted. In any other state the
                // click does nothing.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state))
                {
                    // The target is an "xml" folder under the app's external documents directory,
                    // created on first use.
                    File documentsFolder = new File(_activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "xml");
                    if (!documentsFolder.exists())
                    {
                        documentsFolder.mkdirs();
                    }

                    try
                    {
                        // Copy the files
                        int copiedFiles = 0;
                        // If _xmlFiles is null, this loop throws NullPointerException, and the
                        // catch below logs it to Crashlytics without showing a toast.
                        for (File file : _xmlFiles)
                        {
                            InputStream inputStream;
                            OutputStream outputStream;

                            byte[] buffer = new byte[1024];
                            int length;

                            if (file.exists())
                            {
                                inputStream = new FileInputStream(file);

                                // available() stands in for the file size. Files it reports as 0
                                // bytes are opened and closed but not written.
                                int fileSize = inputStream.available();
                                if (fileSize > 0)
                                {
                                    File newFile = new File(documentsFolder.getAbsolutePath(), file.getName());
                                    // The copy is skipped when a destination file of the same
                                    // length already exists. For example, a 2048-byte source is
                                    // not rewritten over a 2048-byte copy, but it is over a
                                    // 1500-byte one.
                                    if (!newFile.exists() || newFile.length() != fileSize)
                                    {
                                        outputStream = new FileOutputStream(newFile);
                                        while ((length = inputStream.read(buffer)) > 0)
                                        {
                                            outputStream.write(buffer, 0, length);
                                        }

                                        outputStream.flush();
                                        outputStream.close();
                                    }
                                }
                                inputStream.close();

                                MainViewModel.i.log(Log.INFO, TAG, "Copied XML file " + file.getName());

                                // The count includes every source file that exists, even those
                                // skipped as unchanged or empty. The toast can therefore report
                                // more files than were actually written.
                                copiedFiles++;
                            }
                        }

                        MainViewModel.i.log(Log.INFO, "FirmwareDevice", "Copied " + copiedFiles + " files");

                        Toast.makeText(_activity , "Copied " + copiedFiles + " files to " + documentsFolder.getAbsolutePath() , Toast.LENGTH_LONG).show();

                        // Open a chooser with which someone can select a program to open the logs.
                        // The folder goes out as a content URI with read access, as other apps may
                        // not be handed file URIs.
                        final Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
                        // The FileProvider authority is the package name plus ".fileprovider". It
                        // must match a provider declared with that authority, or getUriForFile
                        // throws.
                        openFileIntent.setDataAndType(FileProvider.getUriForFile(_activity, _activity.getPackageName() + ".fileprovider", documentsFolder), "*/*");
                        openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(openFileIntent, "Open " + documentsFolder.getPath()));
                    }
                    catch (NullPointerException | IOException e)
                    {
                        // Also catches a failure to resolve the folder URI or to open the chooser,
                        // recording it without a toast.
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }

        button = view.findViewById(R.id.fragment_tester_force_app_crash_button);
        _forceAppCrashButton = button;
        if (button != null) {
            button.setTypeface(MainActivity.typeface);
            _forceAppCrashButton.setOnClickListener(v -> {
                // The exception is not caught anywhere in this handler, so it propagates out of
                // the click callback.
                throw new RuntimeException("This is a crash");
            });
        }

        button = view.findViewById(R.id.fragment_tester_force_nonfatal_event_button);
        _forceNonfatalEventButton = button;
        if (button != null) {
            button.setTypeface(MainActivity.typeface);
            _forceNonfatalEventButton.setOnClickListener(v -> {
                Exception exception = new Exception("Non-fatal test");
                // The exception is recorded as a non-fatal event, and the app keeps running.
                FirebaseCrashlytics.getInstance().recordException(exception);
                Toast.makeText(_activity, "Non-fatal event triggered", Toast.LENGTH_LONG).show();
            });
        }

        textView = view.findViewById(R.id.fragment_tester_xml_export_textview);
        _xmlExportTextView = textView;
        if (textView != null)
        {
            textView.setTypeface(MainActivity.typeface);

            // Repeats the mounted check. When storage is unavailable, it disables the export
            // button, which relies on that button having been looked up earlier in this method.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                File documentsFolder = new File(_activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "xml");
                _xmlExportTextView.setText(String.format(Locale.US, "Attempt to export %d XML files to...\n%s", numberOfXMLFiles, documentsFolder.getAbsolutePath()));
            }
            else
            {
                _xmlExportTextView.setText("External storage not available");
                _xmlExportButton.setEnabled(false);
            }
        }


        button = view.findViewById(R.id.fragment_tester_add_virtual_charger_button);
        _addVirtChargerButton = button;
        if (button != null)
        {
            button.setTypeface(MainActivity.typeface);
            _addVirtChargerButton.setOnClickListener(theView -> {
                // At most four chargers may be active at once. At the limit, only a toast is
                // shown.
                if (CoreCharger.allActiveInstances().length < 4)
                {
                    // A random UUID serves as the module id, and another as the broadcast id, so
                    // every virtual charger is distinct.
                    final CoreCharger charger = CoreCharger.chargerWithModuleId(UUID.randomUUID().toString());
                    if (charger != null)
                    {
                        charger.set_broadcastId(UUID.randomUUID().toString());
                        charger.set_name("Tester Charger");

                        // Create a virtual charger for testing...
                        if (MainViewModel.i.link.createVirtualCharger(charger.get_broadcastId()) != null)
                        {
                            // The model is assigned, and the toast shown, only when the link
                            // created the virtual charger and the charger had no model yet.
                            if (charger.get_model() == null)
                            {
                                charger.set_modelObject(CoreChargerModel.createChargerModelWithModel(PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER));

                                //noinspection ConstantConditions
                                Toast.makeText(MainActivity.i, "Created a virtual charger for testing", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                else
                {
                    //noinspection ConstantConditions
                    Toast.makeText(MainActivity.i, "The app is full of chargers. Try removing one first.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        _chargersContainer = view.findViewById(R.id.fragment_tester_chargers_container);
        if (_chargersContainer != null)
        {
            // The adapter only produces row views. reloadData adds them to this LinearLayout by
            // hand instead of using a list view.
            _chargerItemAdapter = new ItemAdapter(_activity, _chargerItems);
        }

        textView = view.findViewById(R.id.fragment_tester_select_language_textview);
        _languageTitleTextView = textView;
        if (textView != null)
        {
            textView.setTypeface(MainActivity.typeface);
        }

        textView = view.findViewById(R.id.fragment_tester_select_language_subtext_textview);
        _languageSubtitleTextView = textView;
        if (textView != null)
        {
            textView.setTypeface(MainActivity.typeface);
        }

        _languageRadioGroup = view.findViewById(R.id.fragment_tester_language_radiogroup);
        if (_languageRadioGroup != null)
        {
            // The radio buttons are only styled here. Their checked state is set in updateUI, and
            // the change listener is attached there too.
            RadioButton radioButton = view.findViewById(R.id.fragment_tester_language_en_radiobutton);
            _languageRadioButtonEnglish = radioButton;
            if (radioButton != null)
            {
                radioButton.setTypeface(MainActivity.typeface);
            }

            radioButton = view.findViewById(R.id.fragment_tester_language_fr_radiobutton);
            _languageRadioButtonFrench = radioButton;
            if (radioButton != null)
            {
                radioButton.setTypeface(MainActivity.typeface);
            }

            radioButton = view.findViewById(R.id.fragment_tester_language_de_radiobutton);
            _languageRadioButtonGerman = radioButton;
            if (radioButton != null)
            {
                radioButton.setTypeface(MainActivity.typeface);
            }

            radioButton = view.findViewById(R.id.fragment_tester_language_es_radiobutton);
            _languageRadioButtonSpanish = radioButton;
            if (radioButton != null)
            {
                radioButton.setTypeface(MainActivity.typeface);
            }

            radioButton = view.findViewById(R.id.fragment_tester_language_ko_radiobutton);
            _languageRadioButtonKorean = radioButton;
            if (radioButton != null)
            {
                radioButton.setTypeface(MainActivity.typeface);
            }

            radioButton = view.findViewById(R.id.fragment_tester_language_zh_radiobutton);
            _languageRadioButtonChinese = radioButton;
            if (radioButton != null)
            {
                radioButton.setTypeface(MainActivity.typeface);
            }
        }

        button = view.findViewById(R.id.fragment_tester_xml_comment_button);
        _testXMLCommentButton = button;
        if (button != null)
        {
            button.setTypeface(MainActivity.typeface);
            _testXMLCommentButton.setOnClickListener(v -> {
                MainActivity context = MainActivity.i;
                if (context != null)
                {
                    // The dialog uses MainActivity.i as its context and does nothing when that is
                    // null.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Edit XML Comment");
                    final EditText input = new EditText(context);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    // The current comment is shown as the hint rather than pre-filled text, so the
                    // field starts empty.
                    input.setHint(_testXMLCommentTextView.getText());
                    // Input is capped at 64 characters. The length check on save repeats the same
                    // limit.
                    input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(64) });
                    builder.setView(input);
                    builder.setPositiveButton(R.string.Alert_Button_Save, (dialog, which) -> {
                        Editable inputText = input.getText();
                        if (inputText != null)
                        {
                            final String theComment = inputText.toString();
                            // An empty entry passes this check, so saving an empty field clears
                            // the stored comment and the label.
                            if (theComment.length() <= 64)
                            {
                                _testXMLCommentTextView.setText(theComment);
                                _mainViewModel.sharedSettings.edit().putString("kKey_Testing_XML_Comment", theComment).apply();
                            }
                        }

                        // Refreshes the language group and test buttons while holding the
                        // fragment's monitor.
                        synchronized (TesterFragment.this) {
                            updateUI();
                        }
                    });

                    builder.setNegativeButton(R.string.Alert_Button_Cancel, (dialog, which) -> {
                    });

                    builder.show();
                }
            });
        }

        textView = view.findViewById(R.id.fragment_tester_xml_comment_textview);
        _testXMLCommentTextView = textView;
        if (textView != null)
        {
            textView.setTypeface(MainActivity.typeface);

            // Loads the comment stored under "kKey_Testing_XML_Comment". The default is an empty
            // string.
            String storedComment = _mainViewModel.sharedSettings.getString("kKey_Testing_XML_Comment", "");
            _testXMLCommentTextView.setText(storedComment);
        }

        textView = view.findViewById(R.id.fragment_tester_whitebox_title_textview);
        _whiteboxTitleTextView = textView;
        if (textView != null)
        {
            textView.setTypeface(MainActivity.typeface);
        }

        _testCharger1Button = view.findViewById(R.id.fragment_tester_whitebox_1_button);
        _testCharger2Button = view.findViewById(R.id.fragment_tester_whitebox_2_button);
        _testCharger3Button = view.findViewById(R.id.fragment_tester_whitebox_3_button);
        _testCharger4Button = view.findViewById(R.id.fragment_tester_whitebox_4_button);

        _testChargerButtons = new Button[] {
                _testCharger1Button, _testCharger2Button, _testCharger3Button, _testCharger4Button
        };

        // Each of the four buttons gets its index as a tag, and all of them share the same click
        // logic.
        final int buttonCount = _testChargerButtons.length;
        for (int i = 0; i < buttonCount; ++i)
        {
            final Button btn = _testChargerButtons[i];
            btn.setTypeface(MainActivity.typeface);
            // The click handler reads the index back from the tag, instead of capturing the loop
            // variable.
            btn.setTag(i);
            btn.setOnClickListener(v -> {
                final int chargerIndex = (int) v.getTag();
                // The connected chargers are fetched at click time. If that charger has
                // disconnected since the last updateUI, the click does nothing.
                final Charger[] chargers = _link.connectedChargers();
                if (chargers.length > chargerIndex)
                {
                    final Charger theCharger = chargers[chargerIndex];
                    // Set before the push, so shouldShowBackButton is true while the charger test
                    // screen is on top.
                    _showBackButton = true;
                    final Bundle args = new Bundle();
                    args.putString("connectionId", theCharger.connectionId());
                    // The charger test screen receives only the charger's connectionId in its
                    // arguments.
                    _activity.pushFragment(R.layout.fragment_charger_test, args);
                }
            });
        }

        button = view.findViewById(R.id.test_analytics_test_button);
        _analyticsTestButton = button;
        if (button != null)
        {
            button.setTypeface(MainActivity.typeface);
            // %06d prints the value at six digits. The constructor already guarantees at least
            // six, so the label shows the number unchanged.
            _analyticsTestButton.setText(String.format(Locale.US, "Send %06d to Analytics", _testAnalyticsValue));

            _analyticsTestButton.setOnClickListener(view1 -> {
                final String eventLabel = String.format(Locale.US, "%06d", _testAnalyticsValue);
                // Sends the event in category "general" with action "analytics_test" and the
                // six-digit label. The button text then shows what was sent.
                MainViewModel.i.sendEventWithCategory("general", "analytics_test", eventLabel, null);

                _analyticsTestButton.setText(String.format(Locale.US, "Event triggered / value %s", eventLabel));
            });
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // These three registrations pair with removeObserver in onStop. handleNotification reacts
        // to exactly these names.
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerModeChanged");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerReadyChanged");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerAvailabilityChanged");

        // Returning to this screen starts with the back button hidden.
        _showBackButton = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Removes this observer, balancing the registrations made in onStart.
        _mainViewModel.notificationCenter.removeObserver(this);

        // Leaving the screen stops any running server and resets its labels, so the next visit
        // starts with no server.
        if (_firmwareWebServer != null)
        {
            if (_firmwareWebServer.isAlive())
            {
                _firmwareWebServer.stop();
            }

            _firmwareWebServer = null;
            _firmwareWebServerButton.setText("Start Firmware Web Server");
            _firmwareWebServerTextView.setText("The firmware web server is now down.");
        }

        if (_csvWebServer != null)
        {
            if (_csvWebServer.isAlive())
            {
                _csvWebServer.stop();
            }

            _csvWebServer = null;
            _csvWebServerButton.setText("Start CSV Web Server");
            _csvWebServerTextView.setText("The CSV web server is now down.");
        }

        if (_xmlWebServer != null)
        {
            if (_xmlWebServer.isAlive())
            {
                _xmlWebServer.stop();
            }

            _xmlWebServer = null;
            _xmlWebServerButton.setText("Start XML Web Server");
            _xmlWebServerTextView.setText("The XML web server is now down.");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Hides the status bar logo whenever this screen resumes, if the status bar exists.
        if (StatusbarView.i != null)
        {
            StatusbarView.i.showLogo(false);
        }

        // The data is rebuilt before updateUI, so the rows and buttons reflect the link's current
        // chargers.
        reloadData();

        updateUI();
    }

    @Override
    public boolean shouldShowBackButton()
    {
        return _showBackButton;
    }

    @Override
    public void backButtonTouched()
    {
        if (_showBackButton)
        {
            FragmentManager fragmentManager = _activity.getFragmentManager();
            if (fragmentManager != null)
            {
                // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears every back-stack
                // entry, not just the charger test screen.
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                _showBackButton = false;
                _activity.statusbarView.showBackButton(false);
            }
        }

        // The base handling runs whether or not the stack was popped.
        super.backButtonTouched();
    }

    /**
     * The XML file list captured in onActivityCreated, read by the export handler. It stays null
     * when the XML folder path is null.
     */
    File[] _xmlFiles = null;

    @SuppressLint("DefaultLocale")
    private void updateUI()
    {
        String language = _mainViewModel.sharedSettings.getString("kKey_Testing_Locale", "en");
        // Detached during the programmatic check() below, so restoring the stored language does
        // not re-trigger setLanguageForApp or the toast.
        _languageRadioGroup.setOnCheckedChangeListener(null);
        switch (language)
        {
            case "en":
            // Any stored code other than the six handled ones falls back to English.
            default:
                _languageRadioGroup.check(R.id.fragment_tester_language_en_radiobutton);
                break;
            case "fr":
                _languageRadioGroup.check(R.id.fragment_tester_language_fr_radiobutton);
                break;
            case "de":
                _languageRadioGroup.check(R.id.fragment_tester_language_de_radiobutton);
                break;
            case "es":
                _languageRadioGroup.check(R.id.fragment_tester_language_es_radiobutton);
                break;
            case "ko":
                _languageRadioGroup.check(R.id.fragment_tester_language_ko_radiobutton);
                break;
            case "zh":
                _languageRadioGroup.check(R.id.fragment_tester_language_zh_radiobutton);
                break;
        }
        _languageRadioGroup.setOnCheckedChangeListener(languageCheckListener);

        // Each button i shows connected charger i when that charger exists, is non-null and
        // reports ready().
        final Charger[] connectedChargers = _link.connectedChargers();
        int chargerIndex = 0;
        for (final Button aButton : _testChargerButtons)
        {
            // A charger that is connected but not ready still disables its button.
            if ((connectedChargers.length > chargerIndex) &&
                (connectedChargers[chargerIndex] != null) &&
                (connectedChargers[chargerIndex].ready()))
            {
                final Charger theCharger = connectedChargers[chargerIndex];
                aButton.setText(String.format("Test \"%s\"", theCharger.name()));
                aButton.setEnabled(true);
            }
            else
            {
                // Button numbering is 1-based for display. For example, index 0 with no ready
                // charger reads "Charger 1 Disconnected".
                aButton.setText(String.format(Locale.US, "Charger %d Disconnected", chargerIndex+1));
                aButton.setEnabled(false);
            }

            ++chargerIndex;
        }
    }

    private void reloadData()
    {
        // ArrayAdapter.clear empties its backing list, which is _chargerItems. The explicit clear
        // below makes the reset certain either way.
        if (_chargerItemAdapter != null)
        {
            _chargerItemAdapter.clear();
        }

        // The old row views are dropped before new ones are built, so rows are never duplicated
        // across reloads.
        _chargersContainer.removeAllViews();

        _chargerItems.clear();

        // The rows cover every charger from getChargers(), while the test buttons use
        // connectedChargers(). The two lists can differ.
        final Charger[] chargers = _link.getChargers();
        for (Charger aCharger : chargers)
        {
            final Item chargerItem = new Item(_activity, aCharger);
            _chargerItems.add(chargerItem);
        }

        // getCount reads the shared list, so it sees the items just added directly to
        // _chargerItems.
        for (int i = 0; i < _chargerItemAdapter.getCount(); i++)
        {
            View theView = _chargerItemAdapter.getView(i, null, _chargersContainer);
            _chargersContainer.addView(theView);
        }
    }

    @Override
    public void handleMessage(PeakMessage message, Charger theCharger)
    {
        // Do nothing
    }

    @Override
    public void handleNotification(String name, HashMap<String, Object> info)
    {
        // Notification names other than these three are ignored.
        switch (name)
        {
            case "NotifyChargerReadyChanged":
            case "NotifyChargerModeChanged":
            case "NotifyChargerAvailabilityChanged":
                // A mode change from a row's button comes back through here, and that rebuilds the
                // row with the new mode label.
                reloadData();
                updateUI();
                break;
        }
    }

    /**
     * One charger row's data: the charger and the context it was built with.
     */
    static class Item
    {
        final Context context;
        final Charger charger;

        Item(Context context, Charger charger)
        {
            this.context = context;
            this.charger = charger;
        }
    }

    /**
     * Looks up the device's Wi-Fi IPv4 address on a background thread. The server handlers wait on
     * get() for the result.
     */
    private static class NetTask extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... args)
        {
            String wlanAddress = null;
            try
            {
                // Each interface's name and each of its addresses are logged at debug level while
                // the interfaces are walked.
                final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements())
                {
                    final NetworkInterface intf = en.nextElement();
                    final String interfaceName = intf.getDisplayName();
                    MainViewModel.i.log(Log.DEBUG, "TesterFragment", interfaceName);
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
                    {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        String address = inetAddress.getHostAddress();
                        MainViewModel.i.log(Log.DEBUG, "TesterFragment", "address: "+address);

                        // An address is accepted only from an interface whose name contains
                        // "wlan", and only if it has dots and no colons, which means IPv4 rather
                        // than IPv6.
                        if (interfaceName.toLowerCase().contains("wlan") &&
                            address.contains(".") && !address.contains(":"))
                        {
                            // Later matches overwrite earlier ones, so the last matching address
                            // wins.
                            wlanAddress = address;
                        }
                    }
                }
            }
            catch (final SocketException e)
            {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Null when no interface matches, or when the interfaces cannot be listed.
            return wlanAddress;
        }
    }

    /**
     * Adapter that builds one row view per Item, with the charger's name and a mode toggle button.
     */
    public static class ItemAdapter
        extends ArrayAdapter<Item>
    {
        private final Context context;
        private final ArrayList<Item> items;
        private final LayoutInflater vi;

        ItemAdapter(Context context, ArrayList<Item> items)
        {
            // The items list is passed to ArrayAdapter as its backing store, and the same list is
            // kept in the items field, so both views of the data stay in step.
            super(context, 0, items);
            this.context = context;
            this.items = items;
            vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @SuppressLint({"InflateParams", "SetTextI18n"})
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A null item leaves the passed-in convertView unchanged and returns it.
            final Item item = items.get(position);
            if (item != null)
            {
                // A fresh row is always inflated and convertView is never reused. reloadData
                // passes null anyway.
                convertView = vi.inflate(R.layout.list_item_charger_tester, parent, false);
                if (convertView != null)
                {
                    convertView.setClickable(false);
                    convertView.setLongClickable(false);

                    TextView textView = convertView.findViewById(R.id.list_item_charger_tester_title_textview);
                    if (textView != null)
                    {
                        textView.setTypeface(MainActivity.typeface);
                        textView.setText(item.charger.name());
                    }

                    Button button = convertView.findViewById(R.id.list_item_charger_tester_mode_button);
                    if (button != null)
                    {
                        button.setTypeface(MainActivity.typeface);
                        // The label shows the mode at the time the row was built. Any mode other
                        // than APP reads "Bootloader".
                        button.setText(item.charger.deviceMode() == PeakMessage.DEVICE_MODE.APP ? "App" : "Bootloader");
                        button.setOnClickListener(view -> {
                            // The toggle only works when the charger is ready. It switches APP to
                            // BOOTLOADER and any other mode to APP. The row is relabeled only when
                            // a mode-change notification triggers reloadData.
                            if (item.charger.ready())
                            {
                                if (item.charger.deviceMode() == PeakMessage.DEVICE_MODE.APP)
                                {
                                    item.charger.setDeviceMode(PeakMessage.DEVICE_MODE.BOOTLOADER);
                                }
                                else
                                {
                                    item.charger.setDeviceMode(PeakMessage.DEVICE_MODE.APP);
                                }
                            }
                        });
                    }
                }
            }

            return convertView;
        }
    }
}
