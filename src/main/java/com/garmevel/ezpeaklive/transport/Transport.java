package com.garmevel.ezpeaklive.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.traxxasdb.CoreCharger;
import com.garmevel.ezpeaklive.util.StringUtil;
import com.garmevel.ezpeaklive.util.TimeUtil;
import com.garmevel.peaklink.PeakMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// --------------------------------------------------------------------------------------------------
public class Transport implements TransportConnection.TransportConnectionDelegate
{
    // Constants
    static private final double kPairingTimeoutInterval = 10;
    static private final double kUpdateTimerInterval = 1.0 / 60.0;

    /**
     * Advertisement data type codes for the incomplete and complete lists of 128-bit service
     * UUIDs; handleScanResult compares each entry's type byte against these two and ignores every
     * other entry type.
     */
    static private final byte AD_TYPE_UUID_128BIT = 0x6;
    static private final byte AD_TYPE_UUID_128BIT_LIST = 0x7;


    /**
     * Short ids of the module's message characteristics, compared against characters 4 to 8 of the
     * upper-cased characteristic UUID string, so "0000ffc5-0000-1000-8000-00805f9b34fb" yields
     * "FFC5". The BLE pair carries handshake frames such as the broadcast id frame; the PEAK pair
     * (below) carries message traffic.
     */
    static final private String TRX_BLE_MESSAGE_SEND_CHAR_UUID = "FFC5";
    static final private String TRX_BLE_MESSAGE_RECV_CHAR_UUID = "FFC6";

    /**
     * PEAK send and receive ids; writes go to FFD5 through connectionWritePEAKData and
     * notifications on FFD6 are handed to TransportConnection.peakDataReceived.
     */
    static final private String TRX_PEAK_MESSAGE_SEND_CHAR_UUID = "FFD5";
    static final private String TRX_PEAK_MESSAGE_RECV_CHAR_UUID = "FFD6";

    /**
     * Full UUID of the module's main GATT service, looked up with getService before every write
     * and notification setup; onServicesDiscovered matches it by full UUID comparison, not by a
     * 16-bit prefix.
     */
    static final private String TRX_BLE_SERVICE_UUID = "0880B4C4-F3E7-4173-B164-E75EC2528112";
    /**
     * A module advertises this prefix followed by "-" and a 12-hex-digit group; that last group is
     * its broadcast id, so scan filters are built as prefix plus id, e.g. "A1B2C3D4E5F6" gives
     * "0880B4C4-F3E7-4173-B164-A1B2C3D4E5F6".
     */
    static final private String TRX_BLE_SERVICE_UUID_PREFIX = "0880B4C4-F3E7-4173-B164";
    /**
     * Exact UUID advertised by a module in pairing mode; it is always added as a scan filter, and
     * handleScanResult only connects to it while _pairing is true.
     */
    static final private String TRX_BLE_SERVICE_UUID_PAIRMODE = "0880B4C4-F3E7-4173-B164-000000000000";

    /**
     * 16-bit ids of the standard Device Information service and its characteristics. They are
     * matched against the first four hex digits of String.format("%04X", mostSignificantBits),
     * which drops leading zeros: 0000180A-0000-... formats as "180A00001000" and yields "180A".
     */
    static final private String BLE_DEVICE_INFO_SERVICE_UUID = "180A";
    static final private String BLE_DEVICE_INFO_SYSTEM_ID_UUID = "2A23";
    static final private String BLE_DEVICE_INFO_MODEL_NO_CHAR_UUID = "2A24";
    static final private String BLE_DEVICE_INFO_FIRMWARE_VERS_UUID = "2A26";
    static final private String BLE_DEVICE_INFO_MANUFACTURER_NAME_UUID = "2A29";

    /**
     * Message codes for _handler. STATUS_UPDATE makes handleMessage call statusUpdate, which posts
     * the same code again 100 ms later, so once one such message arrives it repeats indefinitely.
     */
    private static final int STATUS_UPDATE = 0x01;
    private static final int NO_RESPONSE = 0x02;
    private final Handler _handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == STATUS_UPDATE)
            {
                statusUpdate();
            } else if (msg.what == NO_RESPONSE)
            {
                if(_lastPacketData != null) {
                    responsePacketNotReceivedFor(_lastPacketData);
                }
            }
        }
    };

    /**
     * Callbacks to the owner of this transport; connectionPacketsAvailable and connectionChanged
     * forward TransportConnection events to the first and third methods, keyed by the connection's
     * broadcast id.
     */
    public interface TransportDelegate
    {
        void transportConnectionPacketsAvailable(Transport transport, String connectionId, ArrayList<byte[]> packets);
        void transportConnectionErrorSendingPacket(Transport transport, String connectionId, byte[] packet);
        void transportConnectionChanged(Transport transport, String connectionId, boolean connected);
    }

    /**
     * Handshake steps for the connection in _connectingGatt. Stages that act are handled once in
     * updateTimeout and then moved on, usually to their Wait partner, so an action is not repeated
     * on the next tick. Path as driven by the code: Idle, AttemptingConnection (scan match),
     * EstablishingConnection (GATT connected), SendPairedIdentity (services found),
     * SetReceiveNotifyBLE, its Wait stage, SetReceiveNotifyPeak (first BLE notification), its Wait
     * stage, RequestModuleSystemId after one second, its Wait stage, then Idle after the system id
     * read. Reset tears down and returns to Idle.
     */
    private enum ConnectStage
    {
        Idle,
        AttemptingConnection,
        EstablishingConnection,
        SendPairedIdentity,
        SendPairedIdentityWait,
        SetReceiveNotifyBLE,
        SetReceiveNotifyBLEWait,
        SetReceiveNotifyPeak,
        SetReceiveNotifyPeakWait,
        RequestModuleSystemId,
        RequestModuleSystemIdWait,
        RequestModuleModelNumber,
        RequestModuleModelNumberWait,
        RequestModuleFirmwareVersion,
        RequestModuleFirmwareVersionWait,
        RequestModuleManufacturer,
        RequestModuleManufacturerWait,
        Reset
    }


    /**
     * Adapter-level state; each change goes out through setBluetoothState as a
     * "NotifyBluetoothStateChanged" notification. startScan refuses to scan in Handshaking,
     * NoBluetooth and Off, and scanUpdate only starts a scan in Ready or Pairing.
     */
    public enum BluetoothState
    {
        NoBluetooth,
        Off,
        Ready,
        Pairing,
        Handshaking
    }

    // --------------------------------------------------------------------------------------------------
    private final String TAG = this.getClass().getSimpleName();

    // Instance variables
    private final ConcurrentHashMap<String, TransportConnection> _connectionMap = new ConcurrentHashMap<>();
    /**
     * Each live connection appears in both maps: _connectionMap keyed by the 12-hex-digit
     * broadcast id, _gattMap keyed by the BluetoothGatt that carries it. Writers look up the GATT
     * by scanning _gattMap for the same TransportConnection instance, so removing a connection
     * means removing it from both maps.
     */
    private final ConcurrentHashMap<BluetoothGatt, TransportConnection> _gattMap = new ConcurrentHashMap<>();

    private TransportDelegate _delegate;

    /**
     * Broadcast id and GATT of the single module being handshaked. _connectingGatt is assigned
     * only when the delayed connectGatt call runs, about 250 ms after the scan match, and is
     * cleared when the system id has been read, on Reset, on stage timeout and in start and stop.
     */
    private String _connectingBroadcastId;
    private BluetoothGatt _connectingGatt;

    /**
     * True while scanning for a module in pairing mode; a pairing-mode advertisement is only
     * connected to while this is set, and a successful GATT connection clears it.
     */
    private boolean _pairing;
    /**
     * Elapsed-time seconds from TimeUtil; updateTimeout ends pairing once 10 seconds
     * (kPairingTimeoutInterval) have passed since this value.
     */
    private double _pairingStartTime;
    /**
     * Refreshed only when setConnectStage actually changes the stage; updateTimeout compares it
     * with the clock for the 10 second stage timeout and for the one second waits in the notify
     * stages.
     */
    private double _lastConnectStageTime;

    private BluetoothAdapter _bluetoothAdapter;

    /**
     * While true, startScan and scanUpdate start no scan and handleScanResult ignores every
     * result.
     */
    public boolean applicationInBackground = false;

    /**
     * _lastConnectStage only lets updateTimeout log each stage change once.
     */
    private ConnectStage _connectStage = ConnectStage.Idle;
    private ConnectStage _lastConnectStage = null;
    private byte[] _lastPacketData = null;

    private BluetoothState _bluetoothState = BluetoothState.Off;
    /**
     * Set when scanUpdate starts a scan and cleared by stopScan; startScan returns early while it
     * is true, so a rescan needs stopScan first, as the Reset stage does.
     */
    private boolean _scanning = false;
    /**
     * Counts one second timeouts in SetReceiveNotifyBLEWait; cleared on reaching the PEAK notify
     * stage, on giving up, and by onReliableWriteCompleted.
     */
    private int _retries = 0;
    /**
     * Broadcast ids from CoreCharger.allActiveBroadcastIds(), refreshed by startScan when not
     * pairing and by disconnectConnectionId. scanUpdate adds one scan filter per id, and
     * handleScanResult connects only to advertised ids found in this array.
     */
    private String[] _pairedUUIDs;
    /**
     * Timer and task that drive updateTimeout; start() cancels any existing pair before creating a
     * new one so only one tick loop runs, and stop() cancels them.
     */
    private Timer _updateTimer = null;
    private TimerTask _updateTimerTask = null;
    /**
     * Set by resetBluetooth before disabling the adapter. While set, scanUpdate starts no scan,
     * STATE_OFF re-enables the adapter, and STATE_ON clears it, restarts the transport and posts
     * "NotifyBluetoothReset".
     */
    private boolean _resettingBluetooth = false;

    // BLE Device Info Service
    private BluetoothGattCharacteristic _moduleSystemIdCharacteristic;
    /**
     * Device Information characteristics cached by onServicesDiscovered. A RequestModule stage
     * reads its characteristic only when it is non-null; otherwise the stage sits in its Wait
     * partner until the 10 second timeout moves it to Reset.
     */
    private BluetoothGattCharacteristic _moduleModelNumberCharacteristic;
    private BluetoothGattCharacteristic _moduleVersionCharacteristic;
    private BluetoothGattCharacteristic _moduleManufacturerCharacteristic;

    /**
     * Last values read from the Device Information characteristics, decoded as UTF-8; the system
     * id is stored as 16 lower-case hex digits.
     */
    public String bleModuleSystemIdString;
    public String bleModuleModelString;
    public String bleModuleVersionString;
    public String bleModuleManufacturerString;


    /**
     * Runs on the Timer's background thread every 16 ms. Each run posts runnable to _updateHandler
     * on the main looper, the runnable posts again, and the inner step runs updateTimeout through
     * MainActivity.i.runOnUiThread, so all stage logic runs on the main thread; a tick does
     * nothing while MainActivity.i is null.
     */
    private class updateTimerTask extends TimerTask
    {
        private final Runnable runnable;

        updateTimerTask()
        {
            // _updateHandler is read when the task runs, not when it is built, so its later
            // declaration in the class does not leave it null here.
            this.runnable = () -> Transport.this._updateHandler.post(() -> {
                if (MainActivity.i != null) {
                    MainActivity.i.runOnUiThread(Transport.this::updateTimeout);
                }
            });
        }

        public void run()
        {
             Transport.this._updateHandler.post(this.runnable);
        }
    }


    /**
     * Bound to the main looper, so updateTimeout and the GATT stage work it triggers share one
     * thread with the delayed connectGatt and setConnectStage posts.
     */
    private final Handler _updateHandler = new Handler(Looper.getMainLooper());

    private BroadcastReceiver _broadcastReceiver;
    /**
     * Only ACTION_STATE_CHANGED is in the filter the constructor registers, so the other branches
     * act only if those actions are delivered to this receiver by another registration.
     */
    private final BroadcastReceiver _receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                //Device found
            } else if (BluetoothDevice.ACTION_UUID.equals(action))
            {
                // This will be called after fetchUuidsWithSdp
                // Device info
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Uuids
                Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                if ((device != null) && (uuids != null))
                {
                    for (Parcelable uuid : uuids)
                    {
                        MainViewModel.i.log(Log.VERBOSE, TAG, "Device: " + device.getName() + ", " + device + ", Service: " + uuid.toString());
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
            {
                MainViewModel.i.log(Log.VERBOSE, TAG, "Bluetooth discovery started");
                // Discovery has started
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                MainViewModel.i.log(Log.VERBOSE, TAG, "Bluetooth discovery finished");
                // Discovery has completed
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // A broadcast without the extra yields BluetoothAdapter.ERROR, which matches no
                // case and is ignored.
                switch (newState)
                {
                    case BluetoothAdapter.STATE_ON:
                        MainViewModel.i.log(Log.VERBOSE, TAG, "Bluetooth is now on");
                        // After pair(true) the adapter comes back on with _pairing still set;
                        // startPairing then only refreshes _pairingStartTime and returns, because
                        // pairing is already active, so the 10 second pairing window restarts from
                        // now.
                        if (Transport.this._pairing)
                        {
                            Transport.this.startPairing();
                        } else if (Transport.this._resettingBluetooth)
                        {
                            // The flag is cleared before start() because scanUpdate will not start
                            // a scan while it is set.
                            Transport.this._resettingBluetooth = false;
                            Transport.this.setBluetoothState(BluetoothState.Ready);
                            Transport.this.start();
                            MainViewModel.i.notificationCenter.postNotificationName("NotifyBluetoothReset");
                        } else
                        {
                            Transport.this.setBluetoothState(BluetoothState.Ready);
                            Transport.this.start();
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        MainViewModel.i.log(Log.VERBOSE, TAG, "Bluetooth is now off");
                        // Stays false unless a pairing or reset cycle is in progress and enable()
                        // succeeds; in every other case the transport is stopped and marked Off.
                        // An exception from enable() is recorded and treated as failure.
                        boolean reEnableResult = false;
                        if (Transport.this._pairing || Transport.this._resettingBluetooth)
                        {
                            try
                            {
                                reEnableResult = Transport.this._bluetoothAdapter.enable();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                        if (!reEnableResult)
                        {
                            Transport.this.stop();
                            Transport.this.setBluetoothState(BluetoothState.Off);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        MainViewModel.i.log(Log.VERBOSE, TAG, "Bluetooth turning off...");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        MainViewModel.i.log(Log.VERBOSE, TAG, "Bluetooth turning on...");
                        break;
                }
            }
        }
    };

    // --------------------------------------------------------------------------------------------------
    public Transport(TransportDelegate delegate)
    {
        // From here adapter state changes reach _receiver until close() unregisters it. The
        // constructor only marks Off or NoBluetooth; the state becomes Ready through start() or a
        // STATE_ON broadcast.
        this._delegate = delegate;

        //Register for state changes
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        MainActivity.i.registerReceiver(this._receiver, intentFilter);
        //Check for BLE hardware
        PackageManager packageManager = MainActivity.i.getPackageManager();
        // Without BLE hardware the adapter stays null, so start() reports NoBluetooth and
        // startScan returns before scanning.
        if ((packageManager != null) && (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
        {
            MainViewModel.i.log(Log.VERBOSE, TAG, "The running device supports bluetooth low energy (BLE)");
            BluetoothManager bluetoothManager = (BluetoothManager) MainActivity.i.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null)
            {
                this._bluetoothAdapter = bluetoothManager.getAdapter();
                if ((this._bluetoothAdapter != null) && (this._bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF))
                {
                    setBluetoothState(BluetoothState.Off);
                }
            } else
            {
                MainViewModel.i.log(Log.ERROR, TAG, "Unable to initialize BluetoothManager");
            }
        } else
        {
            MainViewModel.i.log(Log.VERBOSE, TAG, "This device does not support bluetooth low energy (BLE)");
            setBluetoothState(BluetoothState.NoBluetooth);
        }
    }

    private ScanCallback _scanCallbackNew = null;
    /**
     * Created once and reused so stopScan and scanUpdate can pass the same instance to stopScan
     * that startScan registered; the scanner identifies a running scan by its callback object.
     */
    private ScanCallback newScanCallback()
    {
        if(_scanCallbackNew == null)
        {
            _scanCallbackNew = new ScanCallback()
            {
                @Override
                public void onScanResult(int callbackType, ScanResult result)
                {
                    ScanRecord record = result.getScanRecord();
                    if (record != null)
                    {
                        // Only the raw advertisement bytes and device are passed on; results
                        // without a scan record are dropped.
                        handleScanResult(result.getDevice(), record.getBytes());
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results)
                {
                    MainViewModel.i.log(Log.DEBUG, TAG, "onBatchScanResults");
                }

                @Override
                public void onScanFailed(int errorCode)
                {
                    super.onScanFailed(errorCode);
                    MainViewModel.i.log(Log.DEBUG, TAG, "onScanFailed");
                    // On this error code the adapter is switched off and on again; the resulting
                    // STATE_OFF and STATE_ON broadcasts are handled by _receiver, which stops and
                    // later restarts the transport.
                    if(errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
                    {
                        Transport.this._bluetoothAdapter.disable();
                        Transport.this._bluetoothAdapter.enable();
                    }
                }
            };
        }
        return _scanCallbackNew;
    }
    private BluetoothAdapter.LeScanCallback _scanCallbackOld = null;
    private BluetoothAdapter.LeScanCallback oldScanCallback()
    {
        if(_scanCallbackOld == null)
        {
            _scanCallbackOld = (device, rssi, scanRecord) -> handleScanResult(device, scanRecord);
        }
        return _scanCallbackOld;
    }

    /**
     * Runs every tick on the main thread in three parts: ends pairing after 10 seconds, runs the
     * handshake state machine (stage timeout first, then the current stage's action), and finally
     * pumps every TransportConnection's buffers.
     */
    private void updateTimeout()
    {
        double elapsedTime = TimeUtil.elapsedTimeSeconds();

        if (this._pairing)
        {
            // Example: pairing started at 100.0 s ends on the first tick at or after 110.0 s, when
            // "NofifyPairingTimedout" is posted.
            if ((elapsedTime - this._pairingStartTime) >= kPairingTimeoutInterval)
            {
                //Stop pairing if we timed out
                stopPairing();
                MainViewModel.i.notificationCenter.postNotificationName("NofifyPairingTimedout",null);
            }
        }

        if (this._connectStage != null)
        {
            if (this._connectStage != this._lastConnectStage)
            {
                this._lastConnectStage = _connectStage;
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.getDefault(),"->>> [Connect stage set to \"%s\"] <<<-",_connectStage.name()));
            }

            // Check for connection stage timeout
            if ((this._connectStage != ConnectStage.Idle) && ((elapsedTime - this._lastConnectStageTime) >= kPairingTimeoutInterval))
            {
                // The half-built connection is dropped from both maps and its GATT closed so that
                // no stale entry is left for the writers or the tick loop.
                if (this._connectingGatt != null)
                {
                    TransportConnection timedOutConnection = this._gattMap.get(this._connectingGatt);
                    if (timedOutConnection != null)
                    {
                        timedOutConnection.disconnect();
                        this._connectionMap.remove(timedOutConnection.getConnectionId());
                        this._gattMap.remove(this._connectingGatt);
                    }
                    this._connectingGatt.close();
                    this._connectingGatt = null;
                    this._connectingBroadcastId = null;
                }

                if (this._connectStage != null)
                {
                    MainViewModel.i.log(Log.WARN, TAG, String.format("Connect stage \"%s\" timed out", this._connectStage.name()));
                }
                // The switch below reads _connectStage after this, so the Reset teardown runs in
                // this same tick.
                this.setConnectStage(ConnectStage.Reset);
            }

            // Handle connection stage actions
            BluetoothGattService bleService;
            List<BluetoothGattCharacteristic> bleCharacteristics;
            // Each read stage moves to its Wait stage before calling readCharacteristic, so the
            // read is issued once; onCharacteristicRead advances from the Wait stage.
            switch (this._connectStage) {
                case RequestModuleSystemId:
                    this.setConnectStage(ConnectStage.RequestModuleSystemIdWait);
                    if (this._moduleSystemIdCharacteristic != null) {
                        MainViewModel.i.log(Log.VERBOSE, TAG, "Requesting BLE module system id...");
                        this._connectingGatt.readCharacteristic(this._moduleSystemIdCharacteristic);
                    }
                    break;

                case RequestModuleModelNumber:
                    this.setConnectStage(ConnectStage.RequestModuleModelNumberWait);
                    if (this._moduleModelNumberCharacteristic != null)
                    {
                        MainViewModel.i.log(Log.VERBOSE, TAG, "Requesting BLE module number...");
                        this._connectingGatt.readCharacteristic(this._moduleModelNumberCharacteristic);
                    }
                    break;

                case RequestModuleFirmwareVersion:
                    this.setConnectStage(ConnectStage.RequestModuleFirmwareVersionWait);
                    if (this._moduleVersionCharacteristic != null)
                    {
                        MainViewModel.i.log(Log.VERBOSE, TAG, "Requesting BLE module firmware version...");
                        this._connectingGatt.readCharacteristic(this._moduleVersionCharacteristic);
                    }
                    break;

                case RequestModuleManufacturer:
                    this.setConnectStage(ConnectStage.RequestModuleManufacturerWait);
                    if (this._moduleManufacturerCharacteristic != null) {
                        MainViewModel.i.log(Log.VERBOSE, TAG, "Requesting BLE module manufacturer...");
                        this._connectingGatt.readCharacteristic(this._moduleManufacturerCharacteristic);
                    }
                    break;

                // The connection was put in _connectionMap under _connectingBroadcastId by
                // onConnectionStateChange; if it is gone, for example removed by a disconnect, the
                // handshake is abandoned through Reset.
                case SendPairedIdentity:

                    TransportConnection connection = null;
                    if ((this._connectingBroadcastId != null) && (this._connectingBroadcastId.length() > 0))
                    {
                        connection = this._connectionMap.get(this._connectingBroadcastId);
                    }

                    if (connection != null)
                    {
                        MainViewModel.i.log(Log.DEBUG, TAG, String.format("Sending our paired wireless module id (\"%s\") to the BLE module...", this._connectingBroadcastId));
                        // The identity frame is written and the stage moves on without waiting for
                        // a write confirmation; the BLE notify wait below resends it if the module
                        // does not answer.
                        this.sendBroadcastId();
                        this.setConnectStage(ConnectStage.SetReceiveNotifyBLE);
                    }
                    else
                    {
                        MainViewModel.i.log(Log.WARN, TAG, "No connection exists to receive our paired identity");
                        this.setConnectStage(ConnectStage.Reset);
                    }
                    break;

                case SendPairedIdentityWait:
                    break;

                case SetReceiveNotifyBLE:
                    // If the GATT or the main service is missing the stage does not change, so it
                    // is retried every tick until the 10 second timeout resets it.
                    bleService = (this._connectingGatt != null) ? this._connectingGatt.getService(UUID.fromString(TRX_BLE_SERVICE_UUID)) : null;
                    if (bleService != null)
                    {
                        bleCharacteristics = bleService.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : bleCharacteristics)
                        {
                            String curUuid = characteristic.getUuid().toString().toUpperCase().substring(4, 8);

                            if (curUuid.compareTo(TRX_BLE_MESSAGE_RECV_CHAR_UUID) == 0)
                            {
                                MainViewModel.i.log(Log.DEBUG, TAG, "Requesting BLE read characteristic notifications for " + curUuid);
                                this._connectingGatt.setCharacteristicNotification(characteristic, true);

                                // Standard Client Characteristic Configuration descriptor;
                                // setCharacteristicNotification only enables delivery on the
                                // phone, and writing ENABLE_NOTIFICATION_VALUE here asks the
                                // module to send notifications.
                                UUID cccUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                                BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(cccUuid);
                                if (clientConfig != null)
                                {
                                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    this._connectingGatt.writeDescriptor(clientConfig);
                                }
                            }
                            else if (curUuid.compareTo(TRX_BLE_MESSAGE_SEND_CHAR_UUID) == 0)
                            {
                                MainViewModel.i.log(Log.DEBUG, TAG, "Setting the write type for the send characteristic to receive no response");
                                // Later writes to FFC5, from sendBroadcastId and
                                // connectionWriteBLEData, use this write type on this
                                // characteristic object.
                                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            }
                        }

                        this.setConnectStage(ConnectStage.SetReceiveNotifyBLEWait);
                    }
                    break;

                // The first FFC6 notification moves this stage on in onCharacteristicChanged.
                // Otherwise each full second resends the identity frame and goes back to
                // SetReceiveNotifyBLE, which re-enables notifications and returns here with a
                // fresh timestamp. Starting from _retries 0, timeouts 1 to 4 retry and the fifth
                // resets, about five seconds in all.
                case SetReceiveNotifyBLEWait:
                    //Waiting for BLE receive confirmation
                    //If we hear nothing about BLE then re-configure and re-transmit
                    if((elapsedTime - this._lastConnectStageTime) >= 1.0)
                    {
                        // Give up on the fifth timeout
                        this._retries++;
                        if (this._retries < 5)
                        {
                            MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Retry attempt #%d to set the BLE receive notifications for %s", this._retries, this._connectingBroadcastId));
                            this.sendBroadcastId();
                            this.setConnectStage(ConnectStage.SetReceiveNotifyBLE);
                        }
                        else
                        {
                            this._retries = 0;
                            MainViewModel.i.log(Log.WARN, TAG, String.format("Maximum number of retries reached when trying to set the BLE receive notification on %s", this._connectingBroadcastId));
                            this.setConnectStage(ConnectStage.Reset);
                        }
                    }
                    break;

                case SetReceiveNotifyPeak:
                    // Same descriptor setup as the BLE stage, applied to the FFD6 characteristic;
                    // no confirmation is awaited, the Wait stage just lets one second pass.
                    bleService = this._connectingGatt.getService(UUID.fromString(TRX_BLE_SERVICE_UUID));
                    if (bleService != null)
                    {
                        bleCharacteristics = bleService.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : bleCharacteristics)
                        {
                            String uuid = characteristic.getUuid().toString().toUpperCase().substring(4, 8);

                            if (uuid.compareTo(TRX_PEAK_MESSAGE_RECV_CHAR_UUID) == 0)
                            {
                                MainViewModel.i.log(Log.DEBUG, TAG, "Requesting PEAK read characteristic notifications for " + uuid);
                                this._connectingGatt.setCharacteristicNotification(characteristic, true);

                                UUID cccUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                                BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(cccUuid);
                                if (clientConfig != null) {
                                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    this._connectingGatt.writeDescriptor(clientConfig);
                                }
                                
                            }
                        }
                        this._retries = 0;
                        this.setConnectStage(ConnectStage.SetReceiveNotifyPeakWait);
                    }
                    break;

                case SetReceiveNotifyPeakWait:
                    //Waiting for peak receive confirmation
                    //After a second move on to requesting the module system id
                    if ((elapsedTime - this._lastConnectStageTime) >= 1.0)
                    {
                        // The system id read that follows completes the handshake in
                        // onCharacteristicRead.
                        this.setConnectStage(ConnectStage.RequestModuleSystemId);
                    }
                    break;

                case EstablishingConnection:
                    break;

                case Idle:
                    break;

                case AttemptingConnection:
                    break;

                // Tears down the attempt in progress and restarts scanning: the scan is stopped
                // first because startScan refuses while _scanning is set, and the state is set to
                // Ready first because startScan refuses in Handshaking. startScan also refreshes
                // _pairedUUIDs when not pairing.
                case Reset:
                    if (this._connectingGatt != null)
                    {
                        TransportConnection transportConnection = this._gattMap.get(this._connectingGatt);
                        if (transportConnection != null)
                        {
                            transportConnection.disconnect();
                            this._connectionMap.remove(transportConnection.getConnectionId());
                            this._gattMap.remove(this._connectingGatt);
                        }

                        this._connectingGatt.close();
                        this._connectingGatt = null;
                    }
                    this.setConnectStage(ConnectStage.Idle);
                    stopScan();
                    if (this._bluetoothState != BluetoothState.NoBluetooth)
                    {
                        this.setBluetoothState(BluetoothState.Ready);
                        startScan();
                    }
                    break;

                case RequestModuleSystemIdWait:
                    break;

                case RequestModuleModelNumberWait:
                    break;

                case RequestModuleFirmwareVersionWait:
                    break;

                case RequestModuleManufacturerWait:
                    break;
            }
        }

        // Process each connection: data and packets in, data out
        for(TransportConnection connection : this._connectionMap.values())
        {
            // Every connection's input buffer is processed each tick, connected or not; output is
            // only processed for connected ones.
            connection.processInBuffer();
            if(connection.isConnected())
            {
                connection.processOutPackets();
                connection.processOutBuffer();
            }
        }
    }


    private BluetoothLeScanner _scanner = null;
    /**
     * The scanner is fetched from the adapter on first use and the same object is reused for every
     * later start and stop.
     */
    private BluetoothLeScanner getScanner()
    {
        if (_scanner == null)
            _scanner = this._bluetoothAdapter.getBluetoothLeScanner();
        return _scanner;
    }
    // --------------------------------------------------------------------------------------------------
    private void scanUpdate()
    {
        // The current scan, if a callback was ever created, is stopped before the filters are
        // rebuilt, so each call replaces the running scan; when the conditions below fail,
        // scanning stays stopped.
        if (_bluetoothAdapter != null)
        {
            try {
                if(_scanCallbackNew != null) {
                    MainViewModel.i.log(Log.DEBUG, TAG, "Attempting to stop scan...");
                    getScanner().stopScan(this._scanCallbackNew);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if ( (this.applicationInBackground == false) && ((this._bluetoothState == BluetoothState.Ready) || (this._bluetoothState == BluetoothState.Pairing)) && (this._resettingBluetooth == false))
            {
                MainViewModel.i.log(Log.DEBUG, TAG, "Starting scan...");
                ScanSettings.Builder scanSettings = new ScanSettings.Builder();
                scanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                // The scanner reports results matching any one filter, so pairing-mode modules and
                // every paired module are found by one scan.
                filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(Transport.TRX_BLE_SERVICE_UUID_PAIRMODE)).build());

                for (String prefix : this._pairedUUIDs)
                    filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(String.format("%s-%s", Transport.TRX_BLE_SERVICE_UUID_PREFIX, prefix))).build());
                getScanner().startScan(filters, scanSettings.build(), this.newScanCallback());
                // _scanning is only set here, so it stays at its previous value when no scan was
                // started.
                this._scanning = true;
            }
        }
    }


    // --------------------------------------------------------------------------------------------------
    public void close()
    {
        // Closes every mapped GATT, cancels discovery and unregisters both receivers.
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; swallowing it lets close run more than once.
        for (BluetoothGatt gatt : this._gattMap.keySet())
        {
            gatt.close();
        }
        this._gattMap.clear();

        if (this._bluetoothAdapter != null)
            this._bluetoothAdapter.cancelDiscovery();

        if (this._broadcastReceiver != null)
        {
            try
            {
                MainActivity.i.unregisterReceiver(this._broadcastReceiver);
            }
            catch (java.lang.IllegalArgumentException e)
            {
            }
        }

        try
        {
            MainActivity.i.unregisterReceiver(this._receiver);
        }
        catch (java.lang.IllegalArgumentException e)
        {
        }
    }

    // --------------------------------------------------------------------------------------------------
    private void statusUpdate()
    {
        // Reposts STATUS_UPDATE to _handler after 100 ms, whose handleMessage calls this again.
        this._handler.sendEmptyMessageDelayed(STATUS_UPDATE, 100);
    }


    // --------------------------------------------------------------------------------------------------
    private void sendBroadcastId() {
        // Builds a 9-byte frame: opcode 0xBB, length 0x09 (the whole frame), message id 0x10, then
        // six bytes parsed from the first 12 hex digits of _connectingBroadcastId. Example:
        // "A1B2C3D4E5F6" gives BB 09 10 A1 B2 C3 D4 E5 F6. An id shorter than 12 characters throws
        // StringIndexOutOfBoundsException and a non-hex pair throws NumberFormatException.
        BluetoothGatt gatt = this._connectingGatt;
        if (gatt != null) {
            byte[] data = new byte[255];

            int dataIndex = 0;
            // Opcode
            data[dataIndex++] = (byte) 0xBB;
            // Length
            data[dataIndex++] = (byte) 0x09;
            // Message ID
            data[dataIndex++] = (byte) 0x10;

            for (int i = 0; i < 6; i++) {
                String hexByte = this._connectingBroadcastId.substring(i * 2, (i * 2) + 2);
                // Parsing as long then narrowing keeps the bit pattern: "F6" parses to 246 and
                // becomes the byte -10, which is 0xF6 on the wire.
                byte b = (byte) Long.parseLong(hexByte, 16);
                data[dataIndex++] = b;
            }

            if (dataIndex != 9)
                MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "%s: Length mismatch: %d / %d", this._connectingBroadcastId, dataIndex, 9));

            // Only the written prefix of the 255-byte scratch buffer is sent.
            byte[] response = Arrays.copyOfRange(data, 0, dataIndex);

            BluetoothGattService service = gatt.getService(UUID.fromString(TRX_BLE_SERVICE_UUID));
            if (service != null) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    String curUuid = characteristic.getUuid().toString().toUpperCase().substring(4, 8);

                    // The frame goes to the first FFC5 characteristic; if setValue or
                    // writeCharacteristic fails nothing is retried here, and only a successful
                    // write is logged.
                    if (curUuid.compareTo(TRX_BLE_MESSAGE_SEND_CHAR_UUID) == 0) {
                        if (characteristic.setValue(response)) {
                            boolean writeIsSuccess = gatt.writeCharacteristic(characteristic);
                            if (writeIsSuccess)
                                MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Wrote %d BLE bytes while waiting: %s", response.length, StringUtil.bytesToString(response)));
                        }
                        break;
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------------
    public boolean sendMessage(PeakMessage message)
    {
        // True when every connected connection accepted the message; with no connected connections
        // total and count are both 0, so it returns true. Unconnected connections are skipped and
        // not counted.
        boolean success = true;
        int count = 0;
        int total = 0;
        for (TransportConnection connection : this._connectionMap.values())
        {
            if(connection.isConnected())
            {
                total++;
                if(connection.sendMessage(message))
                {
                    count++;
                }
            }
        }
        if(count != total)
        {
            success = false;
        }
        return success;
    }

    // --------------------------------------------------------------------------------------------------
    public boolean sendMessage(PeakMessage message, String connectionId)
    {
        // False when the id is unknown, the connection is not connected, or
        // TransportConnection.sendMessage rejects the message; each case is logged.
        boolean success = false;
        TransportConnection connection = this._connectionMap.get(connectionId);

        if (connection != null)
        {
            if(connection.isConnected() == true)
            {
                success = connection.sendMessage(message);
                if(success == false)
                {
                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.getDefault(),"Unable to send to %s for message %s", connectionId, message));
                }
            }
            else
            {
                MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.getDefault(),"Connection %s is not connected. We can't send message %s", connectionId, message));
            }
        }
        else
        {
            MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.getDefault(),"Unable to find the connection %s to send message %s", connectionId, message));
        }
        return success;
    }

    // --------------------------------------------------------------------------------------------------
    public void disconnectConnectionId(final String connectionId)
    {
        // Null or empty ids are ignored. The paired id list is refreshed first, then the
        // connection leaves _connectionMap, every GATT mapped to a connection with the same id is
        // removed and closed, and finally disconnect() is called on the connection.
        if ((connectionId != null) && (connectionId.length() != 0))
        {
            this._pairedUUIDs = CoreCharger.allActiveBroadcastIds();
            TransportConnection connection = this._connectionMap.get(connectionId);
            if (connection != null)
            {
                if (connectionId.compareTo(connection.getConnectionId()) == 0)
                {
                    this._connectionMap.remove(connectionId);

                    // Cleanup GATT map
                    BluetoothGatt[] keys = new BluetoothGatt[this._gattMap.size()];
                    // The keys are copied into an array so the loop works on a fixed set while
                    // entries are removed from the map.
                    keys = this._gattMap.keySet().toArray(keys);
                    for (BluetoothGatt key : keys)
                    {
                        TransportConnection curConnection = this._gattMap.get(key);
                        if ((curConnection != null) && (connectionId.compareTo(curConnection.getConnectionId()) == 0))
                        {
                            this._gattMap.remove(key);
                            key.close();
                        }
                    }

                    connection.disconnect();
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------------
    public void disconnectAll()
    {
        // Only asks each connection to disconnect; both maps keep their entries.
        for (TransportConnection connection : this._connectionMap.values())
        {
            connection.disconnect();
        }
    }

    /**
     * true starts a scan through startScan and its preconditions; false stops the current scan.
     */
    public void allowConnections( boolean allowed)
    {
        if( allowed )
        {
            startScan();
        }
        else
        {
            stopScan();
        }
    }

    // --------------------------------------------------------------------------------------------------
    public void start()
    {
        // The connection map is cleared without calling disconnect on its entries, and the
        // handshake is reset to Idle with no GATT in progress.
        MainViewModel.i.log(Log.VERBOSE, TAG, "Start called for Transport Layer");

        this._connectionMap.clear();
        this._connectingGatt = null;
        this.setConnectStage(ConnectStage.Idle);

        // With a null or disabled adapter the state becomes NoBluetooth and no timer is started,
        // so updateTimeout does not run until start is called again.
        if ((this._bluetoothAdapter != null) && (this._bluetoothAdapter.isEnabled()))
        {
            int bluetoothState = this._bluetoothAdapter.getState();
            // isEnabled can still be true while the adapter is turning off, so the state is
            // checked as well.
            if ((bluetoothState == BluetoothAdapter.STATE_OFF) || (bluetoothState == BluetoothAdapter.STATE_TURNING_OFF))
            {
                this.setBluetoothState(BluetoothState.Off);
            } else
            {
                if (this._bluetoothState != BluetoothState.NoBluetooth)
                {
                    this.setBluetoothState(BluetoothState.Ready);
                    startScan();
                }
            }

            // Cancelling the old timer first keeps a second start() from running two tick loops.
            if( _updateTimer != null )
            {
                _updateTimer.cancel();
                _updateTimer = null;
                if( _updateTimerTask != null )
                {
                    _updateTimerTask.cancel();
                    _updateTimerTask = null;
                }
            }

            _updateTimerTask = new updateTimerTask();
            _updateTimer = new Timer(false);
            // Fixed-delay schedule: first run after 16 ms, then 16 ms after each run, about 60
            // ticks a second; Timer(false) runs on a non-daemon thread.
            _updateTimer.schedule(_updateTimerTask,16,16);
        }
        else
        {
            this.setBluetoothState(BluetoothState.NoBluetooth);
        }
    }

    // --------------------------------------------------------------------------------------------------
    public void stop()
    {
        // Order matters: scanning stops first so no new connection starts while the maps are being
        // emptied.
        MainViewModel.i.log(Log.VERBOSE, TAG, "Stop called for Transport Layer");

        this.stopScan();

        // A connecting GATT already in _gattMap is left for the close loop at the end, so it is
        // closed there rather than here.
        if ((this._connectingGatt != null) && !this._gattMap.containsKey(this._connectingGatt))
        {
            this._connectingGatt.close();
        }
        this._connectingGatt = null;
        this.setConnectStage(ConnectStage.Idle);

        // Connections are disconnected before the timer is cancelled and before their GATTs are
        // closed.
        for (TransportConnection connection : this._connectionMap.values())
        {
            connection.disconnect();
        }
        this._connectionMap.clear();

        if( _updateTimer != null )
        {
            _updateTimer.cancel();
            _updateTimer = null;
            if( _updateTimerTask != null )
            {
                _updateTimerTask.cancel();
                _updateTimerTask = null;
            }
        }

        // A failure closing one GATT is recorded and the loop continues with the rest.
        for (BluetoothGatt gatt : this._gattMap.keySet()) {
            try
            {
                gatt.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        this._gattMap.clear();
    }



    // --------------------------------------------------------------------------------------------------
    private void startPairing()
    {
        // The start time is refreshed before the guard, so calling this while already pairing
        // extends the 10 second window without logging or changing state.
        this._pairingStartTime = TimeUtil.elapsedTimeSeconds();

        // Pairing state alone does not restart the scan; scanUpdate accepts Pairing as a state
        // that allows scanning.
        if (this._pairing == true) return;
        MainViewModel.i.log(Log.VERBOSE, TAG, "Starting pairing mode...");

        this._pairing = true;
        this.setBluetoothState(BluetoothState.Pairing);
    }


    // --------------------------------------------------------------------------------------------------
    private void stopPairing()
    {
        // Returning to Ready lets startScan and scanUpdate scan for paired modules again.
        if (this._pairing == false) return;
        MainViewModel.i.log(Log.VERBOSE, TAG, "Stopping pairing mode...");

        this._pairing = false;
        this.setBluetoothState(BluetoothState.Ready);
    }

    // --------------------------------------------------------------------------------------------------
    public boolean hasLowEnergyBluetoothHardware()
    {
        PackageManager packageManager = MainActivity.i.getPackageManager();
        return ((packageManager != null) && (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)));
    }

    // --------------------------------------------------------------------------------------------------
    public BluetoothState bluetoothState()
    {
        return this._bluetoothState;
    }

    // --------------------------------------------------------------------------------------------------
    public void resetConnection()
    {
        MainViewModel.i.log(Log.DEBUG, TAG, "Resetting connection");
        // The teardown happens on the next updateTimeout tick, which also restarts scanning.
        this.setConnectStage(ConnectStage.Reset);
    }

    // --------------------------------------------------------------------------------------------------
    private void resetBluetooth()
    {
        // The adapter's STATE_OFF broadcast then re-enables it, and STATE_ON restarts the
        // transport and posts "NotifyBluetoothReset".
        this._resettingBluetooth = true;
        this._bluetoothAdapter.disable();
    }


    // --------------------------------------------------------------------------------------------------
    public void userEnabledBluetooth()
    {
        this.start();
    }


    // --------------------------------------------------------------------------------------------------
    public void pair(boolean reset)
    {
        // Synchronized on this Transport, the same lock the GATT callbacks use when changing state
        // and stage.
        synchronized (this)
        {
            if (this._pairing == true) return;
            if (this._bluetoothAdapter == null)
            {
                return;
            } else if (this._bluetoothAdapter.isEnabled() == false)
            {
                // With the adapter off, pairing does not start; only enable is requested, and the
                // STATE_ON broadcast then calls start(), not startPairing.
                this._bluetoothAdapter.enable();
                return;
            }
            if (reset == true)
            {
                // Pairing is started before disabling the adapter, so the receiver re-enables it
                // on STATE_OFF and resumes pairing on STATE_ON.
                this.startPairing();
                this._bluetoothAdapter.disable();
            } else
            {
                this.startPairing();
            }
        }
    }

    // --------------------------------------------------------------------------------------------------
    public void enableBluetooth()
    {
        if ((this._bluetoothAdapter != null) && (this._bluetoothAdapter.isEnabled() == false))
        {
            this._bluetoothAdapter.enable();
        }
    }

    // --------------------------------------------------------------------------------------------------
    private void setBluetoothState(BluetoothState bluetoothState)
    {
        // Repeated calls with the current state change nothing and post no notification.
        if (bluetoothState != this._bluetoothState)
        {
            MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Changing bluetooth state to \"%s\"", bluetoothState.name()));

            this._bluetoothState = bluetoothState;
            // Listeners receive the new BluetoothState under the key "bluetoothState".
            HashMap<String, Object> extraData = new HashMap<String, Object>();
            extraData.put("bluetoothState",this._bluetoothState);

            if(MainViewModel.i != null && MainViewModel.i.notificationCenter != null) {
                MainViewModel.i.notificationCenter.postNotificationName("NotifyBluetoothStateChanged", extraData);
            }
        }
    }

    // --------------------------------------------------------------------------------------------------
    private void startScan()
    {
        // Does nothing while MainViewModel.i is null.
        MainViewModel mainViewModel = MainViewModel.i;
        if(mainViewModel != null) {


            // Returns before touching the adapter while any required location or bluetooth
            // permission is missing.
            if (mainViewModel.needsLocationPermission()
                    || mainViewModel.needsBluetoothConnectPermission()
                    || mainViewModel.needsBluetoothScanPermission()
            ) {
                // Can't start scan while location or bluetooth permission is not granted
                MainViewModel.i.log(Log.INFO, TAG, "Can't start BLE scan while the app needs location or bluetooth permission.");
                return;
            }

            // _scanning blocks a second start; callers that want new filters call stopScan first.
            if (this._bluetoothAdapter == null || this._bluetoothAdapter.isEnabled() == false || this._scanning == true) {
                return;
            } else if (this.applicationInBackground == true) {
                MainViewModel.i.log(Log.VERBOSE, TAG, "Can't start BLE scan while the app is in the background");
                return;
            } else if (this._bluetoothState == BluetoothState.Handshaking) {
                MainViewModel.i.log(Log.WARN, TAG, "Can't start BLE scan while we are handshaking");
                return;
            } else if (this._bluetoothState == BluetoothState.NoBluetooth) {
                MainViewModel.i.log(Log.WARN, TAG, "Can't start BLE scan while bluetooth is not available");
                return;
            } else if (this._bluetoothState == BluetoothState.Off) {
                MainViewModel.i.log(Log.WARN, TAG, "Can't start BLE scan while bluetooth state is off");
                return;
            }

            // While pairing, _pairedUUIDs keeps whatever it held before and scanUpdate still adds
            // those ids as filters next to the pairing-mode UUID.
            if (this._pairing == true) {
                MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Starting scan for pairing BLE module \"%s\"", Transport.TRX_BLE_SERVICE_UUID_PAIRMODE));
            } else {
                this._pairedUUIDs = CoreCharger.allActiveBroadcastIds();
                MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Starting scan for %d paired BLE modules", this._pairedUUIDs.length));
                for (String broadcastId : this._pairedUUIDs) {
                    MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Starting scan for paired BLE module \"%s-%s\"", Transport.TRX_BLE_SERVICE_UUID_PREFIX, broadcastId));
                }
            }

            this.scanUpdate();
        }
    }

    // --------------------------------------------------------------------------------------------------
    private void stopScan()
    {
        // Only acts when a scan was started; the same callback instance from newScanCallback
        // identifies the scan to stop.
        if (this._scanning == true)
        {
            MainViewModel.i.log(Log.VERBOSE, TAG, "Stopping scan for BLE modules");

            synchronized (this)
            {
                if (this._bluetoothAdapter != null)
                {
                    try {
                        getScanner().stopScan(this.newScanCallback());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Cleared even when stopScan threw, since the failure is only recorded.
                    this._scanning = false;
                }
            }
        }
    }

    /**
     * A new callback object is made for each connectGatt call, so its _transportConnection belongs
     * only to the GATT it was created for.
     */
    private BluetoothGattCallback newGattCallback()
    {
        return new BluetoothGattCallback()
        {
            // Set once services discovery has begun on this GATT; later callbacks for the same
            // GATT use it to reach the right connection.
            private TransportConnection _transportConnection = null;

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                super.onConnectionStateChange(gatt, status, newState);

                MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "onConnectionStateChange(gatt: %s, portStatus:%d, newState:%d)", gatt, status, newState));

                // Only status 0 counts as an accepted connection; any other status is logged and
                // reported, and nothing else happens, so the stage stays where it is until the 10
                // second timeout resets it.
                if (newState == BluetoothProfile.STATE_CONNECTED)
                {
                    final int kSocketConnectionAccepted = 0x00000000;
                    final int[] connectionAcceptedValues = {kSocketConnectionAccepted};

                    boolean connectionAccepted = false;
                    for (int value : connectionAcceptedValues)
                    {
                        if (value == status)
                        {
                            connectionAccepted = true;
                            break;
                        }
                    }

                    if (connectionAccepted == true)
                    {
                        MainViewModel.i.log(Log.VERBOSE, TAG, "Connection Accepted! Attempting to discover services...");
                        // A GATT different from _connectingGatt is only logged; the code below
                        // still proceeds with the GATT this callback belongs to.
                        if (Transport.this._connectingGatt != gatt)
                        {
                            MainViewModel.i.log(Log.ERROR, TAG, String.format("Accepting a for the wrong BluetoothGatt: expected %s / got %s", Transport.this._connectingGatt, gatt));
                            for (BluetoothGatt key : Transport.this._gattMap.keySet())
                            {
                                MainViewModel.i.log(Log.ERROR, TAG, String.format("Existing gatt: %s", key));
                            }
                        }

                        // When discovery starts, the connection already mapped for
                        // _connectingBroadcastId is reused or a new one is created, then mapped to
                        // this GATT. Handshaking blocks startScan while the rest of the handshake
                        // runs.
                        if (gatt.discoverServices() == true)
                        {
                            this._transportConnection = Transport.this._connectionMap.get(Transport.this._connectingBroadcastId);
                            if (this._transportConnection == null)
                            {
                                this._transportConnection = new TransportConnection(Transport.this._connectingBroadcastId, Transport.this);
                                Transport.this._connectionMap.put(Transport.this._connectingBroadcastId, this._transportConnection);
                            }
                            Transport.this._gattMap.put(gatt, this._transportConnection);

                            synchronized (Transport.this)
                            {
                                Transport.this.setBluetoothState(BluetoothState.Handshaking);
                                Transport.this.setConnectStage(ConnectStage.EstablishingConnection);
                                // A successful connection ends pairing mode, so further
                                // pairing-mode advertisements are not connected to.
                                Transport.this._pairing = false;
                            }
                        } else
                        {
                            // The GATT is closed without ever being added to _gattMap.
                            MainViewModel.i.log(Log.WARN, TAG, "Unable to discover services");
                            Transport.this.setConnectStage(ConnectStage.Reset);
                            gatt.close();
                        }
                    } else
                    {
                        MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "unhandled connected state change - portStatus: %d", status));
                        MainViewModel.i.sendEventWithCategory(
                                "bluetooth",
                                "connected state change - unknown connect",
                                String.format(Locale.getDefault(), "%d", status),
                                null
                        );
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    // The statuses in this list are treated as a disconnect; any other status is
                    // logged and reported, and the maps are left as they are.
                    final int kSocketConnectFinishedOK = 0x00000000;
                    final int kSocketConnectionFailed = 0x00000008;
                    final int kSocketNotAvailable = 0x00000085;
                    final int kSocketRespondentDataTransferLoopExited = 0x00000013;
                    final int kSocketConnectionModuleOtherError = 0x00000101;
                    final int kSocketClientFailedServiceDiscovery = 0x0000003E;
                    final int kSocketClientFailedGattConfiguration = 0x0000003D;

                    final int[] disconnectionValues = {kSocketConnectFinishedOK, kSocketConnectionFailed, kSocketNotAvailable, kSocketRespondentDataTransferLoopExited, kSocketConnectionModuleOtherError, kSocketClientFailedServiceDiscovery, kSocketClientFailedGattConfiguration};

                    boolean disconnectionEncountered = false;
                    for (int value : disconnectionValues)
                    {
                        if (value == status)
                        {
                            disconnectionEncountered = true;
                            break;
                        }
                    }

                    if (disconnectionEncountered == true)
                    {
                        // The connection leaves both maps and its GATT is closed before the stage
                        // is changed.
                        if ((this._transportConnection != null) && (this._transportConnection.getConnectionId() != null))
                        {
                            Transport.this._connectionMap.remove(this._transportConnection.getConnectionId());
                        }

                        MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "disconnected - portStatus: %d", status));
                        Transport.this._gattMap.remove(gatt);
                        gatt.close();

                        synchronized (Transport.this)
                        {
                            if (status == kSocketNotAvailable)
                            {
                                // For kSocketNotAvailable the Reset is posted to run 3 seconds
                                // later, so right after this call the stage is usually not Reset
                                // yet and the connection is disconnected immediately.
                                Transport.this.setConnectStage(ConnectStage.Reset, 3.0);
                                if ((Transport.this._connectStage != ConnectStage.Reset) && (this._transportConnection != null))
                                {
                                    this._transportConnection.disconnect();
                                }
                            } else
                            {
                                Transport.this.setConnectStage(ConnectStage.Reset);
                            }
                        }
                    } else
                    {
                        MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "unhandled disconnected state change - portStatus: %d", status));
                        MainViewModel.i.sendEventWithCategory(
                                "bluetooth",
                                "disconnected state change - unknown disconnect",
                                String.format(Locale.getDefault(), "%d", status),
                                null
                        );
                    }
                } else
                {
                    // Any other newState resets the handshake on the next tick.
                    MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.US, "unhandled connection state change - portStatus: %d / newState: %d", status, newState));
                    MainViewModel.i.sendEventWithCategory(
                            "bluetooth",
                            "connection state change - unhandled",
                            String.format(Locale.getDefault(), "%d/%d", newState, status),
                            null
                    );
                    synchronized (Transport.this)
                    {
                        Transport.this.setConnectStage(ConnectStage.Reset);
                    }
                }

                // Whatever branch ran, once the stage is Reset the connection this GATT created is
                // told to disconnect.
                if ((Transport.this._connectStage == ConnectStage.Reset) && (this._transportConnection != null))
                {
                    this._transportConnection.disconnect();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status)
            {
                super.onServicesDiscovered(gatt, status);

                MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "onServicesDiscovered(portStatus:%d)", status));

                // A failed discovery resets the handshake; the GATT is closed by the Reset stage
                // through _connectingGatt.
                if (status != BluetoothGatt.GATT_SUCCESS)
                {
                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Service discovery failed: 0x%X(%d)", status, status));
                    MainViewModel.i.sendEventWithCategory(
                            "bluetooth",
                            "service discovery failed",
                            String.format(Locale.getDefault(), "%d", status),
                            null
                    );
                    Transport.this.setConnectStage(ConnectStage.Reset);
                } else
                {
                    BluetoothGattService trxBleService = null;
                    BluetoothGattService bleInfoService = null;

                    List<BluetoothGattService> services;
                    services = gatt.getServices();
                    for (BluetoothGattService service : services)
                    {
                        // For a Device Information service UUID
                        // 0000180A-0000-1000-8000-00805F9B34FB this gives "180A"; for UUIDs whose
                        // top 16 bits are not zero it gives other leading digits, which match none
                        // of the constants.
                        String uuid16 = String.format("%04X", service.getUuid().getMostSignificantBits()).substring(0, 4);

                        if (service.getUuid().compareTo(UUID.fromString(TRX_BLE_SERVICE_UUID)) == 0)
                        {
                            trxBleService = service;
                        } else if (uuid16.compareTo(BLE_DEVICE_INFO_SERVICE_UUID) == 0)
                        {
                            bleInfoService = service;
                        }
                    }


                    List<BluetoothGattCharacteristic> characteristics;

                    if (trxBleService != null)
                    {
                        // Parse the chargers BLE service for our write and notify characteristics
                        MainViewModel.i.log(Log.DEBUG, TAG, "Found service: main");
                        characteristics = trxBleService.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics)
                        {
                            String uuid16 = String.format("%04X", characteristic.getUuid().getMostSignificantBits()).substring(0, 4);
                            if (uuid16.compareTo(TRX_BLE_MESSAGE_SEND_CHAR_UUID) == 0)
                            {
                                MainViewModel.i.log(Log.DEBUG, TAG, "Found characteristic: BLE send");
                            } else if (uuid16.compareTo(TRX_BLE_MESSAGE_RECV_CHAR_UUID) == 0)
                            {
                                MainViewModel.i.log(Log.DEBUG, TAG, "Found characteristic: BLE receive");
                            } else if (uuid16.compareTo(TRX_PEAK_MESSAGE_SEND_CHAR_UUID) == 0)
                            {
                                MainViewModel.i.log(Log.DEBUG, TAG, "Found characteristic: PEAK send");
                            } else if (uuid16.compareTo(TRX_PEAK_MESSAGE_RECV_CHAR_UUID) == 0)
                            {
                                MainViewModel.i.log(Log.DEBUG, TAG, "Found characteristic: PEAK receive");
                            } else if (uuid16.compareTo(TRX_BLE_MESSAGE_SEND_CHAR_UUID) == 0)
                            {
                                MainViewModel.i.log(Log.VERBOSE, TAG, "Found characteristic: ble send " + uuid16);
                            } else
                            {
                                MainViewModel.i.log(Log.VERBOSE, TAG, "Found unhandled characteristic: " + uuid16);
                            }
                        }

                        // The handshake only moves on when the main service exists; otherwise the
                        // stage stays EstablishingConnection until the 10 second timeout resets
                        // it.
                        Transport.this.setConnectStage(ConnectStage.SendPairedIdentity);
                    }

                    if (bleInfoService != null)
                    {
                        // Parse the BLE 180A "Device Information" service for the module info characteristics
                        String uuid16 = String.format("%04X", bleInfoService.getUuid().getMostSignificantBits()).substring(0, 4);
                        MainViewModel.i.log(Log.DEBUG, TAG, String.format("Found service: info \"%s\"", uuid16));
                        characteristics = bleInfoService.getCharacteristics();
                        // A characteristic missing from this service leaves its field at whatever
                        // it held, and the matching read stage skips its read when the field is
                        // null.
                        for (BluetoothGattCharacteristic characteristic : characteristics)
                        {
                            uuid16 = String.format("%04X", characteristic.getUuid().getMostSignificantBits()).substring(0, 4);
                            if (uuid16.compareTo(BLE_DEVICE_INFO_FIRMWARE_VERS_UUID) == 0)
                            {
                                MainViewModel.i.log(Log.DEBUG, TAG, "Found characteristic: module version - " + uuid16);
                                Transport.this._moduleVersionCharacteristic = characteristic;
                            } else if (uuid16.compareTo(BLE_DEVICE_INFO_MODEL_NO_CHAR_UUID) == 0)
                            {
                                MainViewModel.i.log(Log.DEBUG, TAG, "Found characteristic: module model - " + uuid16);
                                Transport.this._moduleModelNumberCharacteristic = characteristic;
                            } else if (uuid16.compareTo(BLE_DEVICE_INFO_MANUFACTURER_NAME_UUID) == 0)
                            {
                                MainViewModel.i.log(Log.DEBUG, TAG, "Found characteristic: module manufacturer - " + uuid16);
                                Transport.this._moduleManufacturerCharacteristic = characteristic;
                            } else if (uuid16.compareTo(BLE_DEVICE_INFO_SYSTEM_ID_UUID) == 0)
                            {
                                MainViewModel.i.log(Log.DEBUG, TAG, "Found characteristic: system id - " + uuid16);
                                Transport.this._moduleSystemIdCharacteristic = characteristic;
                            }
                        }
                    }
                }
            }


            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
            {
                super.onReliableWriteCompleted(gatt, status);

                MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "onReliableWriteCompleted(portStatus:%d)", status));

                // Acts only when the stage is SendPairedIdentityWait; in every other stage this
                // callback only logs.
                if (Transport.this._connectStage == ConnectStage.SendPairedIdentityWait)
                {
                    Transport.this._retries = 0;
                    Transport.this.setConnectStage(ConnectStage.SetReceiveNotifyBLE);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Fires for every characteristic write on this GATT and clears the flag that
                // connectionWritePEAKData set before writing.
                this._transportConnection.waitingForWriteConfirm = false;
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                super.onCharacteristicRead(gatt, characteristic, status);

                // Dispatch is by the 16-bit id; the status argument is not checked, so a failed
                // read still advances the stage with whatever value the characteristic holds.
                String uuid16 = String.format("%04X", characteristic.getUuid().getMostSignificantBits()).substring(0, 4);

                if (uuid16.compareTo(BLE_DEVICE_INFO_MODEL_NO_CHAR_UUID) == 0)
                {
                    byte[] data = characteristic.getValue();
                    if ((data != null) && (data.length > 0))
                    {
                        Transport.this.bleModuleModelString = new String(data, StandardCharsets.UTF_8);
                        MainViewModel.i.log(Log.VERBOSE, TAG, String.format("BLE Model Number: \"%s\"", Transport.this.bleModuleModelString));
                    }
                    // Model number leads to the firmware version read, and that leads to the
                    // manufacturer read, each on the next tick.
                    Transport.this.setConnectStage(ConnectStage.RequestModuleFirmwareVersion);
                } else if (uuid16.compareTo(BLE_DEVICE_INFO_FIRMWARE_VERS_UUID) == 0)
                {
                    byte[] data = characteristic.getValue();
                    if ((data != null) && (data.length > 0))
                    {
                        Transport.this.bleModuleVersionString = new String(data, StandardCharsets.UTF_8);
                        MainViewModel.i.log(Log.VERBOSE, TAG, String.format("BLE Firmware Version: \"%s\"", Transport.this.bleModuleVersionString));
                    }
                    Transport.this.setConnectStage(ConnectStage.RequestModuleManufacturer);
                } else if (uuid16.compareTo(BLE_DEVICE_INFO_MANUFACTURER_NAME_UUID) == 0)
                {
                    // The manufacturer read marks the connection complete and leaves the stage at
                    // RequestModuleSystemIdWait, where updateTimeout does nothing, so the next
                    // change comes from a system id read or the 10 second stage timeout.
                    if (Transport.this._bluetoothAdapter != null && Transport.this._bluetoothAdapter.isEnabled())
                    {
                        Transport.this.setBluetoothState(BluetoothState.Ready);
                    }
                    if(_transportConnection != null)
                        _transportConnection.connectionComplete();

                    byte[] data = characteristic.getValue();
                    if ((data != null) && (data.length > 0))
                    {
                        Transport.this.bleModuleManufacturerString = new String(data, StandardCharsets.UTF_8);
                        MainViewModel.i.log(Log.VERBOSE, TAG, String.format("BLE Manufacturer Name: \"%s\"", Transport.this.bleModuleManufacturerString));
                    }

                    Transport.this.setConnectStage(ConnectStage.RequestModuleSystemIdWait);
                } else if (uuid16.compareTo(BLE_DEVICE_INFO_SYSTEM_ID_UUID) == 0)
                {
                    // Leaving Handshaking here lets startScan scan again once the handshake ends.
                    if ((Transport.this._bluetoothAdapter != null) && (Transport.this._bluetoothAdapter.isEnabled()))
                    {
                        Transport.this.setBluetoothState(BluetoothState.Ready);
                    }

                    byte[] data = characteristic.getValue();
                    // Only an 8-byte value is turned into an id; any other length skips the
                    // charger update and leaves bleModuleSystemIdString unchanged.
                    if ((data != null) && (data.length == 8))
                    {
                        final char hex[] = {'0', '1', '2', '3', '4', '5', '6', '7',
                                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

                        String systemId = "";
                        for (int i = 0; i < 8; i++)
                        {
                            // Java bytes are signed, so the mask undoes sign extension: 0xAB is
                            // -85, -85 >> 4 is -6, and -6 & 0xf is 10, giving 'a'; 0xAB & 0xf is
                            // 11, giving 'b'.
                            char c1 = hex[(data[i] >> 4) & 0xf];
                            char c2 = hex[data[i] & 0xf];
                            systemId = String.format("%s%c%c", systemId, c1, c2);
                        }

                        if (systemId.length() > 0)
                        {
                            String upperSystemId = systemId.toUpperCase();
                            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.getDefault(), "BLE Unique System ID: \"%s\"", upperSystemId));

                            // The charger is looked up by the upper-case id; when found it records
                            // the connect time in seconds and takes the broadcast id this
                            // connection was made with, which also covers the new id generated
                            // when pairing.
                            CoreCharger coreCharger = CoreCharger.chargerWithModuleId(upperSystemId);
                            if (coreCharger != null)
                            {
                                coreCharger.set_lastConnectedValue(System.currentTimeMillis() / 1000.0F);
                                coreCharger.set_broadcastId(Transport.this._connectingBroadcastId);

                                if(_transportConnection != null)
                                    _transportConnection.connectionComplete();
                            }
                        }

                        // Stored in lower case, while the charger lookup above uses upper case.
                        Transport.this.bleModuleSystemIdString = systemId;
                        MainViewModel.i.log(Log.VERBOSE, TAG, String.format("BLE System ID: \"%s\"", Transport.this.bleModuleSystemIdString));
                    }

                    // Clearing the connecting GATT and returning to Idle ends the handshake;
                    // handleScanResult accepts new scan results only in Idle.
                    Transport.this._connectingGatt = null;
                    Transport.this.setConnectStage(ConnectStage.Idle);
                } else
                {
                    MainViewModel.i.log(Log.WARN, TAG, String.format("Unhandled characteristic read: \"%s\"", uuid16));
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
            {
                super.onCharacteristicChanged(gatt, characteristic);

                // Same 16-bit extraction as in onServicesDiscovered, so "0000FFC6-..." gives
                // "FFC6".
                String uuid16 = String.format("%04X", characteristic.getUuid().getMostSignificantBits()).substring(0, 4);

                if (uuid16.compareTo(TRX_BLE_MESSAGE_RECV_CHAR_UUID) == 0)
                {
                    byte[] data = characteristic.getValue();
                    if ((data != null) && (data.length > 0) && (this._transportConnection != null))
                    {
                        MainViewModel.i.log(Log.DEBUG, TAG, String.format("BLE(%s) data received for %s : %s", gatt, this._transportConnection.getConnectionId(), StringUtil.bytesToString(data)));
                        this._transportConnection.bleDataReceived(data);
                    }

                    // The first notification on FFC6 also confirms that the BLE notification setup
                    // worked and moves the handshake on to the PEAK notify stage.
                    if (Transport.this._connectStage == ConnectStage.SetReceiveNotifyBLEWait)
                    {
                        Transport.this.setConnectStage(ConnectStage.SetReceiveNotifyPeak);
                    }
                } else if (uuid16.compareTo(TRX_PEAK_MESSAGE_RECV_CHAR_UUID) == 0)
                {
                    // PEAK data is only passed on once this callback has a connection;
                    // notifications before discovery began are dropped.
                    byte[] data = characteristic.getValue();
                    if ((data != null) && (data.length > 0) && (this._transportConnection != null))
                    {
                        MainViewModel.i.log(Log.DEBUG, TAG, String.format("PEAK(%s) data received for %s : %s", gatt, this._transportConnection.getConnectionId(), StringUtil.bytesToString(data)));
                        this._transportConnection.peakDataReceived(data);
                    }
                } else
                {
                    MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Characteristic %s changed", uuid16));
                }
            }
        };
    }


    private void handleScanResult(BluetoothDevice device, byte[] data)
    {
        // Results are ignored while a handshake is in progress, so only one module is connected at
        // a time.
        if ((device != null)
                && (this.applicationInBackground == false)
                && (ConnectStage.Idle == this._connectStage)
                && (this._scanning == true))
        {
            // Make sure we don't already have a max amount of connections
            int totalConnections = 0;
            for (TransportConnection connection : this._connectionMap.values())
            {
                if (connection.isConnected())
                {
                    totalConnections++;
                    // Counting stops at the fourth connected connection; connections that are
                    // mapped but not connected are not counted.
                    if (totalConnections >= 4)
                    {
                        return;
                    }
                }
            }

            // Parse the raw advertisement data: each entry is [length][type][data...]
            ArrayList<UUID> advertisingUUIDs = new ArrayList<>();
            int i = 0;
            while (i < (data.length - 2))
            {
                // The length byte covers the type byte plus the data, so len is the data length.
                // Example: an entry 0x11 0x07 followed by 16 bytes gives len 16, type 7, start i +
                // 2, and the next entry at start + 16. A zero padding byte, or a length byte above
                // 127 read as a negative, gives len <= 0 and ends parsing.
                int len = data[i] - 1;
                if (len <= 0) break;
                byte type = data[i + 1];
                int start = i + 2;
                // An entry that claims more bytes than remain ends parsing instead of reading past
                // the array.
                if (len > (data.length - start)) break;

                if ((type == AD_TYPE_UUID_128BIT) || (type == AD_TYPE_UUID_128BIT_LIST))
                {
                    StringBuilder hex = new StringBuilder();
                    // UUID bytes are advertised least significant first, so they are read from the
                    // end of the entry backwards.
                    int k = len;
                    while (k > 0)
                    {
                        byte b = data[start + (--k)];
                        hex.append(String.format("%02X", b));

                        // For a 16-byte entry, dashes go in after 4, 6, 8 and 10 bytes have been
                        // written, giving the 8-4-4-4-12 form that UUID.fromString expects.
                        if ((k == 6) || (k == 8) || (k == 10) || (k == 12))
                        {
                            hex.append("-");
                        }
                    }

                    try
                    {
                        // If UUID.fromString rejects the string, the entry is logged, recorded and
                        // skipped, and the rest of the advertisement is still parsed.
                        advertisingUUIDs.add(UUID.fromString(hex.toString()));
                    }
                    catch (IllegalArgumentException e)
                    {
                        MainViewModel.i.log(Log.ERROR, TAG, "Unable to convert UUID string to a UUID object. " + e.getLocalizedMessage());
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                i = start + len;
            }

            // Process the advertised UUIDs
            for (UUID uuid : advertisingUUIDs)
            {
                String advuuid = uuid.toString().toUpperCase();
                // The last 12 hex digits of the upper-cased UUID are the broadcast id, compared
                // against _pairedUUIDs.
                String broadcastId = advuuid.substring(advuuid.length() - 12);

                if (advuuid.startsWith(TRX_BLE_SERVICE_UUID_PREFIX) == true)
                {
                    // In pairing mode a fresh broadcast id is generated for the module rather than
                    // taken from the advertisement.
                    if ((this._pairing == true) && (advuuid.compareTo(TRX_BLE_SERVICE_UUID_PAIRMODE) == 0))
                    {
                        MainViewModel.i.log(Log.VERBOSE, TAG, "Found a charger that is in pairing mode. Attempting to connect...");
                        this.setConnectStage(ConnectStage.AttemptingConnection);
                        this._connectingBroadcastId = CoreCharger.generateBroadcastId();
                        // The stage changes at once so later scan results are ignored, while
                        // connectGatt runs 250 ms later on the main looper, with autoConnect
                        // false, and only then is its GATT stored in _connectingGatt.
                        new Handler(MainActivity.i.getBaseContext().getMainLooper()).postDelayed(() -> _connectingGatt = device.connectGatt(MainActivity.i, false, newGattCallback()), 250);
                    } else if ((this._pairing == false) && (Arrays.asList(this._pairedUUIDs).contains(broadcastId) == true))
                    {
                        MainViewModel.i.log(Log.VERBOSE, TAG, "Found a paired module. Attempting to connect...");
                        this.setConnectStage(ConnectStage.AttemptingConnection);
                        this._connectingBroadcastId = broadcastId;
                        // Same delayed connect as in pairing, keeping the advertised broadcast id.
                        new Handler(MainActivity.i.getBaseContext().getMainLooper()).postDelayed(() -> _connectingGatt = device.connectGatt(MainActivity.i, false, newGattCallback()), 250);
                    } else if (advuuid.compareTo(TRX_BLE_SERVICE_UUID_PAIRMODE) == 0)
                    {
                        MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Detected advertising module in pairing mode [%s]", advuuid));
                    }
                }
            }
        }
    }


    // --------------------------------------------------------------------------------------------------
    // Connection Handlers
    // --------------------------------------------------------------------------------------------------

    public boolean connectionWriteBLEData(TransportConnection connection, byte[] data)
    {
        // Returns false when no GATT maps to this connection instance, the main service or FFC5 is
        // missing, or setValue or writeCharacteristic fails.
        boolean result = false;

        BluetoothGatt gatt = null;
        // The GATT is found by identity of the TransportConnection object, not by broadcast id.
        for (BluetoothGatt key : this._gattMap.keySet())
        {
            TransportConnection curConnection = this._gattMap.get(key);
            if (curConnection == connection)
            {
                gatt = key;
                break;
            }
        }

        if (gatt != null)
        {
            BluetoothGattService service = gatt.getService(UUID.fromString(TRX_BLE_SERVICE_UUID));
            if (service != null)
            {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics)
                {
                    String curUuid = characteristic.getUuid().toString().toUpperCase().substring(4, 8);

                    if (curUuid.compareTo(TRX_BLE_MESSAGE_SEND_CHAR_UUID) == 0)
                    {
                        // Only the first FFC5 characteristic is used; result ends up true only
                        // when both setValue and writeCharacteristic succeed.
                        result = characteristic.setValue(data);
                        if (result == true)
                        {
                            result = gatt.writeCharacteristic(characteristic);
                            if (result == true)
                            {
                                MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Wrote %d BLE bytes to %s: %s", data.length, connection.getConnectionId(), StringUtil.bytesToString(data)));
                            } else
                            {
                                MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Unable to write BLE buffer to %s of %d bytes: %s", connection.getConnectionId(), data.length, StringUtil.bytesToString(data)));
                            }
                        }

                        break;
                    }
                }
            }
        }

        return result;
    }


    /**
     * Same lookup as connectionWriteBLEData, but writes to FFD5 and keeps the connection's
     * waitingForWriteConfirm flag in step with the write.
     */
    public boolean connectionWritePEAKData(TransportConnection connection, byte[] data)
    {
        boolean result = false;
        BluetoothGatt gatt = null;
        for (BluetoothGatt key : this._gattMap.keySet())
        {
            TransportConnection curConnection = this._gattMap.get(key);
            if (curConnection == connection)
            {
                gatt = key;
                break;
            }
        }

        if (gatt != null)
        {
            BluetoothGattService service = gatt.getService(UUID.fromString(TRX_BLE_SERVICE_UUID));
            if (service != null)
            {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics)
                {
                    String curUuid = characteristic.getUuid().toString().toUpperCase().substring(4, 8);

                    if (curUuid.compareTo(TRX_PEAK_MESSAGE_SEND_CHAR_UUID) == 0)
                    {
                        result = characteristic.setValue(data);
                        if (result == true)
                        {
                            // The flag is raised before the write is issued, and
                            // onCharacteristicWrite clears it when the write completes.
                            connection.waitingForWriteConfirm = true;
                            result = gatt.writeCharacteristic(characteristic);
                        }

                        if (result == true)
                        {
                            MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Wrote %d PEAK bytes to %s: %s", data.length, connection.getConnectionId(), StringUtil.bytesToString(data)));
                        } else
                        {
                            // On a failed setValue or write the flag is lowered here, since no
                            // write callback will clear it.
                            connection.waitingForWriteConfirm = false;
                            MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Unable to write PEAK buffer to %s of %d bytes: %s", connection.getConnectionId(), data.length, StringUtil.bytesToString(data)));
                        }
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Forwards under the connection's broadcast id, the same id used as the key in _connectionMap.
     */
    public void connectionPacketsAvailable(TransportConnection connection, ArrayList<byte[]> packets)
    {
        this._delegate.transportConnectionPacketsAvailable(this, connection.getConnectionId(), packets);
    }

    public void connectionChanged(TransportConnection connection, boolean connected)
    {
        this._delegate.transportConnectionChanged(this, connection.getConnectionId(), connected);
    }

    public void connectionValidated(TransportConnection connection)
    {
        MainViewModel.i.log(Log.INFO, TAG, String.format("Connection %s is validated", connection.getConnectionId()));
    }

    // Sets the connect stage after the given delay in seconds
    private void setConnectStage( ConnectStage stage, double delay)
    {
        // The stage is applied on the main looper after delay seconds, e.g. 3.0 becomes 3000 ms.
        // The post cannot be cancelled and applies even if the stage changed in the meantime.
        new Handler(MainActivity.i.getBaseContext().getMainLooper()).postDelayed(() -> {
            setConnectStage(stage);
        }, (long)(delay * 1000.0));
    }


    private void setConnectStage(ConnectStage stage)
    {
        // Setting the current stage again neither logs nor refreshes _lastConnectStageTime, so it
        // does not extend the 10 second stage timeout.
        if( stage == this._connectStage ) return;

        MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Setting the connect stage to %s...", stage.name()));

        this._connectStage = stage;
        this._lastConnectStageTime = TimeUtil.elapsedTimeSeconds();

    }

    private void responsePacketNotReceivedFor(byte[] packetData) {

    }

}
