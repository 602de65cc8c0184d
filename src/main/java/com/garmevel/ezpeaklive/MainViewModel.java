package com.garmevel.ezpeaklive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.ezpeaklive.traxxasdb.ManagedObjectContext;
import com.garmevel.ezpeaklive.util.StringUtil;
import com.garmevel.ezpeaklive.util.TimeUtil;
import com.garmevel.peaklink.PeakMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Application-wide view model holding settings, analytics, the link and the notification center.
 * The constructor's steps depend on each other, so their order matters.
 */
public class MainViewModel extends AndroidViewModel {
    private final String TAG = getClass().getSimpleName();
    /**
     * i points at the most recently constructed instance so other code can reach it statically.
     */
    @SuppressLint("StaticFieldLeak")
    public static MainViewModel i = null;

    public Link link = null;
    public NotificationCenter notificationCenter = null;

    public FirebaseAnalytics firebaseAnalytics;
    public String appVersion;
    public String uniqueDeviceId = "";
    public final boolean debugBuild;
    /**
     * Fallback CPU estimate, kept when /proc/cpuinfo has no BogoMIPS line that can be parsed.
     */
    public float bogoMIPS = 1000.0f;

    private double startTime;

    /**
     * Guards logStrings, because log() can be called from several threads.
     */
    private final ReentrantLock logStringsLock = new ReentrantLock();
    private ArrayList<String> logStrings = new ArrayList<>();

    public SharedPreferences sharedSettings;

    public final Locale launchLocale;

    /**
     * Both flags stay false (non-metric) when neither the configuration locale nor the default
     * locale gives a country code.
     */
    private boolean _isMetricTemp;
    private boolean _isMetricDist;

    public MainViewModel(@NonNull Application application) {
        super(application);

        // Assigned first, because later constructor steps call MainViewModel.i.log(...) before the
        // constructor returns.
        i = this;

        startTime = TimeUtil.elapsedTimeSeconds();

        debugBuild = (this.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Capture the locale the app was launched with, as it can get changed dynamically...
        launchLocale = getApplication().getResources().getConfiguration().locale;

        // Set up preferences and default settings
        boolean appFirstLaunch = false;
        // Once previouslyLaunched is true in the new file, that file wins. Otherwise, if the
        // legacy file holds the key, all reads and writes for this launch go to the legacy file.
        sharedSettings = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedSettings.getBoolean("previouslyLaunched", false) == false) {
            // If this is first launch with the new EZ-Peak settings file, check for and use the legacy Flight Link settings file
            SharedPreferences oldPreferences = application.getSharedPreferences(PREFS_NAME_OLD, Context.MODE_PRIVATE);
            if (oldPreferences.contains("previouslyLaunched") == false) {
                appFirstLaunch = true; // No old preferences file, so consider this EZ-Peak's first launch
            }
            else {
                // A legacy file whose previouslyLaunched is false still counts as a first launch,
                // so the defaults below are written into the legacy file.
                appFirstLaunch = oldPreferences.getBoolean("previouslyLaunched", false) == false;
                sharedSettings = oldPreferences; // Switch preferences read/writes to the old file for this launch
            }
        }

        // Initial setup for UI language during development / testing (only needs do this once on app startup)
        if (testerMode())
            setLanguageForApp(sharedSettings.getString("kKey_Testing_Locale", "en"));

        // Set default measurement units as either Metric or US based on current locale
        String country = null;
        // Read after any tester-mode language override above, so that override also decides the
        // measurement units.
        Locale locale = getApplication().getResources().getConfiguration().locale;
        if (locale != null)
            country = locale.getCountry();
        if (country == null || country.length() == 0)
            country = java.util.Locale.getDefault().getCountry();
        // Matching is a prefix test on the upper-cased country code. Example: "GB" gives metric
        // temperature but non-metric distance; "US" gives neither metric.
        if (country.length() > 0) {
            String[] usCountries = {"US", "GB", "AG"}; // Countries using non-metric distance units
            String[] fahrenheitCountries = {"US", "BS", "BZ", "CY", "PW"}; // Countries using Fahrenheit
            _isMetricDist = true;
            for (String us : usCountries) {
                if (country.toUpperCase().startsWith(us)) {
                    _isMetricDist = false;
                    break;
                }
            }
            _isMetricTemp = true;
            for (String fh : fahrenheitCountries) {
                if (country.toUpperCase().startsWith(fh)) {
                    _isMetricTemp = false;
                    break;
                }
            }
        }

        // Get current app version
        String applicationVersion = "0";
        // If the package lookup fails, versionCode stays 0 and the version name stays "0", giving
        // "0 (0)".
        int versionCode = 0;
        try {
            PackageInfo pInfo = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
            applicationVersion = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Unable to find app version");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Parse app version string to get numeric and text descriptors
        String[] appTokens = applicationVersion.split("-");
        // Example: "2.1.3-beta" with versionCode 42 splits into "2.1.3" and a suffix. The result
        // is major 2, minor 1, patch 3, and appVersion "2.1.3 (42)" followed by the suffix marker.
        int major = 0, minor = 0, patch = 0;
        String version = "";
        if (appTokens.length > 0) {
            String[] versionTokens = appTokens[0].split("\\.");
            if (versionTokens.length > 0 && versionTokens[0].length() > 0)
                major = Integer.parseInt(versionTokens[0]);
            if (versionTokens.length > 1 && versionTokens[1].length() > 0)
                minor = Integer.parseInt(versionTokens[1]);
            if (versionTokens.length > 2 && versionTokens[2].length() > 0)
                patch = Integer.parseInt(versionTokens[2]);
            version = String.join(".", versionTokens);
            if (appTokens.length > 1) // Version name has a suffix, so mark it
                appVersion = String.format(Locale.US, "%s (%d) %s", version, versionCode, "\uD83D\uDC1E");
            else // Plain version name
                appVersion = String.format(Locale.US, "%s (%d)", version, versionCode);
        }

        // apply() writes asynchronously, but the in-memory values are visible at once, so
        // trackingEnabled() below already sees the default.
        if (appFirstLaunch) {
            // Set default preference values when app is launched for the first time
            SharedPreferences.Editor preferenceSettings = sharedSettings.edit();

            //  Analytic tracking enabled by default, unless we are compiling a debug build - initialize as true/false to enforce default
            preferenceSettings.putBoolean("kKey_Analytic_Tracking_Enabled", !debugBuild ? true : false);

            //  Prevent display timeout option enabled by default, unless we are compiling a debug build - initialize as true/false to enforce default
            preferenceSettings.putInt("kKey_Preferences_PreventDisplayTimeout", !debugBuild ? 1 : 0);

            // Tester mode disabled by default
            preferenceSettings.putBoolean("kKey_Testing_Enabled", false);

            // Don't ignore the firmware version by default
            preferenceSettings.putBoolean("kKey_Testing_IgnoreFirmwareVersion", false);

            // Firmware selection disabled by default
            preferenceSettings.putBoolean("kKey_Testing_FirmwareSelectionEnabled", false);

            // Enable notification alerts by default
            preferenceSettings.putBoolean("kKey_Preferences_NotificationAlerts", true);

            // Enable charge alerts by default
            preferenceSettings.putBoolean("kKey_Preferences_ChargeAlerts", true);

            // Set flag for previous launch to on, so other future app launches won't consider this the first launch
            preferenceSettings.putBoolean("previouslyLaunched", true);

            preferenceSettings.apply();
        }

        // Check for existing install unique ID, and create one if none exists
        uniqueDeviceId = sharedSettings.getString("deviceId", null);
        // The ID is generated only when none is stored, so it persists across launches. Removing
        // the hyphens from the 36-character UUID leaves 32 hex characters.
        if (uniqueDeviceId == null) {
            // Generate a new random UUID (Version 4) without separators
            uniqueDeviceId = UUID.randomUUID().toString().replaceAll("[\\s\\-()]", "");
            sharedSettings.edit().putString("deviceId", uniqueDeviceId).apply();
        }

        // Analytic anonymous tracking startup setup
        firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.i);

        // Sync app analytics tracking setting on launch
        if (trackingEnabled() && !debugBuild) {
            // Must run after firebaseAnalytics is assigned, otherwise the collection flag would
            // not reach Analytics.
            setTrackingEnabled(true);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            if (uniqueDeviceId != null && uniqueDeviceId.length() > 0) {
                // Crashlytics receives a hash of the install ID rather than the ID itself.
                FirebaseCrashlytics.getInstance().setUserId(installHash());
            }
        } else {
            // This also stores false in the preference, so a debug build turns tracking off
            // persistently.
            setTrackingEnabled(false);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        }

        // Log whether this is a debug build, and send corresponding launch event to analytics tracking
        if (debugBuild)
            MainViewModel.i.log(Log.DEBUG, TAG, "Launching debug build...");
        if (appFirstLaunch)
            this.sendEventWithCategory("general", "first_launch", this.uniqueDeviceId, null);
        this.sendEventWithCategory("general", "launch", this.uniqueDeviceId, null);
        // Uses launchLocale, so these events report the locale captured before any tester-mode
        // language override.
        if (this.launchLocale != null) {
            this.sendEventWithCategory("general", "language", this.launchLocale.getLanguage(), null);
            this.sendEventWithCategory("general", "language_tag", this.launchLocale.toLanguageTag(), null);
        }

        // Create managed object contexts for regular database access and for access by 'shared' services
        ManagedObjectContext.defaultContext = new ManagedObjectContext(); // Always created first
        // Without a databaseHelper, both contexts exist but have no database attached and are not
        // initialized.
        ManagedObjectContext.sharedContext = new ManagedObjectContext();
        // Attach and initialize the databases if the database helper is available
        if (ManagedObjectContext.databaseHelper != null) {
            if (ManagedObjectContext.defaultContext != null) {
                ManagedObjectContext.defaultContext.database = ManagedObjectContext.databaseHelper.getDefaultDatabase();
                ManagedObjectContext.defaultContext.initialize();
            }
            if (ManagedObjectContext.sharedContext != null) {
                ManagedObjectContext.sharedContext.database = ManagedObjectContext.databaseHelper.getSharedDatabase();
                ManagedObjectContext.sharedContext.initialize();
            }
        }

        // Copy any firmware files bundled with the app into the firmware folder
        copyBundleFirmware();

        // Notification center - start monitoring events
        if (notificationCenter == null)
            notificationCenter = new NotificationCenter();

        // Create link object
        if (link == null)
            link = new Link();

        if (link.transport != null)
            notificationCenter.postNotificationName("NotifyBluetoothStateChanged");

        // Estimate default CPU capability
        String cpuInfo = ReadCPUInfo();
        if (cpuInfo != null && cpuInfo.length() > 0) {
            // Expects lines like "BogoMIPS\t: 38.40\n", which yields 38.40. At least one
            // whitespace is required before the colon, and only the first match is used.
            Pattern p = Pattern.compile("BogoMIPS\\s+:\\s+([0-9.]+)\\n");
            Matcher m = p.matcher(cpuInfo);
            if (m.find()) {
                String mipsString = m.group(1);
                if (mipsString != null && mipsString.length() > 0) {
                    try {
                        bogoMIPS = Float.parseFloat(mipsString);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }

        // The transport starts last, after preferences, databases, firmware files and the
        // notification center are in place.
        if (link != null && link.transport != null)
            link.transport.start();
    }

    /**
     * Writes every message to logcat, forwards WARN and above to Crashlytics, and keeps a
     * timestamped copy in memory. Levels not listed, including VERBOSE, are shown as "V".
     */
    public void log (int level, String tag, String message) {
        // Seconds since construction. Example: 12.3456 is stored as "12.346 - D/Tag: message".
        double logTime = TimeUtil.elapsedTimeSeconds() - startTime;
        String levelString = "V";
        switch (level) {
            case Log.DEBUG:
                levelString = "D";
                break;
            case Log.INFO:
                levelString = "I";
                break;
            case Log.WARN:
                levelString = "W";
                break;
            case Log.ERROR:
                levelString = "E";
                break;
            case Log.ASSERT:
                levelString = "A";
                break;
        }
        if (level >= Log.WARN)
            FirebaseCrashlytics.getInstance().log(String.format(Locale.US, "%s/%s: %s", levelString, tag, message));

        Log.println(level, tag, message);

        logStringsLock.lock();

        // Keep a recent sequence of log strings
        logStrings.add(String.format(Locale.US, "%4.3f - %s/%s: %s", logTime, levelString, tag, message));
        // When the list exceeds 10000 entries, the oldest are dropped so exactly 10000 remain.
        int maxLogSize = 10000;
        if (logStrings.size() > maxLogSize) {
            logStrings.subList(0, logStrings.size() - maxLogSize).clear(); // Maintain only the most recent maxLogSize log strings
        }

        logStringsLock.unlock();
    }

    static final String PREFS_NAME = "EZPeakPrefsFile";
    static final String PREFS_NAME_OLD = "GarmevelFlightLinkPrefsFile";

    public final String installHash() {
        return StringUtil.stringToHash(uniqueDeviceId);
    }

    public boolean testerMode() {
        return sharedSettings.getBoolean("kKey_Testing_Enabled", false);
    }

    public void setTesterMode(final boolean testerMode) {
        // Acts only on an actual change, so repeated calls neither re-post the notification nor
        // reprocess the files.
        if (testerMode() != testerMode) {
            if (sharedSettings != null) {
                // Save preferences value
                sharedSettings.edit().putBoolean("kKey_Testing_Enabled", testerMode).apply();

                // Notify the tester mode option change to any observers
                notificationCenter.postNotificationName("NotifyTesterModeChanged", new HashMap<String,Object>() {{
                    put("testerMode", testerMode);
                }});

                // If tester mode is enabled, process the charge log files
                if (testerMode)
                    ChargeLogger.processFiles();
            }
        }
    }

    public boolean trackingEnabled() {
        // Defaults to true, matching the first-launch default for non-debug builds.
        return sharedSettings.getBoolean("kKey_Analytic_Tracking_Enabled", true);
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        // Save the preferences value
        sharedSettings.edit().putBoolean("kKey_Analytic_Tracking_Enabled", trackingEnabled).apply();

        if (firebaseAnalytics != null)
            firebaseAnalytics.setAnalyticsCollectionEnabled(trackingEnabled);
    }

    public boolean isMetricTemp() {
        return _isMetricTemp;
    }

    public boolean isMetricDist() {
        return _isMetricDist;
    }

    public boolean allowChargeAlerts() {
        return sharedSettings.getBoolean("kKey_Preferences_ChargeAlerts", true);
    }

    /**
     * Returns the highest version among .bin files in the firmware folder that fit the model, or
     * "0.0" when none qualify. Name matching ignores case.
     */
    public String latestVersionStringForModel(PeakMessage.MODEL_REFERENCE model) {
        String maxVersion = "0.0";
        File firmwareDirectory = new File(getFirmwareFolderPath());
        if (firmwareDirectory.isDirectory()) {
            File[] firmwareFiles = firmwareDirectory.listFiles((dir, filename) -> filename.toLowerCase().endsWith(".bin"));
            if (firmwareFiles != null && firmwareFiles.length > 0) {
                String fileVersion = "0.0";

                for (File firmwareFile : firmwareFiles) {
                    String firmwareFilename = firmwareFile.getName();
                    // The listFiles filter guarantees a ".bin" ending, so lastIndexOf('.') is
                    // never negative here.
                    String baseFilename = firmwareFilename.substring(0, firmwareFilename.lastIndexOf('.'));

                    // Skip Whitebox builds in this method of determining the latest version
                    if (baseFilename.toLowerCase().contains("Whitebox".toLowerCase()))
                        continue;

                    // Skip v1/v3 hardware charger builds if the specified model doesn't match
                    if (baseFilename.toLowerCase().contains("MC80i_Charger_v1HW".toLowerCase()) && model != PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_CHARGER_V1)
                        continue;
                    if (baseFilename.toLowerCase().contains("MC80i_Charger_v3HW".toLowerCase()) && model != PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_CHARGER_V3)
                        continue;

                    // Skip dual charger builds if the specified model is not a dual charger
                    if (baseFilename.toLowerCase().contains("MC200d_Charger".toLowerCase()) && model != PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER)
                        continue;

                    String[] filenameTokens = baseFilename.split("_");
                    if (filenameTokens.length >= 2) {
                        // The version is the last underscore-separated token. Example:
                        // "MC80i_Charger_v3HW_1.2" gives "1.2", normalized below to "1.2.0".
                        fileVersion = filenameTokens[filenameTokens.length - 1];
                        if (fileVersion.length() > 0) {
                            // Parse this file's version for validity
                            String[] numbers = fileVersion.split("\\.");
                            boolean hasOnlyNumbers = true;
                            for (String number: numbers) {
                                // Each token has already been split on ".", so only the -?\d+ part
                                // of the pattern can match. "1.x" is rejected.
                                if (!(number.matches("-?\\d+(\\.\\d+)?"))) {
                                    hasOnlyNumbers = false;
                                    break;
                                }
                            }
                            if (hasOnlyNumbers) {
                                String major = "0", minor = "0", patch = "0";
                                if (numbers.length > 0) {
                                    major = numbers[0];
                                    if (numbers.length > 1) {
                                        minor = numbers[1];
                                        if (numbers.length > 2) {
                                            patch = numbers[2];
                                        }
                                    }
                                }
                                fileVersion = String.format("%s.%s.%s", major, minor, patch);
                                // The comparison is strictly greater, so on equal versions the
                                // value found first is kept.
                                if (StringUtil.versionConvert(fileVersion) > StringUtil.versionConvert(maxVersion))
                                    maxVersion = fileVersion;
                            }
                        }
                    }
                }
            }
        }

        return maxVersion;
    }

    private String ReadCPUInfo () {
        // Returns an empty string when the process cannot be started or read.
        String result = "";
        Process process = null;
        InputStream inputStream = null;
        try {
            String[] command = {"/system/bin/cat", "/proc/cpuinfo"};
            process = new ProcessBuilder(command).start();
            inputStream = process.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1){
                System.out.println(new String(buffer, 0, count));
                result = result + new String(buffer, 0, count);
            }
            inputStream.close();
        } catch (IOException ex){
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ignored) {
            }
            if (process != null)
                process.destroy();
        }
        return result;
    }

    /**
     * Returns true only on API 30 and below when fine location has not been granted.
     */
    public boolean needsLocationPermission() {
        // Only needed below Android 12 (BLUETOOTH_CONNECT or BLUETOOTH_SCAN are required instead on Android 12 and above)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public boolean needsBluetoothConnectPermission() {
        // These permissions exist only on API 31 and above, so older versions never need them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public boolean needsBluetoothScanPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the path with a trailing slash, or null when the folder cannot be created. Logs a
     * debug line on every call.
     */
    public String getFirmwareFolderPath() {
        String documentFolderPath = getApplication().getFilesDir().getAbsolutePath() + "/firmware/";
        File documentFolder = new File(documentFolderPath);

        //If firmware folder doesn't exist, create it...
        if (!documentFolder.exists()) {
            if (!documentFolder.mkdirs())
                return null;
        }

        //Report the folder's existence
        MainViewModel.i.log(Log.DEBUG, TAG, String.format("%s directory exists", documentFolderPath));

        //Return the path
        return documentFolderPath;
    }

    /**
     * Same contract as getFirmwareFolderPath, for the "csv" folder.
     */
    public String getCSVFolderPath() {
        String documentFolderPath = getApplication().getFilesDir().getAbsolutePath() + "/csv/";
        File documentFolder = new File(documentFolderPath);

        // If CSV folder doesn't exist, create it...
        if (!documentFolder.exists()) {
            if (!documentFolder.mkdirs())
                return null;
        }

        // Report the folder's existence
        MainViewModel.i.log(Log.DEBUG, TAG, String.format("%s directory exists", documentFolderPath));

        // Return the path
        return documentFolderPath;
    }

    /**
     * Same contract as getFirmwareFolderPath, for the "xml" folder.
     */
    public String getXMLFolderPath() {
        String documentFolderPath = getApplication().getFilesDir().getAbsolutePath() + "/xml/";
        File documentFolder = new File(documentFolderPath);

        // If XML folder doesn't exist, create it...
        if (!documentFolder.exists()) {
            if (!documentFolder.mkdirs())
                return null;
        }

        // Report the folder's existence
        MainViewModel.i.log(Log.DEBUG, TAG, String.format("%s directory exists", documentFolderPath));

        // Return the path
        return documentFolderPath;
    }

    /**
     * Copies files from the assets "firmware" folder into the firmware folder. Files are copied
     * only when missing or different in size, and a failure on one file is recorded while the loop
     * moves on to the next.
     */
    public void copyBundleFirmware() {
        String[] firmwareFiles = new String[0];

        try {
            firmwareFiles = getApplication().getAssets().list("firmware");
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (firmwareFiles != null && firmwareFiles.length > 0) {
            int numCopiedFiles = 0;

            byte[] buffer = new byte[32768];
            int read;
            OutputStream outputStream;

            for (String firmwareFile: firmwareFiles) {
                try (InputStream inputStream = getApplication().getAssets().open("firmware/" + firmwareFile)) {
                    File destinationFile = new File(getFirmwareFolderPath(), firmwareFile);

                    // Copy bundle firmware files to the main firmware folder if there's no destination file or the destination file is a different size
                    if (!destinationFile.exists() || destinationFile.length() != inputStream.available()) {
                        outputStream = new FileOutputStream(destinationFile);
                        try {
                            while ((read = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, read);
                            }
                        } finally {
                            outputStream.close();
                        }
                        MainViewModel.i.log(Log.INFO, "FirmwareDevice", "Copied bundled firmware file "+ firmwareFile);
                        numCopiedFiles++;
                    }

                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            MainViewModel.i.log(Log.INFO, "FirmwareDevice", "Copied " + numCopiedFiles + " files from firmware bundle.");
        }
    }

    public void setLanguageForApp(String language) {
        // "not-set" keeps the current default locale instead of building a new one.
        Locale locale = language.equals("not-set") ? Locale.getDefault() : new Locale(language);
        Locale.setDefault(locale);

        final Configuration configuration = new Configuration();
        configuration.locale = locale;
        getApplication().getResources().updateConfiguration(configuration, getApplication().getResources().getDisplayMetrics());

        // Store the language we're now using in the app preferences - so we can start with this language again in the next launch of the app
        sharedSettings.edit().putString("kKey_Testing_Locale", language).apply();
    }

    /**
     * Events with an empty category are dropped. An empty action or label is left out of the
     * bundle, and nothing is sent until firebaseAnalytics is assigned.
     */
    public void sendEventWithCategory(final String category, final String action, final String label, final Long value) {
        if (category == null || category.length() == 0)
            return;
        Bundle bundle = new Bundle();
        if (action != null && action.length() > 0)
            bundle.putString("action", action);
        if (label != null && label.length() > 0)
            bundle.putString("label", label);
        if (value != null)
            bundle.putLong("value", value.longValue());
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(category, bundle);
        }
    }

    public void sendEventSelect(final String itemId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }
};

// EOF
