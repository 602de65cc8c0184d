package com.garmevel.ezpeaklive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.ezpeaklive.customviews.MenuView;
import com.garmevel.ezpeaklive.customviews.NotificationView;
import com.garmevel.ezpeaklive.customviews.StatusbarView;
import com.garmevel.ezpeaklive.fragments.AboutFragment;
import com.garmevel.ezpeaklive.fragments.BrowserFragment;
import com.garmevel.ezpeaklive.fragments.ChargerTestFragment;
import com.garmevel.ezpeaklive.fragments.HomeFragment;
import com.garmevel.ezpeaklive.fragments.SettingsAppFragment;
import com.garmevel.ezpeaklive.fragments.SupportFragment;
import com.garmevel.ezpeaklive.fragments.TesterFragment;
import com.garmevel.ezpeaklive.fragments.GarmevelFragment;
import com.garmevel.ezpeaklive.transport.Transport;
import com.garmevel.ezpeaklive.traxxasdb.ManagedObjectContext;
import com.garmevel.ezpeaklive.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts every screen in one fragment container, along with the menu and notification drawers, the
 * status bar, sound effects and the keep-screen-on flag. It is also the status bar delegate and
 * receives the security provider installer callbacks.
 */
public class MainActivity extends FragmentActivity implements StatusbarView.StatusbarDelegate, ProviderInstaller.ProviderInstallListener {

    // Static singleton instance of the activity
    public static MainActivity i;

    final String TAG = this.getClass().getSimpleName();
    int currentApiVersion;
    public MainViewModel mainViewModel = null;

    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    /**
     * When this is true, onPostResume retries the provider install once. The flag is cleared after
     * every resume, whether or not a retry ran.
     */
    private boolean mRetryProviderInstall;
    private void onProviderInstallerNotAvailable() {}
    /**
     * Install outcomes are ignored, so startup never waits on or reacts to the provider update.
     */
    @Override
    public void onProviderInstallFailed(int errorCode, Intent intent) {}
    @Override
    public void onProviderInstalled() {}

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mRetryProviderInstall) {
            // We can now safely retry installation.
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        mRetryProviderInstall = false;
    }

    /**
     * The static reference is set as soon as the object exists, set again in onCreate and cleared
     * to null in onDestroy. Callers of MainActivity.i must expect null once the activity is gone.
     */
    public MainActivity() {
        // Set the static reference to the main activity at the earliest point we can
        MainActivity.i = this;
    }

    /**
     * Stays null until onCreate has loaded the font asset.
     */
    @SuppressLint("StaticFieldLeak") public static Typeface typeface;

    public Fragment baseFragment;
    private HomeFragment _homeFragment;

    private LinearLayout _fragmentLayout;
    private RelativeLayout _menuContainer;
    private RelativeLayout _notificationContainer;
    private Button _overlayMenuButton;
    private Button _overlayNotificationButton;
    public StatusbarView statusbarView;
    public MenuView menuView;
    public NotificationView notificationView;

    public static int sUsableWidth;

    /**
     * Request codes matched in onRequestPermissionsResult. They must stay distinct from each
     * other.
     */
    public static final int REQUEST_BLUETOOTH = 5648;
    public static final int REQUEST_LOCATION = 6545;
    public static final int REQUEST_OVERLAY = 6546;

    /**
     * Holds the elapsedTimeSeconds value of the previous back press made with an empty back stack.
     * It starts at 0.
     */
    double _lastBackPressTime;
    private MediaPlayer _mediaPlayer;
    private LocationListener _locationListener;

    public Location lastLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // First, associate a ViewModel with this activity in-case it has been recreated by the system
        super.onCreate(savedInstanceState);

        MainActivity.i = this;

        // ViewModelProvider returns the same MainViewModel to a recreated activity, so state kept
        // there outlives this instance.
        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);

        mainViewModel.firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Setup the ability to update the PlayServices security provider
        ProviderInstaller.installIfNeededAsync(this, this);


        // requestWindowFeature must run before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ensureFullscreen();

        // Make sure we stay in landscape mode unless running on a PC
        try {
            // PC-class devices such as Chromebooks may rotate freely. Every other device is held
            // to either landscape direction.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PC)) {
                // Allow autorotation for ChromeBooks.
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                // Landscape is the default preference
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } catch (Exception e) {
            // A failure here is only recorded. The activity then keeps whatever orientation the
            // system chose.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The helper writes a field that only exists from API 28, so this check must stay around
        // the call.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
            WindowLayoutHelper.setLayoutInDisplayCutoutMode(getWindow().getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }

        // This is the primary font used by the application.
        MainActivity.typeface = Typeface.createFromAsset(this.getAssets(), "fonts/Oswald-Regular.ttf");

        // The findViewById calls below return null until this layout is set.
        this.setContentView(R.layout.activity_main);

        MainViewModel.i.log(Log.VERBOSE, TAG, String.format("MainActivity.onCreate(savedInstanceState = %s)", savedInstanceState != null ? "true" : "false"));

        // Set the flag to indicate that we are in the foreground
        FirebaseCrashlytics.getInstance().setCustomKey("was_in_background", false);

        // Get a reference to the statusbar and set this activity as the delegate
        statusbarView = findViewById(R.id.activity_statusbarview);
        if (statusbarView != null) {
            statusbarView.setDelegate(this);
            statusbarView.onSetup(this);
        }

        _menuContainer = findViewById(R.id.activity_menu_container);
        if (_menuContainer != null) {
            _menuContainer.setVisibility(View.GONE);
        }

        // Get a reference to the shared menuview and load the state
        menuView = findViewById(R.id.activity_menuview);
        if (menuView != null) {
            menuView.onSetup(this);
        }

        // Wire up the overlay button to hide the drawer
        _overlayMenuButton = findViewById(R.id.activity_menu_overlay_button);
        if (_overlayMenuButton != null) {
            _overlayMenuButton.setOnClickListener(v -> {
                if (showingMenu()) {
                    showMenu(false);
                }
            });
        }

        _notificationContainer = findViewById(R.id.activity_notification_container);
        if (_notificationContainer != null) {
            _notificationContainer.setVisibility(View.GONE);
        }

        // Get a reference to the shared notificationview and load the state
        notificationView = findViewById(R.id.activity_notificationview);
        if (notificationView != null) {
            notificationView.onSetup(this);
        }

        // Wire up the overlay button to hide the drawer
        _overlayNotificationButton = findViewById(R.id.activity_notification_overlay_button);
        if (_overlayNotificationButton != null) {
            _overlayNotificationButton.setOnClickListener(v -> {
                if (showingNotification()) {
                    showNotification(false);
                }
            });
        }

        // Prepare the view that will contain all of the fragments
        _fragmentLayout = findViewById(R.id.activity_fragment_layout);
        if (_fragmentLayout != null) {
            // Get a reference to the fragment manager associated with the activity
            FragmentManager fragmentManager = this.getFragmentManager();
            // Set a listener for backstack changes so the statusbar can update if necessary
            fragmentManager.addOnBackStackChangedListener(this::updateStatusbarMode);

            // Create the home fragment on initialization
            Fragment fragment = new HomeFragment();
            // Kept only so updateStatusbarMode can compare classes against the base fragment.
            _homeFragment = (HomeFragment) fragment;

            String tag = fragment.getClass().getSimpleName();

            // The home fragment is never added to the back stack. It is the root, so back presses
            // with an empty stack reach the double-press exit.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.activity_fragment_layout, fragment, tag);
            // commitAllowingStateLoss does not throw if state was already saved. The change can
            // then be lost on restore.
            transaction.commitAllowingStateLoss();

            // Update the base fragment
            this.baseFragment = fragment;
        }

        // The activity and the displays are setup, ensure we restore or reset device lock depending upon configuration
        applyDisplayTimeoutSetting();

        // Start location updates if the location permission has been granted
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            // Only the network provider is used. Without it, lastLocation stays null.
            if (locationManager != null && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                // Delivers at most one fix per 1000 ms and only after a 10 metre move. Only the
                // newest fix is kept.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, _locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(@NonNull Location location) {
                        MainViewModel.i.log(Log.DEBUG, TAG, "LocationListener:onLocationChanged:" + location.toString());
                        lastLocation = location;
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        MainViewModel.i.log(Log.DEBUG, TAG, "LocationListener:onStatusChanged:" + provider);
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        MainViewModel.i.log(Log.DEBUG, TAG, "LocationListener:onProviderEnabled:" + provider);
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        MainViewModel.i.log(Log.DEBUG, TAG, "LocationListener:onProviderDisabled:" + provider);

                    }
                });
            }
        }

        // Handle the user's response to the request to enable bluetooth
        enableBluetoothActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Runs when the user answers the enable-Bluetooth prompt. The stored
                    // bluetoothResultAction is replayed only on RESULT_OK.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        mainViewModel.log(Log.INFO, TAG,"It appears that the user has enabled bluetooth on their device for us");
                        mainViewModel.link.transport.userEnabledBluetooth();
                        handleBluetoothResultAction(bluetoothResultAction);
                    } else {
                        Toast.makeText(this, R.string.NSBluetoothPeripheralUsageDescription, Toast.LENGTH_LONG).show();
                    }
                });
    }

    // Supporting the deprecation in API 30 by giving current usable width with other API versions
    public int getUsableWidth() {
        // On API 30+ this is the current window's width, which can be narrower in multi-window. On
        // older versions it is the full physical display width.
        int usableWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = this.getWindowManager().getCurrentWindowMetrics().getBounds();
            usableWidth = bounds.width();
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            usableWidth = metrics.widthPixels;
        }
        return usableWidth;
    }

    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        // The JSONObject.NULL sentinel yields an empty map rather than an error.
        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Nested objects become Maps and arrays become Lists, recursively. Other values, including
     * JSONObject.NULL, are stored unchanged. Example: {"a":[1,{"b":2}]} becomes {a=[1, {b=2}]}.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Element order is kept, and nested values are converted as in toMap.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachFragment(@NonNull androidx.fragment.app.Fragment fragment) {
        super.onAttachFragment(fragment);

        MainViewModel.i.log(Log.VERBOSE, TAG, String.format("MainActivity.onAttachFragment(fragment = %s)", fragment.toString()));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        MainViewModel.i.log(Log.VERBOSE, TAG, "onSaveInstanceStage called");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Window focus: %s", hasFocus ? "yes" : "no"));
        if (hasFocus) {
            ensureFullscreen();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches with two or more pointers that no view consumed stop here and skip the default
        // handling.
        if (event.getPointerCount() > 1) {
            MainViewModel.i.log(Log.VERBOSE, TAG, "Multi-touch detected.");
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MainViewModel.i.log(Log.VERBOSE, TAG, "Activity.onRestart()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        MainViewModel.i.log(Log.VERBOSE, TAG, "Activity.onStart()");

        // Make sure we do update the display timeout settings on start
        applyDisplayTimeoutSetting();

        // Cleanup and process any charge logs
        ChargeLogger.cleanupFiles();
        ChargeLogger.processFiles();

        if (mainViewModel.link != null && mainViewModel.link.transport != null) {
            mainViewModel.link.transport.applicationInBackground = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainViewModel.i.log(Log.VERBOSE, TAG, "Activity.onResume()");

        // Let the transport know that we are in the foreground
        if (mainViewModel.link != null && mainViewModel.link.transport != null) {
            mainViewModel.link.transport.applicationInBackground = false;
        }

        // Set the crashlytics flag indicating that we are in the foreground
        FirebaseCrashlytics.getInstance().setCustomKey("is_in_background", false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainViewModel.i.log(Log.VERBOSE, TAG, "Activity.onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        MainViewModel.i.log(Log.VERBOSE, TAG, "Activity.onStop()");

        // Flush out any pending changes to the data store as we go to the background
        if (ManagedObjectContext.sharedContext != null) {
            ManagedObjectContext.sharedContext.commitChanges();
        }

        if (mainViewModel.link != null && mainViewModel.link.transport != null) {
            mainViewModel.link.transport.applicationInBackground = true;
        }

        // Make sure that the crashlytics flag indicates that we are now in the background
        FirebaseCrashlytics.getInstance().setCustomKey("is_in_background", true);
        FirebaseCrashlytics.getInstance().setCustomKey("was_in_background", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainViewModel.i.log(Log.VERBOSE, TAG, "Activity.onDestroy()");

        // The exit event is sent before the database helper is closed below.
        mainViewModel.sendEventWithCategory("general", "exit", mainViewModel.uniqueDeviceId, null);

        // These are both associated with and thus tied to the lifecycle of the activity, disposing
        // of these prevents potential memory leaks.
        if (ManagedObjectContext.databaseHelper != null) {
            ManagedObjectContext.databaseHelper.close();
        }
        if (_mediaPlayer != null) {
            if (_mediaPlayer.isPlaying()) {
                _mediaPlayer.stop();
            }
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_locationListener != null) {
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.removeUpdates(_locationListener);
            }
            _locationListener = null;
        }
        // The views registered with the view model's notification center, which outlives them.
        if (statusbarView != null) mainViewModel.notificationCenter.removeObserver(statusbarView);
        if (notificationView != null) mainViewModel.notificationCenter.removeObserver(notificationView);

        // Clean-up the static singleton reference when we are destroyed so we don't leak
        MainActivity.i = null;
    }

    @Override
    public void onBackPressed() {
        // If there are any fragments remaining in the fragment history we should let the fragment
        // manager handle the 'back' navigation
        FragmentManager fragmentManager = this.getFragmentManager();
        // With entries on the stack, back goes to backButtonTouched. That forwards to the base
        // fragment and does not pop the stack here.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            backButtonTouched();
            return;
        }

        // Otherwise, pressing the back button twice within three seconds closes the app

        double elapsedTimeSeconds = TimeUtil.elapsedTimeSeconds();
        // Example: presses at 10.0 s and 12.5 s exit; presses at 10.0 s and 13.0 s only show the
        // toast. The time is stored on every press, so each press is measured against the one
        // before it.
        if ((elapsedTimeSeconds - _lastBackPressTime) < 3) {

            // When the user exits the app, the transport is stopped
            if (mainViewModel.link != null && mainViewModel.link.transport != null) {
                mainViewModel.link.transport.applicationInBackground = true;
                // The transport is stopped before the process ends.
                mainViewModel.link.transport.stop();
            }

            this.finishAndRemoveTask();
            // System.exit ends the process at once, so stop and destroy callbacks triggered by
            // finishAndRemoveTask are not guaranteed to run.
            System.exit(0);
        } else {
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
        }
        _lastBackPressTime = elapsedTimeSeconds;
    }

    /*
     * BLUETOOTH
     */

    public enum BTResultAction {
        UNDEFINED,
        START_BLUETOOTH_SCAN
    }

    /**
     * Read when Bluetooth is found on or the user enables it. It is not reset after use, so the
     * same action can run again.
     */
    public BTResultAction bluetoothResultAction = BTResultAction.UNDEFINED;
    /**
     * Registered in onCreate, because result launchers must be registered before the activity is
     * started. It is null until then.
     */
    public ActivityResultLauncher<Intent> enableBluetoothActivityResultLauncher = null;

    // Opens the system settings page of this app after the given delay
    public void launchAppDetails(int delayMillis) {
        // Posted to the main looper, so this may be called from any thread. The delay is in
        // milliseconds.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        }, delayMillis);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Bluetooth permission result:
        if (requestCode == REQUEST_BLUETOOTH) {
            // An empty result array means the request was interrupted, and it is treated as a
            // denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Bluetooth permissions are required to connect to the transmitter. Please allow Bluetooth permissions for Garmevel Link in device settings.", Toast.LENGTH_LONG).show();
            } else {

                mainViewModel.log(Log.INFO, TAG, "It appears that the user has accepted bluetooth permissions");

                // If the transport is available, and in a bluetooth ready state, reset the connection after the permissions were granted
                if (mainViewModel.link != null && mainViewModel.link.transport != null &&
                        mainViewModel.link.transport.bluetoothState() == Transport.BluetoothState.Ready) {
                    mainViewModel.link.transport.resetConnection();
                }
            }
        } else if (requestCode == REQUEST_LOCATION) {

            String message;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                message = "Location permissions granted.  Please try connecting again.";

                // If the transport is available, and in a bluetooth ready state, reset the connection after the permissions were granted
                if (mainViewModel.link != null && mainViewModel.link.transport != null &&
                        mainViewModel.link.transport.bluetoothState() == Transport.BluetoothState.Ready) {
                    mainViewModel.link.transport.resetConnection();
                }
            } else {
                message = "Location permissions are required to connect to the charger. Please enable location permissions for EZ-Peak Live.";
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (requestCode == REQUEST_OVERLAY) {
            // Overlay access is granted in system settings, so the result is read from
            // canDrawOverlays rather than grantResults.
            boolean canDrawOverlays = Settings.canDrawOverlays(this);
            String overlayPermisionToastMessage = canDrawOverlays ? "Permission granted, please try your search again" : "Permission not granted. Please try again";
            Toast.makeText(this, overlayPermisionToastMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void handleBluetoothResultAction(BTResultAction action) {
        // A null action is ignored. UNDEFINED only logs a warning.
        if (action == null) {
            return;
        }

        switch (action) {
            case UNDEFINED:
                MainViewModel.i.log(Log.WARN, TAG, "Handling undefined bluetooth result action.");
                break;

            case START_BLUETOOTH_SCAN:
                if (MainViewModel.i.link != null) {
                    Link link = MainViewModel.i.link;

                    // Start pairing once bluetooth is ready
                    if (link.transport.bluetoothState() == Transport.BluetoothState.Ready) {
                        link.transport.pair(false);
                    }
                }
                break;
        }
    }

    private void verifyBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService( Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            // Bluetooth counts as on only if the adapter exists, reports enabled, and is not
            // STATE_OFF. Anything else prompts the user.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF) {
                // The bluetooth is on, no reason to prompt the user
                handleBluetoothResultAction(bluetoothResultAction);
                return;
            }
        }

        // Uses activity result launcher to get a callback once the user has reacted to requesting
        // the bluetooth setting change.
        try {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Launch failures are recorded and swallowed. The stored action then never runs.
            enableBluetoothActivityResultLauncher.launch(enableBtIntent);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fragments marked popAll clear the back stack and become the new base fragment. The rest
     * replace the current view and go onto the back stack under their class name. Unknown ids only
     * log a warning. Both drawers are always closed, and the status bar is always refreshed.
     */
    public void pushFragment(int fragmentResourceId, Bundle args) {
        showMenu(false);
        showNotification(false);

        Fragment fragment = null;
        boolean popAll = false;

        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch (fragmentResourceId) {

            // Launching the home fragment will be a replace operation and also means clearing
            // the back stack

            case R.layout.fragment_home:
                popAll = true;
                fragment = new HomeFragment();
                break;

            // Catch any fragments that we want launch and clear the current fragment stack

            case R.layout.fragment_about:
                fragment = new AboutFragment();
                popAll = true;
                break;

            case R.layout.fragment_charger_test:
                fragment = new ChargerTestFragment();
                fragment.setArguments(args);
                break;

            // Specific to the different settings

            case R.layout.fragment_settings_app:
                fragment = new SettingsAppFragment();
                popAll = true;
                break;

            case R.layout.fragment_support:
                fragment = new SupportFragment();
                popAll = true;
                break;

            case R.layout.fragment_tester:
                fragment = new TesterFragment();
                popAll = true;
                break;

            // Fragments that are added to the back stack
            case R.layout.fragment_browser:
                fragment = new BrowserFragment();
                fragment.setArguments(args);
                break;

            default:
                MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Unsupported fragment resource %d", fragmentResourceId));
                break;
        }

        if (fragment != null) {
            String tag = fragment.getClass().getSimpleName();

            if (args != null) {
                fragment.setArguments(args);
            }

            if (popAll) {
                // Remove all of the fragments in the backstack as they are not necessary
                int backStackCount = fragmentManager.getBackStackEntryCount();
                // Popping entry 0 inclusive removes every entry above it. Pops are queued, so the
                // count does not shrink during the loop.
                for (int i = 0; i < backStackCount; i++) {
                    FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
                    if (entry != null) {
                        fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }

                // The old base fragment is removed in the same transaction as the replace, so both
                // changes apply together.
                if (this.baseFragment != null) {
                    transaction.remove(this.baseFragment);
                }
                this.baseFragment = fragment;

                transaction.replace(R.id.activity_fragment_layout, fragment, tag);
            } else {

                // Append the fragment for backstack storage, this way we can navigate back to the view
                // easily and changes will be tracked
                transaction.replace(R.id.activity_fragment_layout, fragment, tag);
                transaction.addToBackStack(tag);
            }

            // Allows navigation after onSaveInstanceState without an exception, at the cost of
            // losing the change if state is restored.
            transaction.commitAllowingStateLoss();

            this.showMenu(false);
            this.showNotification(false);
        }

        updateStatusbarMode();
    }

    public void ensureFullscreen() {
        // Hide the system bars and keep the UI in sticky immersive full screen mode
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // Sticky immersive mode. System bars reappear briefly on a swipe and then hide again.
        final int    flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        this.getWindow().getDecorView().setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Add a listener around the decor view
        View decorView = this.getWindow().getDecorView();
            // When the FULLSCREEN flag has been cleared, the system bars are visible again, so hide them
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                // When the bars come back, the FULLSCREEN bit is cleared. The same flags are then
                // reapplied to hide them.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility( flags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            });
    }

    /**
     * The drawers are mutually exclusive: showing one hides the other, and hiding one leaves the
     * other as it is. Both containers must have been found in onCreate.
     */
    public void showMenu(boolean show) {
        _menuContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            _notificationContainer.setVisibility(View.GONE);
        }
    }

    public void showNotification(boolean show) {
        _notificationContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            _menuContainer.setVisibility(View.GONE);
        }
    }

    public boolean showingMenu() {
        return _menuContainer.getVisibility() == View.VISIBLE;
    }

    public boolean showingNotification() {
        return _notificationContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * A home base with entries on the stack gives NoActionTitles, home alone gives Home, and
     * anything else gives Secondary.
     */
    public void updateStatusbarMode() {
        FragmentManager fragmentManager = this.getFragmentManager();
        int backStackCount = fragmentManager.getBackStackEntryCount();

        // Determine whether the home fragment is the base fragment
        boolean isHome = false;
        if (_homeFragment != null) {
            // Classes are compared rather than instances, so a new HomeFragment pushed later still
            // counts as home.
            if (this.baseFragment != null && this.baseFragment.getClass() == _homeFragment.getClass()) {
                isHome = true;
            }
        }

        if (isHome && backStackCount != 0) {
            statusbarView.setMode(StatusbarView.StatusbarMode.NoActionTitles);
        } else if (isHome) {
            statusbarView.setMode(StatusbarView.StatusbarMode.Home);
        } else {
            statusbarView.setMode(StatusbarView.StatusbarMode.Secondary);
        }

        // A GarmevelFragment decides its own back button. Otherwise the button shows whenever the
        // back stack is non-empty.
        if (this.baseFragment != null && this.baseFragment instanceof GarmevelFragment) {
            GarmevelFragment garmevelFragment = (GarmevelFragment) this.baseFragment;
            statusbarView.showBackButton(garmevelFragment.shouldShowBackButton());
        } else {
            statusbarView.showBackButton(backStackCount > 0);
        }
    }

    /**
     * Setting 2 always lets the display sleep. Setting 1, the default when unset, keeps it on
     * while any charger port charges. Any other value keeps it on. This runs only from onCreate,
     * onStart or explicit calls, so a change in charging state takes effect on the next call.
     */
    public void applyDisplayTimeoutSetting() {
        // Update the device lock based upon the sharedSettings
        int keepScreenOnSetting = mainViewModel.sharedSettings.getInt("kKey_Preferences_PreventDisplayTimeout", 1);
        switch (keepScreenOnSetting) {
            case 2:
                // The display sleeps under all circumstances.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;

            case 1:
                // The display times out when it is not charging.
                boolean anyPortIsCharging = false;
                if (mainViewModel.link != null) {
                    Charger[] chargers = mainViewModel.link.getChargers();
                    for (int chargerIdx = 0; chargerIdx < chargers.length; chargerIdx++) {
                        Charger charger = chargers[chargerIdx];
                        if (charger.anyPortCharging()) {
                            anyPortIsCharging = true;
                            break;
                        }
                    }
                }

                if (anyPortIsCharging) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;

            default:
                // The display is always on under all circumstances
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
        }
    }

    /**
     * A sound that is still playing wins: new requests are dropped, not queued. A finished player
     * is released before the next is created.
     */
    private void playSoundResource(int resourceIdentifier) {

        if (_mediaPlayer != null) {
            if (_mediaPlayer.isPlaying()) {
                return;
            }

            _mediaPlayer.reset();
            _mediaPlayer.release();
        }

        _mediaPlayer = MediaPlayer.create(this, resourceIdentifier);
        _mediaPlayer.start();
    }

    public void playStartCharge1SoundEffect() {
        playSoundResource(R.raw.speaker_1);
    }

    public void playStartCharge2SoundEffect() {
        playSoundResource(R.raw.speaker_2);
    }

    public void playManualCharge1SoundEffect() {
        playSoundResource(R.raw.speaker_3);
    }

    public void playManualCharge2SoundEffect() {
        playSoundResource(R.raw.speaker_4);
    }

    public void playEndCharge1SoundEffectX3() {
        playSoundResource(R.raw.speaker_5);
    }

    public void playEndCharge2SoundEffectX3() {
        playSoundResource(R.raw.speaker_6);
    }

    public void playCancelOrErrorSoundEffect() {
        playSoundResource(R.raw.speaker_7);
    }

    public void playEndCharge1SoundEffectX1() {
        playSoundResource(R.raw.end_single_ch1);
    }

    public void playEndCharge2SoundEffectX1() {
        playSoundResource(R.raw.end_single_ch2);
    }

    /**
     * The player is kept after stopping. The next playSoundResource resets and releases it.
     */
    public void stopSoundEffect() {
        if (_mediaPlayer != null) {
            if (_mediaPlayer.isPlaying()) {
                _mediaPlayer.stop();
            }
        }
    }

    @Override
    public boolean menuButtonTouched() {
        // Returns the new visibility so the status bar can reflect it.
        showMenu(!showingMenu());
        return showingMenu();
    }

    @Override
    public boolean notificationButtonTouched() {
        showNotification(!showingNotification());
        return showingNotification();
    }

    @Override
    public void backButtonTouched() {
        // Forward the back button event to a Garmevel fragment
        if (this.baseFragment != null && this.baseFragment instanceof GarmevelFragment) {
            GarmevelFragment garmevelFragment = (GarmevelFragment) this.baseFragment;
            garmevelFragment.backButtonTouched();
            statusbarView.showBackButton(garmevelFragment.shouldShowBackButton());
        }

        updateStatusbarMode();
    }
}
