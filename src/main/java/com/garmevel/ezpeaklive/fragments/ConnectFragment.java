/*
 * Runs the connections screen: a left panel that animates between a wide search view and a narrow
 * add-charger button, and a right table of four charger rows. onActivityCreated looks up the
 * views, applies MainActivity.typeface and wires the click handlers, and the first global layout
 * sets the panel widths and picks the starting panel state. onStart subscribes to named
 * notifications and onStop unsubscribes; handleNotification posts the resulting work to the UI
 * thread. updateTable stores the stored-charger snapshot in _coreChargers, fills each row from it
 * and from the live Charger objects in _link, then calls updateUI for the search panel. The
 * animations and the row handlers read that same snapshot, and the click handlers synchronize on
 * the fragment instance so their bodies do not interleave.
 */
package com.garmevel.ezpeaklive.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.ezpeaklive.Charger;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.NotificationObserver;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.transport.Transport;
import com.garmevel.ezpeaklive.traxxasdb.CoreCharger;
import com.garmevel.ezpeaklive.traxxasdb.CoreChargerModel;
import com.garmevel.ezpeaklive.traxxasdb.ManagedObjectContext;
import com.garmevel.ezpeaklive.util.StringUtil;
import com.garmevel.peaklink.PeakMessage;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

public class ConnectFragment extends GarmevelFragment implements NotificationObserver {
    /**
     * The panel whose layout width is animated between _showWidth and _hideWidth. It is made GONE
     * whenever four or more chargers are stored.
     */
    public RelativeLayout _leftContainer;
    private ProgressBar _searchActivityIndicator;
    private Button _searchButton;
    private TextView _rightStatusTextView;
    private LinearLayout _searchContainer;
    private TextView _searchTextView;
    private LinearLayout _headerContainer;
    private LinearLayout _entry1Container;
    private LinearLayout _entry2Container;
    private LinearLayout _entry3Container;
    private LinearLayout _entry4Container;
    private LinearLayout[] _entries;
    private TextView _footerTextView;
    private LinearLayout _addChargerContainer;
    private AutofitTextView _addChargerTextView;
    /**
     * Expanded panel width in pixels (200 dp). It stays 0 until the first global layout, and that
     * 0 is also what lets the layout listener do its one-time setup.
     */
    private int _showWidth;
    /**
     * Collapsed panel width, a third of _showWidth by integer division. At density 2.0 the
     * expanded width is 400 px, so this is 133 px.
     */
    private int _hideWidth;
    /**
     * Snapshot of CoreCharger.allActiveInstances() taken by the last updateTable. Row i of the
     * table shows element i, and the row tags set in onActivityCreated index into it.
     */
    private CoreCharger[] _coreChargers;
    /**
     * The most recent dialog built by tableEntryLongPressed or pairingFailed. The negative button
     * clears it.
     */
    private AlertDialog _alertDialog;
    public RelativeLayout _rightContainer;
    /**
     * Number of pairing timeouts since a connected charger last reported availability.
     * pairingFailed shows its dialog once this reaches 2.
     */
    private int _pairFailCount = 0;

    /**
     * Only fills the inherited title fields. No view exists yet at this point.
     */
    public ConnectFragment() {
        _trackingTitle = "connections";
        _title = "CONNECTIONS";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_connect, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here, after onCreateView has returned the layout. Every lookup is
        // null-checked, so a layout without one of these views only skips that part of the wiring.
        View view = this.getView();
        if (view != null) {
            _leftContainer = view.findViewById(R.id.fragment_connect_left_container);
            if (_leftContainer != null) {
                _leftContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    // The listener is never removed, so it runs on every layout pass. This flag,
                    // together with the _showWidth check, limits the setup to the first pass that
                    // has real sizes.
                    boolean runOnce = false;
                    int getPx(int dp) {
                        // Converts dp to pixels and rounds to the nearest pixel: adding 0.5 before
                        // the int cast truncates upward at the halfway point. At density 2.625,
                        // 200 dp gives 525.0 + 0.5 = 525.5, which becomes 525.
                        return (int)(dp * MainActivity.i.getResources().getDisplayMetrics().density + 0.5f);
                    }
                    @Override
                    public void onGlobalLayout() {
                        if (!runOnce && _showWidth == 0) {
                            _showWidth = getPx(200);
                            _hideWidth = _showWidth / 3;
                            // Starting state: with no stored chargers the search view is expanded;
                            // otherwise the panel starts collapsed to the add-charger button.
                            if (CoreCharger.allActiveInstances().length == 0) {
                                showSearchInterface();
                            } else {
                                hideSearchInterface();
                            }
                            runOnce = true;
                        }
                    }
                });

                _searchContainer = view.findViewById(R.id.fragment_connect_search_container);
                if (_searchContainer != null) {
                    _searchTextView = view.findViewById(R.id.fragment_connect_status_textview);
                    if (_searchTextView != null) {
                        _searchTextView.setTypeface(MainActivity.typeface);
                    }

                    _searchActivityIndicator = view.findViewById(R.id.fragment_connect_status_activity_progressbar);

                    _searchButton = view.findViewById(R.id.fragment_connect_search_button);
                    if (_searchButton != null) {
                        _searchButton.setTypeface(MainActivity.typeface);
                        _searchButton.setOnClickListener(view1 -> {
                            // Locks the same monitor as the other row and panel handlers, so a tap
                            // does not run while another handler's body is in progress.
                            synchronized (ConnectFragment.this) {
                                // The table has four rows, so a search only starts while fewer
                                // than four chargers are stored.
                                if (CoreCharger.allActiveInstances().length < 4) {
                                    // canAttemptPairing is cleared by every branch that sends the
                                    // user to a prompt or a settings screen. needToEnableBle stays
                                    // true when no BluetoothManager is returned.
                                    boolean canAttemptPairing = true;
                                    boolean needToEnableBle = true;
                                    BluetoothManager bluetoothManager =
                                            (BluetoothManager) _activity.getSystemService(Context.BLUETOOTH_SERVICE);
                                    if (bluetoothManager != null) {
                                        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                                        // With no adapter the tap is only logged, and nothing else
                                        // happens.
                                        if (bluetoothAdapter == null) {
                                            MainViewModel.i.log(Log.ERROR, TAG, "Something is strange! ..Our first check told us that ble is supported, but now we find out that is really doesn't exist on the running device");
                                            return;
                                        }
                                        // Bluetooth counts as needing to be enabled if the adapter
                                        // reports it is not enabled, or if its state is STATE_OFF.
                                        needToEnableBle = !bluetoothAdapter.isEnabled();
                                        if (!needToEnableBle) {
                                            needToEnableBle = bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF;
                                        }
                                    }
                                    // android S and greater require new permissions
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        // The view model decides which of the two runtime
                                        // permissions are still missing. Pairing is only
                                        // considered when neither is missing.
                                        boolean mustRequestBluetoothConnect = MainViewModel.i.needsBluetoothConnectPermission();
                                        boolean mustRequestBluetoothScan = MainViewModel.i.needsBluetoothScanPermission();
                                        if (!mustRequestBluetoothConnect && !mustRequestBluetoothScan) {
                                            // check to turn bluetooth on
                                            if(needToEnableBle) {
                                                canAttemptPairing = false;
                                                try {
                                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                    // The enable request goes through the activity's
                                                    // result launcher. A failure to launch is printed
                                                    // and recorded in Crashlytics, and pairing is
                                                    // skipped on this tap either way.
                                                    _activity.enableBluetoothActivityResultLauncher.launch(enableBtIntent);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }
                                        } else {
                                            canAttemptPairing = false;
                                            // When the system would show no rationale for either
                                            // permission, both are requested in one system dialog.
                                            // Otherwise a toast is shown and the app's details
                                            // settings are opened, so the user can grant them
                                            // there.
                                            boolean showBtConnectRationale = ActivityCompat.shouldShowRequestPermissionRationale(_activity, Manifest.permission.BLUETOOTH_CONNECT);
                                            boolean showBtScanRationale = ActivityCompat.shouldShowRequestPermissionRationale(_activity, Manifest.permission.BLUETOOTH_SCAN);
                                            if (!showBtConnectRationale && !showBtScanRationale) {
                                                // Request permissions
                                                ActivityCompat.requestPermissions(_activity,
                                                        new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                                                        MainActivity.REQUEST_BLUETOOTH);
                                            } else {
                                                Toast.makeText(_activity, "Bluetooth permissions are required to connect to the transmitter. Please allow Bluetooth permissions for Garmevel Link in device settings.", Toast.LENGTH_LONG).show();
                                                _activity.launchAppDetails(2500);
                                            }
                                        }
                                    } else { // android R and previous
                                        // Before Android S, scanning depends on location. The
                                        // network location provider must be on and fine location
                                        // must be granted before pairing is tried.
                                        Context context = _activity;
                                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                            // If the provider is on but the permission is missing,
                                            // the permission is requested and this tap does not
                                            // pair.
                                            if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                // Request the permission
                                                ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainActivity.REQUEST_LOCATION);
                                                canAttemptPairing = false;
                                            }
                                        } else {
                                            // Reached when the LocationManager is null or the
                                            // network provider is off. The dialog offers to open
                                            // the system location settings; Cancel does nothing.
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                            alertDialogBuilder.setTitle(R.string.Android_LocationService_Title);
                                            alertDialogBuilder.setMessage(R.string.Android_LocationService_Message);
                                            alertDialogBuilder.setPositiveButton(R.string.Alert_Button_Proceed, (dialog, which) -> {
                                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                context.startActivity(intent);
                                            });
                                            alertDialogBuilder.setNegativeButton(R.string.Alert_Button_Cancel, (dialog, which) -> {
                                            });
                                            alertDialogBuilder.show();
                                            canAttemptPairing = false;
                                        }
                                    }

                                    // Pairing starts only if a transport exists, it reports Ready,
                                    // and no branch above handed off to a prompt or settings.
                                    // Otherwise the user has to tap again after resolving the
                                    // prompt.
                                    if (_link.transport != null && _link.transport.bluetoothState() == Transport.BluetoothState.Ready) {
                                        if(canAttemptPairing){
                                            _link.transport.pair(false);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }

                _addChargerContainer = view.findViewById(R.id.fragment_connect_add_charger_container);
                if (_addChargerContainer != null) {
                    // Starts hidden; hideSearchInterface shows it when its collapse animation
                    // ends.
                    _addChargerContainer.setVisibility(View.GONE);
                    // Tapping the collapsed add-charger button expands the search view.
                    _addChargerContainer.setOnClickListener(view1 -> {
                        synchronized (ConnectFragment.this) {
                            showSearchInterface();
                        }
                    });

                    _addChargerTextView = view.findViewById(R.id.fragment_connect_add_charger_textview);
                    if (_addChargerTextView != null) {
                        _addChargerTextView.setTypeface(MainActivity.typeface);
                    }
                }
            }

            _rightContainer = view.findViewById(R.id.fragment_connect_right_container);
            if (_rightContainer != null) {
                // A tap anywhere on the table side collapses the search panel.
                _rightContainer.setOnClickListener(container -> {
                    synchronized (ConnectFragment.this) {
                        hideSearchInterface();
                    }
                });
                _rightStatusTextView = view.findViewById(R.id.fragment_connect_right_status_textview);
                if (_rightStatusTextView != null) {
                    _rightStatusTextView.setTypeface(MainActivity.typeface);
                }

                _footerTextView = view.findViewById(R.id.fragment_connect_footer_textview);
                if (_footerTextView != null) {
                    _footerTextView.setTypeface(MainActivity.typeface);
                }

                _headerContainer = view.findViewById(R.id.fragment_connect_header_container);
                if (_headerContainer != null) {
                    // Only direct TextView children of the header get the typeface; text views
                    // nested deeper keep their own font.
                    for (int i = 0; i < _headerContainer.getChildCount(); i++) {
                        View childView = _headerContainer.getChildAt(i);
                        if (childView instanceof TextView) {
                            TextView textView = (TextView) childView;
                            textView.setTypeface(MainActivity.typeface);
                        }
                    }
                }

                _entry1Container = view.findViewById(R.id.fragment_connect_entry_1_container);
                _entry2Container = view.findViewById(R.id.fragment_connect_entry_2_container);
                _entry3Container = view.findViewById(R.id.fragment_connect_entry_3_container);
                _entry4Container = view.findViewById(R.id.fragment_connect_entry_4_container);
                // The array order fixes which row shows which snapshot index.
                _entries = new LinearLayout[]{_entry1Container, _entry2Container, _entry3Container, _entry4Container};
                // entryIndex only advances for rows that exist, so the tags are consecutive.
                // updateTable counts rows the same way, so a row's tag matches the index it was
                // filled from.
                int entryIndex = 0;
                for (LinearLayout entryContainer : _entries) {
                    if (entryContainer != null) {
                        entryContainer.setTag(entryIndex);
                        // Returning true consumes the long press, so the click listener does not
                        // also fire. A row without an Integer tag returns false and is not
                        // handled.
                        entryContainer.setOnLongClickListener(row -> {
                            Object object = row.getTag();
                            if (object instanceof Integer) {
                                synchronized (ConnectFragment.this) {
                                    tableEntryLongPressed((Integer)object);
                                    return true;
                                }
                            }
                            return false;
                        });
                        entryContainer.setOnClickListener(row -> {
                            Object object = row.getTag();
                            if (object instanceof Integer) {
                                synchronized (ConnectFragment.this) {
                                    tableEntryTouched((Integer)object);
                                }
                            }
                        });

                        ImageView imageView = (ImageView) entryContainer.findViewWithTag("1000");
                        // The row name view and the status, time and battery views in both halves
                        // get the shared typeface.
                        TextView textView = (TextView) entryContainer.findViewWithTag("1001");
                        if (textView != null) {
                            textView.setTypeface(MainActivity.typeface);
                        }

                        // Both halves use the same child tags, so each lookup is scoped to its own
                        // half to find the right view.
                        LinearLayout topEntry = entryContainer.findViewWithTag("1000top");
                        if (topEntry != null) {
                            TextView topStatusView = (TextView) topEntry.findViewWithTag("1002");
                            TextView topTimeView = (TextView) topEntry.findViewWithTag("1003");
                            TextView topBatteryView = (TextView) topEntry.findViewWithTag("1004");
                            if (topStatusView != null) {
                                topStatusView.setTypeface(MainActivity.typeface);
                            }
                            if (topTimeView != null) {
                                topTimeView.setTypeface(MainActivity.typeface);
                            }
                            if (topBatteryView != null) {
                                topBatteryView.setTypeface(MainActivity.typeface);
                            }
                        }

                        LinearLayout bottomEntry = entryContainer.findViewWithTag("1000bottom");
                        if (bottomEntry != null) {
                            TextView bottomStatusView = (TextView) bottomEntry.findViewWithTag("1002");
                            TextView bottomTimeView = (TextView) bottomEntry.findViewWithTag("1003");
                            TextView bottomBatteryView = (TextView) bottomEntry.findViewWithTag("1004");
                            if (bottomStatusView != null) {
                                bottomStatusView.setTypeface(MainActivity.typeface);
                            }
                            if (bottomTimeView != null) {
                                bottomTimeView.setTypeface(MainActivity.typeface);
                            }
                            if (bottomBatteryView != null) {
                                bottomBatteryView.setTypeface(MainActivity.typeface);
                            }
                        }

                        ++entryIndex;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observers are removed in onStop, so the table is rebuilt on every resume to pick up
        // changes missed while stopped.
        updateTable();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observers live only from onStart to onStop. handleNotification switches on exactly
        // these names, so a new subscription also needs a case there.
        if (_mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.addObserver(this, "NotifyBluetoothStateChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NofifyPairingTimedout");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerNameChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerAvailabilityChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerUIStatusChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerPortUIStatusChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerPortStateChanged");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_mainViewModel.notificationCenter != null) {
            // One call drops this observer for every name it subscribed to.
            _mainViewModel.notificationCenter.removeObserver(this);
        }
    }

    /**
     * Does nothing when no transport exists. Otherwise it maps the Bluetooth state to the search
     * text, its alignment and the spinner, and shows the search button only in the Ready state.
     */
    private void updateUI() {
        if (_link.transport != null) {
            Transport.BluetoothState state = _link.transport.bluetoothState();
            _searchButton.setVisibility(state == Transport.BluetoothState.Ready ? View.VISIBLE : View.GONE);
            switch (state) {
                case Off:
                case NoBluetooth: {
                    _searchTextView.setText(R.string.Connections_BluetoothState_Off);
                    _searchTextView.setVisibility(View.VISIBLE);
                    _searchTextView.setGravity(Gravity.CENTER);
                    _searchActivityIndicator.setVisibility(View.GONE);
                    break;
                }
                case Ready: {
                    // Ready is the only state whose text goes through StringUtil.loc; the other
                    // states pass the resource id straight to setText.
                    _searchTextView.setText(StringUtil.loc(R.string.Connections_BluetoothState_Ready));
                    _searchTextView.setVisibility(View.VISIBLE);
                    _searchTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    _searchActivityIndicator.setVisibility(View.GONE);
                    break;
                }
                case Pairing: {
                    _searchTextView.setText(R.string.Connections_BluetoothState_Pairing);
                    _searchTextView.setVisibility(View.VISIBLE);
                    _searchTextView.setGravity(Gravity.CENTER);
                    _searchActivityIndicator.setVisibility(View.VISIBLE);
                    break;
                }
                case Handshaking: {
                    _searchTextView.setText(R.string.Connections_BluetoothState_Handshaking);
                    _searchTextView.setGravity(Gravity.CENTER);
                    _searchTextView.setVisibility(View.VISIBLE);
                    break;
                }
                default: {
                    _searchTextView.setText("");
                    _searchTextView.setVisibility(View.GONE);
                    _searchActivityIndicator.setVisibility(View.GONE);
                    break;
                }
            }
        }
    }

    private void showSearchInterface() {
        // Already expanded; don't start another animation
        if (_leftContainer.getLayoutParams().width > _hideWidth) return;
        // Four stored chargers fill the table, so the panel is GONE then even while its width
        // animates.
        _leftContainer.setVisibility(_coreChargers.length >= 4 ? View.GONE : View.VISIBLE);
        // Animates from the width currently on screen to the expanded width. Each frame writes the
        // value back into the layout params, which forces a new layout pass.
        ValueAnimator anim = ValueAnimator.ofInt(_leftContainer.getMeasuredWidth(), _showWidth);
        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = _leftContainer.getLayoutParams();
            layoutParams.width = val;
            _leftContainer.setLayoutParams(layoutParams);
        });
        // The search content is hidden during the resize and shown only once the panel has reached
        // full width. The table side is then invalidated so it redraws at its new size.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                _searchContainer.setVisibility(View.VISIBLE);
                _rightContainer.invalidate();
            }
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                _searchContainer.setVisibility(View.GONE);
                _addChargerContainer.setVisibility(View.GONE);
            }
        });
        // Both show and hide use the same 200 ms duration.
        anim.setDuration(200);
        anim.start();
    }

    private void hideSearchInterface() {
        // Already collapsed, for example at width 133 with _hideWidth 133, means no animation is
        // started. This also prevents a second collapse from starting on repeated taps.
        if (_leftContainer.getLayoutParams().width <= _hideWidth) return;
        _leftContainer.setVisibility(_coreChargers.length >= 4 ? View.GONE : View.VISIBLE);
        ValueAnimator anim = ValueAnimator.ofInt(_leftContainer.getMeasuredWidth(), _hideWidth);
        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = _leftContainer.getLayoutParams();
            layoutParams.width = val;
            _leftContainer.setLayoutParams(layoutParams);
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // After collapsing, only the add-charger button is shown; the search content stays
                // GONE until the next expansion.
                _addChargerContainer.setVisibility(View.VISIBLE);
                _rightContainer.invalidate();
            }
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                _searchContainer.setVisibility(View.GONE);
                _addChargerContainer.setVisibility(View.GONE);
            }
        });
        anim.setDuration(200);
        anim.start();
    }

    private void updateTable() {
        // The snapshot is refreshed first, because the row handlers and the panel animations all
        // read _coreChargers.
        _coreChargers = CoreCharger.allActiveInstances();
        // With no stored chargers, the right side shows its status text in place of the header.
        _leftContainer.setVisibility(_coreChargers.length >= 4 ? View.GONE : View.VISIBLE);
        _rightStatusTextView.setVisibility(_coreChargers.length > 0 ? View.GONE : View.VISIBLE);
        _headerContainer.setVisibility(_coreChargers.length > 0 ? View.VISIBLE : View.GONE);

        int entryIndex = 0;
        for (LinearLayout entry : _entries) {
            if (entry != null) {
                CoreCharger coreCharger = null;

                ImageView imageView = (ImageView) entry.findViewWithTag("1000");
                TextView textView = (TextView) entry.findViewWithTag("1001");
                LinearLayout topEntry = entry.findViewWithTag("1000top");
                LinearLayout bottomEntry = entry.findViewWithTag("1000bottom");

                TextView topStatusView = null;
                TextView topTimeView = null;
                TextView topBatteryView = null;

                if (topEntry != null) {
                    topStatusView = (TextView) topEntry.findViewWithTag("1002");
                    topTimeView = (TextView) topEntry.findViewWithTag("1003");
                    topBatteryView = (TextView) topEntry.findViewWithTag("1004");
                }

                TextView bottomStatusView = null;
                TextView bottomTimeView = null;
                TextView bottomBatteryView = null;

                if (bottomEntry != null) {
                    bottomStatusView = (TextView) bottomEntry.findViewWithTag("1002");
                    bottomTimeView = (TextView) bottomEntry.findViewWithTag("1003");
                    bottomBatteryView = (TextView) bottomEntry.findViewWithTag("1004");
                }

                // A row past the end of the snapshot keeps a null coreCharger and is blanked
                // below. Otherwise the live charger is found by broadcast id, or failing that by
                // the identity of its coreCharger in _link's list.
                Charger charger = null;
                if (entryIndex < _coreChargers.length) {
                    coreCharger = _coreChargers[entryIndex];
                    charger = _link.existingChargerForConnectionId(coreCharger.get_broadcastId());
                    if (charger == null) {
                        for (Charger c : _link.getChargers()) {
                            if (c.coreCharger == coreCharger) {
                                charger = c;
                                break;
                            }
                        }
                    }
                }

                // bleConnected stays false whenever no live Charger was found, and that selects
                // the plain row background further down.
                boolean bleConnected = false;
                if (charger != null) {
                    if (bottomEntry != null) {
                        // The bottom half is visible only for a dual-port charger that reports
                        // ready. Rows without a live charger leave that visibility as it was.
                        bottomEntry.setVisibility(charger.isDualPort() && charger.ready() ? View.VISIBLE : View.GONE);
                    }

                    bleConnected = charger.bleConnected();
                    if (coreCharger != null) {
                        // The thumbnail depends on whether the model value equals the dual-charger
                        // constant and on the current connection state. A null model leaves
                        // whatever image the row had before.
                        CoreChargerModel model = coreCharger.get_model();
                        if (model != null)
                            if (model.get_modelValue() == PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER.getVal()) {
                                imageView.setImageResource(charger.bleConnected() ? R.drawable.ui_charger_2973_2973_ezp_live_dual_thumb_connected : R.drawable.ui_charger_2973_2973_ezp_live_dual_thumb_not_connected);
                            } else
                                imageView.setImageResource(charger.bleConnected() ? R.drawable.ui_toolbar_ezp_live_charger_thumb_connected : R.drawable.ui_toolbar_ezp_live_charger_thumb_not_connected);
                    }
                    imageView.setVisibility(View.VISIBLE);

                    // In tester mode the name carries the charger's hash string in parentheses,
                    // for example "Name (hash)".
                    if (_mainViewModel.testerMode() && charger.coreCharger != null) {
                        textView.setText(String.format("%s (%s)", charger.name(), coreCharger.hashString()));
                    } else {
                        textView.setText(charger.name());
                    }

                    // A missing port counts as unavailable and not connected, and its status
                    // becomes the empty string, so the text calls below never get null.
                    boolean port0Avail = charger.port0 != null;
                    boolean port1Avail = charger.port1 != null;

                    boolean port0Connected = port0Avail && charger.port0.batteryConnected();
                    boolean port1Connected = port1Avail && charger.port1.batteryConnected();

                    String topStatus = port0Avail ? charger.port0.portStatus() : null;
                    String bottomStatus = port1Avail ? charger.port1.portStatus() : null;

                    if (topStatus == null) {
                        topStatus = "";
                    }

                    if (bottomStatus == null) {
                        bottomStatus = "";
                    }

                    // Split means a dual-port charger with a second port object. Only then does a
                    // port with no battery get the "none" text instead of staying blank.
                    boolean isSplit = charger.isDualPort() && port1Avail;

                    String topTime = "";
                    String topBattery = "";
                    String bottomTime = "";
                    String bottomBattery = "";

                    // A time is shown only in the four charging stages. The remaining value is
                    // divided by 60 and rounded half up, and shown only if at least 1: 150 gives
                    // 2.5, which rounds to 3 and shows "3 MIN", while 20 gives 0.33, which rounds
                    // to 0 and shows nothing.
                    if (port0Connected) {
                        switch (charger.port0.uiStatus) {
                            case Charging1of4:
                            case Charging2of4:
                            case Charging3of4:
                            case Charging4of4: {
                                double time = Math.round(charger.port0.chargingTimeRemaining / 60.0);
                                if (time >= 1.0) {
                                    topTime = String.format(Locale.getDefault(), "%1.0f MIN", time);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        // For an iD battery the model number is rebuilt from the low byte of each
                        // short and stops at the first zero. For example, values 0x141, 0x42, 0,
                        // 0x43 give the bytes 0x41 0x42, decoded as UTF-8, and the value after the
                        // zero is ignored.
                        if (charger.port0.isId()) {
                            byte[] modelNumBytes = new byte[charger.port0.batteryConfig.get_model_num().length];
                            int count = 0;

                            for (short value : charger.port0.batteryConfig.get_model_num()) {
                                if (value == 0) {
                                    break;
                                } else {
                                    modelNumBytes[count++] = (byte) (value & 255);
                                }
                            }

                            String idString = new String(modelNumBytes, 0, count, StandardCharsets.UTF_8);
                            if (charger.port0.isLiPoDetected()) {
                                topBattery = String.format(Locale.getDefault(), "iD LiPo #%s", idString);
                            } else {
                                topBattery = String.format(Locale.getDefault(), "iD NiMH #%s", idString);
                            }
                        } else {
                            // Without an iD, LiPo detection comes first. Then any chemistry other
                            // than INVALID counts as the legacy NiMH text, and the remaining
                            // cases, including a null config, get the trimmed unknown-battery
                            // text.
                            if (charger.port0.isLiPoDetected()) {
                                topBattery = StringUtil.loc(R.string.ConnectView_Battery_LegacyLiPo);
                            } else if (charger.port0.batteryConfig != null && charger.port0.batteryConfig.get_chemistry() != PeakMessage.CHEMISTRY.INVALID) {
                                topBattery = StringUtil.loc(R.string.ConnectView_Battery_LegacyNiMH);
                            } else {
                                topBattery = StringUtil.loc(R.string.ChargerView_InfoString_UnknownBatteryConnected).trim();
                            }
                        }
                    } else {
                        // On a single-port charger this leaves topBattery empty; the check further
                        // down then replaces the empty text with "none" anyway.
                        if (isSplit) {
                            topBattery = StringUtil.loc(R.string.ConnectView_Battery_None);
                        }
                    }

                    if (port1Connected) {
                        switch (charger.port1.uiStatus) {
                            case Charging1of4:
                            case Charging2of4:
                            case Charging3of4:
                            case Charging4of4: {
                                double time = Math.round(charger.port1.chargingTimeRemaining / 60.0);
                                if (time >= 1.0) {
                                    bottomTime = String.format(Locale.getDefault(), "%1.0f MIN", time);
                                }

                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        if (charger.port1.isId()) {
                            byte[] modelNumBytes = new byte[charger.port1.batteryConfig.get_model_num().length];
                            int count = 0;
                            for (short value : charger.port1.batteryConfig.get_model_num()) {
                                if (value == 0) {
                                    break;
                                } else {
                                    modelNumBytes[count++] = (byte) (value & 255);
                                }
                            }

                            String idString = new String(modelNumBytes, 0, count, StandardCharsets.UTF_8);
                            if (charger.port1.isLiPoDetected()) {
                                bottomBattery = String.format(Locale.getDefault(), "iD LiPo #%s", idString);
                            } else {
                                bottomBattery = String.format(Locale.getDefault(), "iD NiMH #%s", idString);
                            }
                        } else {
                            if (charger.port1.isLiPoDetected()) {
                                bottomBattery = StringUtil.loc(R.string.ConnectView_Battery_LegacyLiPo);
                            } else if (charger.port1.batteryConfig != null && charger.port1.batteryConfig.get_chemistry() != PeakMessage.CHEMISTRY.INVALID) {
                                bottomBattery = StringUtil.loc(R.string.ConnectView_Battery_LegacyNiMH);
                            } else {
                                bottomBattery = StringUtil.loc(R.string.ChargerView_InfoString_UnknownBatteryConnected).trim();
                            }
                        }
                    } else {
                        if (isSplit) {
                            bottomBattery = StringUtil.loc(R.string.ConnectView_Battery_None);
                        }
                    }

                    // The top half always ends up with battery text, while the bottom half can
                    // stay blank on a non-split charger.
                    if (topBattery.length() == 0) {
                        topBattery = StringUtil.loc(R.string.ConnectView_Battery_None);
                    }

                    // Newlines in any of the strings are replaced with spaces so each field stays
                    // on one line.
                    if (topBatteryView != null) {
                        topBatteryView.setText(topBattery.replace('\n', ' '));
                    }

                    if (topTimeView != null) {
                        topTimeView.setText(topTime.replace('\n', ' '));
                    }

                    if (topStatusView != null) {
                        topStatusView.setText(topStatus.replace('\n', ' '));
                    }

                    if (bottomBatteryView != null) {
                        bottomBatteryView.setText(bottomBattery.replace('\n', ' '));
                    }

                    if (bottomTimeView != null) {
                        bottomTimeView.setText(bottomTime.replace('\n', ' '));
                    }

                    if (bottomStatusView != null) {
                        bottomStatusView.setText(bottomStatus.replace('\n', ' '));
                    }
                } else {
                    // A stored charger with no live Charger object: it gets the not-connected
                    // thumbnail, its stored name, "Disconnected" in both halves, and blank times
                    // and batteries.
                    if (coreCharger != null) {
                        CoreChargerModel model = coreCharger.get_model();
                        if (model != null)
                            if (model.get_modelValue() == PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER.getVal()) {
                                imageView.setImageResource(R.drawable.ui_charger_2973_2973_ezp_live_dual_thumb_not_connected);
                            } else
                                imageView.setImageResource(R.drawable.ui_toolbar_ezp_live_charger_thumb_not_connected);
                        imageView.setVisibility(View.VISIBLE);

                        textView.setText(_mainViewModel.testerMode() ? String.format("%s (%s)", coreCharger.get_name(), coreCharger.hashString()) : coreCharger.get_name());

                        if (topStatusView != null) {
                            topStatusView.setText(R.string.ConnectView_Status_Disconnected);
                        }

                        if (topTimeView != null) {
                            topTimeView.setText("");
                        }

                        if (topBatteryView != null) {
                            topBatteryView.setText("");
                        }

                        if (bottomStatusView != null) {
                            bottomStatusView.setText(R.string.ConnectView_Status_Disconnected);
                        }

                        if (bottomTimeView != null) {
                            bottomTimeView.setText("");
                        }

                        if (bottomBatteryView != null) {
                            bottomBatteryView.setText("");
                        }
                    } else {
                        // There is no stored charger for this row, so every field is cleared. This
                        // also removes leftovers after a charger has been forgotten.
                        imageView.setVisibility(View.GONE);
                        textView.setText("");

                        if (topStatusView != null) {
                            topStatusView.setText("");
                        }

                        if (topTimeView != null) {
                            topTimeView.setText("");
                        }

                        if (topBatteryView != null) {
                            topBatteryView.setText("");
                        }

                        if (bottomStatusView != null) {
                            bottomStatusView.setText("");
                        }

                        if (bottomTimeView != null) {
                            bottomTimeView.setText("");
                        }

                        if (bottomBatteryView != null) {
                            bottomBatteryView.setText("");
                        }
                    }
                }

                // The background is picked by row position: the blue variant when connected, its
                // split form for a dual-port charger, and the plain numbered one otherwise.
                int resourceId = 0;
                switch (entryIndex) {
                    case 0: {
                        if (bleConnected) {
                            // charger is non-null here, because bleConnected can only be true
                            // after a live charger was found.
                            if (charger.isDualPort()) {
                                resourceId = R.drawable.ui_connect_charger_list_bg_blue_1_split;
                            } else {
                                resourceId = R.drawable.ui_connect_charger_list_bg_blue_1;
                            }
                        } else {
                            resourceId = R.drawable.ui_connect_charger_list_bg_1;
                        }
                        break;
                    }
                    case 1: {

                        if (bleConnected) {
                            if (charger.isDualPort()){
                                resourceId = R.drawable.ui_connect_charger_list_bg_blue_2_split;
                            } else {
                                resourceId = R.drawable.ui_connect_charger_list_bg_blue_2;
                            }
                        } else {
                            resourceId = R.drawable.ui_connect_charger_list_bg_2;
                        }
                        break;
                    }
                    case 2: {
                        if (bleConnected) {
                            if (charger.isDualPort()){
                                resourceId = R.drawable.ui_connect_charger_list_bg_blue_3_split;
                            } else {
                                resourceId = R.drawable.ui_connect_charger_list_bg_blue_3;
                            }
                        } else {
                            resourceId = R.drawable.ui_connect_charger_list_bg_3;
                        }
                        break;
                    }
                    case 3: {
                        if (bleConnected) {
                            if (charger.isDualPort()){
                                resourceId = R.drawable.ui_connect_charger_list_bg_blue_4_split;
                            } else {
                                resourceId = R.drawable.ui_connect_charger_list_bg_blue_4;
                            }
                        } else {
                            resourceId = R.drawable.ui_connect_charger_list_bg_4;
                        }
                        break;
                    }
                    default:
                        break;
                }

                // resourceId stays 0 only for positions beyond the four handled cases, and then
                // the background is left unchanged.
                if (resourceId != 0) {
                    entry.setBackgroundResource(resourceId);
                }

                ++entryIndex;
            }
        }
        // Runs after the rows so the search panel text also tracks the current Bluetooth state on
        // each refresh.
        updateUI();
    }

    /**
     * Long presses on blank rows past the snapshot end are ignored. Otherwise the user is asked to
     * confirm forgetting the charger, with its stored name formatted into the message.
     */
    private void tableEntryLongPressed(int i) {
        if (_coreChargers.length > i) {
            CoreCharger coreCharger = _coreChargers[i];
            if (coreCharger != null) {

                String title = StringUtil.loc(R.string.ConnectView_Alert_ForgetLink_Title);
                String message = String.format(Locale.getDefault(), StringUtil.loc(R.string.ConnectView_Alert_ForgetLink_Message), coreCharger.get_name());

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(StringUtil.loc(R.string.ConnectView_Alert_ForgetLink_Button_ForgetLink), (dialog, which) -> {
                    // The forget steps are posted to the UI thread and run only when the stored
                    // charger has a non-empty broadcast id. The id is read before it is cleared
                    // because it is still needed to find and delete the live Charger.
                    MainActivity.i.runOnUiThread(() -> {
                        String identifier = coreCharger.get_broadcastId();
                        if (identifier != null && identifier.length() > 0) {
                            coreCharger.set_broadcastId(null);
                            Charger charger = _link.existingChargerForConnectionId(identifier);
                            if (charger != null) {
                                _link.deleteCharger(charger);
                            }
                            if (MainViewModel.i != null) {
                                HashMap<String, Object> userInfo = new HashMap<>();
                                userInfo.put("coreCharger", coreCharger);
                                // Other observers get the removed CoreCharger in userInfo before
                                // it is deleted from the store and the change is committed.
                                MainViewModel.i.notificationCenter.postNotificationName("NotifyChargerRemoved", userInfo);
                            }
                            ManagedObjectContext.sharedContext.deleteObject(coreCharger);
                            ManagedObjectContext.sharedContext.commitChanges();
                            // The snapshot is rebuilt first so the now-empty slot is blanked. The
                            // search view is then opened so another charger can be added.
                            updateTable();
                            showSearchInterface();
                        }
                    });
                });
                alertDialogBuilder.setNegativeButton(StringUtil.loc(R.string.Alert_Button_Cancel), (dialog, which) -> {
                    // Only Cancel clears the field; after the confirm button it still holds the
                    // dismissed dialog.
                    _alertDialog = null;
                });

                _alertDialog = alertDialogBuilder.create();
                _alertDialog.setOnShowListener(dialog -> {
                    AlertDialog d = (AlertDialog)dialog;
                    Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setTextColor(Color.RED);
                });

                // Buttons and text views are styled after show(), since the dialog only builds its
                // views when it is shown.
                _alertDialog.show();
                Button negativeButton = _alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button positiveButton = _alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (negativeButton != null) {
                    negativeButton.setTextColor(0xff333333);
                    negativeButton.setTypeface(MainActivity.typeface);
                }
                if (positiveButton != null) {
                    positiveButton.setTextColor(0xff000000);
                    positiveButton.setTypeface(MainActivity.typeface);
                }

                TextView messageTextView = (TextView) _alertDialog.findViewById(android.R.id.message);
                if (messageTextView != null) {
                    messageTextView.setTypeface(MainActivity.typeface);
                }

                // The title view has no public id, so its id is looked up by name at runtime. A
                // failed lookup gives 0, which finds no view and skips the styling.
                int id = getResources().getIdentifier("alertTitle", "id", "android");
                TextView alertTextView = (TextView) _alertDialog.findViewById(id);
                if (alertTextView != null) {
                    alertTextView.setTypeface(MainActivity.typeface);
                }
            }
        }
    }

    /**
     * Any tap on a row collapses the search panel. Focus is only requested for a charger that has
     * a live connection object; other rows only collapse the panel.
     */
    private void tableEntryTouched(int i) {
        hideSearchInterface();
        if (_coreChargers.length > i) {
            CoreCharger coreCharger = _coreChargers[i];
            if (coreCharger != null) {
                Charger charger = _link.existingChargerForConnectionId(coreCharger.get_broadcastId());
                if (charger != null) {
                    HashMap<String, Object> userInfo = new HashMap<>();
                    userInfo.put("charger", charger);
                    // The live charger is passed in userInfo so the observers of
                    // NotifyFocusOnCharger can switch to it.
                    _mainViewModel.notificationCenter.postNotificationName("NotifyFocusOnCharger", userInfo);
                }
            }
        }
    }

    /**
     * The first timeout only counts. From the second onward, each timeout shows another
     * no-connection dialog, until a connected-availability notification resets the count.
     */
    private void pairingFailed(){
        _pairFailCount++;
        if (_pairFailCount >= 2) {
            String title = StringUtil.loc(R.string.Android_NoConnection_Title);
            String message = StringUtil.loc(R.string.Android_NoConnection_Message);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            // The dialog has only a dismiss button, and that button clears the field.
            alertDialogBuilder.setNegativeButton(StringUtil.loc(R.string.Alert_Button_Dismiss), (dialog, which) -> {
                _alertDialog = null;
            });

            _alertDialog = alertDialogBuilder.create();
            _alertDialog.setOnShowListener(dialog -> {
                AlertDialog d = (AlertDialog)dialog;
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setTextColor(Color.RED);
            });

            _alertDialog.show();

            // Styling happens after show(), for the same reason as in the forget dialog.
            Button negativeButton = _alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            if (negativeButton != null) {
                negativeButton.setTextColor(0xff333333);
                negativeButton.setTypeface(MainActivity.typeface);
            }

            TextView messageTextView = (TextView) _alertDialog.findViewById(android.R.id.message);
            if (messageTextView != null) {
                messageTextView.setTypeface(MainActivity.typeface);
            }

            // The title id is looked up by name here too. When the lookup fails, the styling is
            // skipped.
            int id = getResources().getIdentifier("alertTitle", "id", "android");
            TextView alertTextView = (TextView) _alertDialog.findViewById(id);
            if (alertTextView != null) {
                alertTextView.setTypeface(MainActivity.typeface);
            }
        }
    }

    @Override
    public void handleNotification(String notificationName, HashMap<String, Object> userInfo) {
        // Notifications may come from other threads, so every view update is posted to the UI
        // thread. The name changes and state changes all lead to a full table rebuild.
        switch (notificationName) {
            case "NotifyBluetoothStateChanged":
            case "NotifyChargerNameChanged":
            case "NotifyChargerPortStateChanged":
            case "NotifyChargerUIStatusChanged":
            case "NotifyChargerPortUIStatusChanged":{
                _activity.runOnUiThread(() -> {
                    updateTable();
                });
                break;
            }
            case "NotifyChargerAvailabilityChanged": {
                // The counter is reset on the posting thread as soon as the reported charger is
                // connected. Any availability change then collapses the panel and rebuilds the
                // table.
                Charger charger = (Charger)userInfo.get("charger");
                if(charger != null && charger.bleConnected()){
                    _pairFailCount = 0;
                }
                _activity.runOnUiThread(() -> {
                    hideSearchInterface();
                    updateTable();
                });
                break;
            }
            case "NofifyPairingTimedout": {
                // A pairing timeout only counts toward the failure dialog; it does not rebuild the
                // table.
                _activity.runOnUiThread(() -> {
                    pairingFailed();
                });
                break;
            }
            default: {
                break;
            }
        }
    }
}
