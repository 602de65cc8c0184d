/*
 * Mirrors one port of a connected charger in app state. It registers for heartbeat, alert,
 * port-info and battery-config messages, rebuilds protocol v1 messages in their v2 form, and acts
 * on alerts, port info and config only when they name its own port reference. Each call to
 * update() requests fresh port info at most every two seconds and derives a UI status from the
 * latest port state, charge state and error. Heartbeats decide when charging starts and stops,
 * which opens and saves a ChargeLogger and flags a CSV export; the next port-info result then
 * refreshes voltages, computes time-remaining and progress predictions, buffers a CSV row and
 * writes the file when flagged. Changes reach the rest of the app only as named notifications
 * carrying the charger and this port, and startup() must run before any message is handled.
 */
package com.garmevel.ezpeaklive;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.ezpeaklive.traxxasdb.CoreProfile;
import com.garmevel.ezpeaklive.util.StringUtil;
import com.garmevel.ezpeaklive.util.TimeUtil;
import com.garmevel.peaklink.PeakMessage;
import com.garmevel.peaklink.PeakMessage_Alert_v1;
import com.garmevel.peaklink.PeakMessage_Alert_v2;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Read_v1;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Read_v2;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Result_v1;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Result_v2;
import com.garmevel.peaklink.PeakMessage_Charge_Port_Info_Read_v1;
import com.garmevel.peaklink.PeakMessage_Charge_Port_Info_Read_v2;
import com.garmevel.peaklink.PeakMessage_Charge_Port_Info_Result_v1;
import com.garmevel.peaklink.PeakMessage_Charge_Port_Info_Result_v2;
import com.garmevel.peaklink.PeakMessage_Focus_Led_Set_v1;
import com.garmevel.peaklink.PeakMessage_Heartbeat_Charger_Main_v1;
import com.garmevel.peaklink.PeakMessage_Heartbeat_Charger_Main_v2;
import com.garmevel.peaklink.PeakMessage_Stop_v1;
import com.garmevel.peaklink.PeakMessage_Stop_v2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Both listener interfaces are implemented, but handleNotification has an empty body, so all
 * behavior enters through handleMessage and through the methods called on the port directly.
 */
public class ChargerPort implements Link.MessageHandler, NotificationObserver {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Used in two places: update() waits at least this long between port-info requests, and the
     * LiPo saturation and balance predictions and the NiMH countdown subtract it once per
     * port-info result, so those countdowns track real time only while results keep arriving about
     * every two seconds.
     */
    private static final double CHARGE_PORT_INFO_TIME_INTERVAL_SECONDS = 2.0;
    public static final int kMaxChargeCurrentNiMH = 50;

    /**
     * The charger and port reference are fixed for the life of the object; the activity and view
     * model are captured once here and later used for the display-timeout setting, notifications
     * and the CSV folder path.
     */
    ChargerPort(Charger charger, PeakMessage.PORT_REFERENCE portReference) {
        this.charger = charger;
        this.portReference = portReference;

        _activity = MainActivity.i;
        _mainViewModel = MainViewModel.i;
    }

    // region Reset
    private void reset() {
        // Puts the port back into a no-data state for startup and shutdown: port state ERROR and
        // uiStatus Invalid, so the first port-info result and the first update() both count as
        // changes and post notifications. batteryConfig, _chargeState and the charging flag are
        // left as they were.
        _batteryConfigChanged = false;
        portState = PeakMessage.PORT_STATE.ERROR;
        uiStatus = ChargerPortUIStatus.Invalid;
        _lastChargeMahInput = 0;
        _lastChargeDuration = 0;
    }
    // endregion
    
    // region Public enums
    public enum BatteryState {
        NotDetected,
        ConnectedLegacy,
        ConnectedLiPo,
        ConnectedCharging,
        ConnectedChargedTrickle,
        ConnectedCharged,
        ConnectedFailure
    }

    /**
     * Derived in update() from port state, charge state, last error and batteryConfig;
     * portStatus() turns it into display text, and every change posts
     * NotifyChargerPortUIStatusChanged.
     */
    public enum ChargerPortUIStatus {
        Invalid,
        PlugInBattery,
        ReadyToCharge,
        UserConfigurationRequired,
        Charging1of4,
        Charging2of4,
        Charging3of4,
        Charging4of4,
        ChargingCompleted,
        ChargingError,
        HighTempError,
        PowerSupplyVoltageError,
        BatteryChemistryError,
        BatteryVoltageError,
        ChargeTimeoutError,
        TagError,
        TagErrorNoV,
        NoCalibration,
        OtherError,

    }
    // endregion
    
    // region Public member variables
    public final Charger charger;
    public final PeakMessage.PORT_REFERENCE portReference;
    /**
     * Latest OK battery-config result for this port, replaced as a whole on each one and null
     * until the first arrives; its mah_rating counts units of 100 mAh and charge_current tenths of
     * an amp, so 50 and 40 mean 5000 mAh and 4.0 A.
     */
    public PeakMessage_Battery_Config_Result_v2 batteryConfig;
    /**
     * When set with a positive capacity or cell count, those values replace the config's in the
     * prediction code, with capacity read in mAh, so 5000 becomes 5.0 Ah.
     */
    public CoreProfile coreProfile;
    /**
     * Copied from every heartbeat; a value of 1 records port 1 as the priority port in charge-log
     * samples.
     */
    public int highOutputState = 0;
    /**
     * Formatted as year/day by handleMessageBatteryConfig and copied into the charge log.
     */
    public String batteryManufactureDate;
    /**
     * Localized text for the current charge state, rebuilt when the charge state or error changes
     * and when a config result arrives during READY_TO_CHARGE; each CSV row also carries it.
     */
    public String chargeStateString = "";
    public PeakMessage.PORT_STATE portState = PeakMessage.PORT_STATE.ERROR;
    public ChargerPortUIStatus uiStatus = ChargerPortUIStatus.Invalid;
    /**
     * Amps and volts are converted from the wire's tenths of an amp and millivolts;
     * chargingProgressPct runs from 0 to 1, while chargingTimeRemaining and
     * estimatedOriginalChargeTime are in seconds.
     */
    public double batteryAmps, enteredCapacity, batteryVoltage, batteryVoltageCell1, batteryVoltageCell2, batteryVoltageCell3, batteryVoltageCell4, chargingProgressPct, chargingTimeRemaining, estimatedOriginalChargeTime, chargingInputMAH;
    /**
     * Copied into the charge log when it is finished.
     */
    public boolean qcTestMode = false;
    /**
     * Non-null only between a logger start and its save in the heartbeat handler; while set, each
     * port-info result that has a config commits one sample to it.
     */
    public ChargeLogger _chargeLogger = null;
    // endregion
    
    // region Private member variables
    private final MainActivity _activity;
    private final MainViewModel _mainViewModel;
    /**
     * _charging comes from the heartbeat: this port reports CHARGING and the last charge state is
     * not TRICKLE_CHARGE. _userStoppedCharging marks the next saved log as Interrupted and briefly
     * mutes the battery-connected notice. _batteryConfigChanged is set by a config result and
     * cleared by the next heartbeat after it posts.
     */
    private boolean _charging, _settingBatteryConfig, _userStoppedCharging, _batteryConfigChanged, _initialized = false;
    /**
     * The _last predictions change as charging goes on, while the _orig ones keep the first full
     * LiPo or storage estimate for progress and the charge log; _est_CV_Midpoint is the charging
     * time at the middle of saturation.
     */
    private double _est_CV_Midpoint, _lastChargingTime, _lastLevelStartTime, _nextLevelTargetTime, _lastChargePortInfoTime, _origPredictedDuration, _lastPredictedDuration, _lastPredictedHCDuration, _origPredictedHCDuration, _lastPredictedSaturationDuration, _origPredictedSaturationDuration, _lastPredictedBalanceDuration, _origPredictedBalanceDuration;
    /**
     * Wall-clock milliseconds; _chargingStartTimestamp is set when charging begins and moved
     * earlier to agree with the duration the charger reports.
     */
    private long _chargingEndTimestamp, _chargingStartTimestamp;
    /**
     * Temperatures are raw heartbeat values, which the CSV treats as Fahrenheit; duration and mAh
     * are the charger's own running counts from port-info results.
     */
    private int _lastChargeDuration, _lastChargeMahInput, _lastTemperature, _maxTemperature;
    /**
     * _stopChargeTime is on the TimeUtil.elapsedTimeSeconds clock, not wall-clock, and
     * updatePortState compares it against that same clock.
     */
    private double _stopChargeTime, _lastRemainingDistanceV = 0.0;
    /**
     * Volts per cell before charging, refreshed from port-info results only when cell 1 is above
     * zero, and zeroed when a new charge log starts.
     */
    private double preChargeBatteryVoltageCell1, preChargeBatteryVoltageCell2, preChargeBatteryVoltageCell3, preChargeBatteryVoltageCell4;
    private PeakMessage.UI_STATE _uiState;
    private PeakMessage.CHARGE_STATE _chargeState;
    /**
     * _chargeProgress is the charger's LED level from the latest result; _lastChargeProgress is
     * the level the NiMH schedule was last computed for; _startingLEDProgress is the level when
     * the NiMH estimate was first made.
     */
    private PeakMessage.CHARGE_PROGRESS _chargeProgress, _lastChargeProgress, _startingLEDProgress;
    private PeakMessage.CHARGE_ERROR _lastError;
    private LiPoChargePhase _lipoChargePhase = LiPoChargePhase.Idle;
    /**
     * _writeCSV is raised by the heartbeat when a charge ends and consumed by the next port-info
     * result that has a battery config.
     */
    private boolean _writeCSV, _focused;
    /**
     * Rows for the CSV export: a battery-info line and a header, then one value line per port-info
     * result.
     */
    private final ArrayList<String> _chargeInfoCSVData = new ArrayList<>();
    /**
     * This port's state from the previous heartbeat; null until the first one, so a
     * charge-completed edge can't fire on the first heartbeat.
     */
    private PeakMessage.PORT_STATE _lastHeartbeatPortState;
    // endregion

    private enum LiPoChargePhase {
        /**
         * Records which LiPo prediction phase was last entered; entering a phase recomputes that
         * phase's estimate, while staying in it counts down or refreshes it.
         */
        Idle,
        HC,
        Saturation,
        Balance,
        Full,
    }

    // region Public methods
    void startup() {
        // Runs only once the charger is ready and only once per startup/shutdown cycle; a call
        // made too early returns and has to be repeated by the caller.
        if (!charger.ready()) return;
        if (_initialized) return;

        // The heartbeat carries both ports and drives the charging flag; the other three message
        // types are filtered to this port in handleMessage.
        charger.addHandler(this, PeakMessage.MessageId.HEARTBEAT_CHARGER_MAIN);
        charger.addHandler(this, PeakMessage.MessageId.ALERT);
        charger.addHandler(this, PeakMessage.MessageId.CHARGE_PORT_INFO_RESULT);
        charger.addHandler(this, PeakMessage.MessageId.BATTERY_CONFIG_RESULT);

        reset();

        // Set before firstFetch, so update() starts polling from this point on.
        _initialized = true;

        // Asks for port info and battery config right away instead of waiting for the first
        // update() interval.
        firstFetch();
    }

    /**
     * removeHandler drops every registration for this port at once; a later startup() registers
     * again.
     */
    void shutdown() {
        if (!_initialized) return;

        charger.removeHandler(this);

        reset();

        _initialized = false;
    }
    
    /**
     * Sends both reads only when the charger is ready; requestChargeInfo and requestBatteryConfig
     * each also require APP device mode.
     */
    private void firstFetch() {
        if (!charger.ready()) return;

        if (portReference == PeakMessage.PORT_REFERENCE.PORT_1) {
            MainViewModel.i.log(Log.DEBUG, TAG, "test");
        }

        requestChargeInfo();
        requestBatteryConfig();
    }

    /**
     * Meant to be called repeatedly: it throttles port-info requests and recomputes uiStatus,
     * posting a notification only when the value changes. Before startup nothing happens, and
     * while the charger isn't ready the status is kept as it was.
     */
    void update() {
        if (!_initialized) return;

        ChargerPortUIStatus newStatus = uiStatus;

        final double elapsedTimeSeconds = TimeUtil.elapsedTimeSeconds();

        if (charger.ready()) {
            // With the last request at 10.0 s, calls at 11.5 s send nothing and a call at 12.0 s
            // sends and stores 12.0; the stored time starts at zero.
            if ((elapsedTimeSeconds - _lastChargePortInfoTime) >= CHARGE_PORT_INFO_TIME_INTERVAL_SECONDS) {
                requestChargeInfo();
                _lastChargePortInfoTime = elapsedTimeSeconds;
            }

            // Trickle charging counts as completed even though the port still reports CHARGING.
            if (portState == PeakMessage.PORT_STATE.CHARGING && _chargeState == PeakMessage.CHARGE_STATE.TRICKLE_CHARGE) {
                newStatus = ChargerPortUIStatus.ChargingCompleted;
            } else if (portState != PeakMessage.PORT_STATE.CHARGING && !charging()) {
                if (_chargeState == PeakMessage.CHARGE_STATE.CALIBRATION || _chargeState == PeakMessage.CHARGE_STATE.NO_CALIBRATION || _lastError == PeakMessage.CHARGE_ERROR.NO_CALB) {
                    newStatus = ChargerPortUIStatus.NoCalibration;
                } else if (_chargeState == PeakMessage.CHARGE_STATE.TEMP_ERROR || _lastError == PeakMessage.CHARGE_ERROR.TEMP_HIGH) {
                    newStatus = ChargerPortUIStatus.HighTempError;
                } else if (_chargeState == PeakMessage.CHARGE_STATE.PS_V_ERR || _lastError == PeakMessage.CHARGE_ERROR.PS_V) {
                    newStatus = ChargerPortUIStatus.PowerSupplyVoltageError;
                } else if ((_chargeState == PeakMessage.CHARGE_STATE.READY_TO_CHARGE) && (batteryConfig != null) && (batteryConfig.chemistry != PeakMessage.CHEMISTRY.INVALID)) {
                    newStatus = ChargerPortUIStatus.ReadyToCharge;
                } else if (portState == PeakMessage.PORT_STATE.BATTERY_NOT_DETECTED) {
                    newStatus = ChargerPortUIStatus.PlugInBattery;
                } else if (portState == PeakMessage.PORT_STATE.CHARGING_COMPLETED) {
                    newStatus = ChargerPortUIStatus.ChargingCompleted;
                } else if ((portState == PeakMessage.PORT_STATE.ERROR) && (_chargeState == PeakMessage.CHARGE_STATE.CHARGING_ERR_OTHER || _lastError == PeakMessage.CHARGE_ERROR.OTHER)) {
                    newStatus = ChargerPortUIStatus.OtherError;
                } else if ((portState == PeakMessage.PORT_STATE.ERROR) && (_chargeState == PeakMessage.CHARGE_STATE.CHARGING_ERR_CHEM || _lastError == PeakMessage.CHARGE_ERROR.CHEM)) {
                    newStatus = ChargerPortUIStatus.BatteryChemistryError;
                } else if ((portState == PeakMessage.PORT_STATE.ERROR) && (_chargeState == PeakMessage.CHARGE_STATE.CHARGING_WRG_BATT_V || _lastError == PeakMessage.CHARGE_ERROR.BATT_V || _lastError == PeakMessage.CHARGE_ERROR.LOW_BATT_V)) {
                    newStatus = ChargerPortUIStatus.BatteryVoltageError;
                } else if ((portState == PeakMessage.PORT_STATE.ERROR) && (_chargeState == PeakMessage.CHARGE_STATE._90MIN_ERR_TIMEOUT || _lastError == PeakMessage.CHARGE_ERROR.CHARGE_TIMEOUT)) {
                    newStatus = ChargerPortUIStatus.ChargeTimeoutError;
                } else if ((portState == PeakMessage.PORT_STATE.ERROR) && (_chargeState == PeakMessage.CHARGE_STATE.CHARGING_ERR_TAG || _lastError == PeakMessage.CHARGE_ERROR.TAG)) {
                    newStatus = ChargerPortUIStatus.TagError;
                } else if ((portState == PeakMessage.PORT_STATE.ERROR) && (_chargeState == PeakMessage.CHARGE_STATE.CHARGING_ERR_TAG || _lastError == PeakMessage.CHARGE_ERROR.TAG_DETECTED_NO_V)) {
                    newStatus = ChargerPortUIStatus.TagErrorNoV;
                } else if (portState == PeakMessage.PORT_STATE.ERROR) {
                    newStatus = ChargerPortUIStatus.ChargingError;
                } else if ((portState != PeakMessage.PORT_STATE.ERROR) && ((batteryConfig != null) && (batteryConfig.chemistry == PeakMessage.CHEMISTRY.INVALID))) {
                    newStatus = ChargerPortUIStatus.UserConfigurationRequired;
                }
            } else {
                // Reached while the port reports CHARGING outside trickle, or while the heartbeat
                // flag says charging; LED levels map to quarters, and a missing or NULL level
                // shows the first quarter.
                PeakMessage.CHARGE_PROGRESS progress = (_chargeProgress == null) ? PeakMessage.CHARGE_PROGRESS.NULL : _chargeProgress;
                switch (progress) {
                    case LOW:
                        newStatus = ChargerPortUIStatus.Charging2of4;
                        break;

                    case MID:
                        newStatus = ChargerPortUIStatus.Charging3of4;
                        break;

                    case HIGH:
                        newStatus = ChargerPortUIStatus.Charging4of4;
                        break;

                    case XLOW:
                    default:
                        newStatus = ChargerPortUIStatus.Charging1of4;
                        break;
                }
            }
        }

        // The extras carry the charger and this port so listeners can tell which port changed.
        if (uiStatus != newStatus) {
            uiStatus = newStatus;

            HashMap<String, Object> extras = new HashMap<String, Object>();
            extras.put("charger", this.charger);
            extras.put("focusPort", this);
            _mainViewModel.notificationCenter.postNotificationName("NotifyChargerPortUIStatusChanged", extras);
        }
    }

    /**
     * Only sent in APP device mode; a failed send is just not logged, and update() tries again at
     * the next interval.
     */
    private void requestChargeInfo() {
        if (!charger.ready()) return;
        if (charger.deviceMode() != PeakMessage.DEVICE_MODE.APP) return;

        MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Requesting charge info for port %s...", portReference.name()));

        // Protocol v1 reads carry no port reference and their results are treated as port 0 in
        // handleMessage; v2 reads name this port.
        if (charger.peakLinkVersion <= 1) {
            final PeakMessage_Charge_Port_Info_Read_v1 message = new PeakMessage_Charge_Port_Info_Read_v1();
            if (charger.sendMessage(message)) {
                MainViewModel.i.log(Log.INFO, TAG, "Sent request for charge info");
            }
        } else {
            final PeakMessage_Charge_Port_Info_Read_v2 message = new PeakMessage_Charge_Port_Info_Read_v2(portReference);
            if (charger.sendMessage(message)) {
                MainViewModel.i.log(Log.INFO, TAG, "Sent request for charge info");
            }
        }
    }

    /**
     * Public so other code can refresh the config; the result comes back through handleMessage as
     * BATTERY_CONFIG_RESULT and replaces batteryConfig.
     */
    public void requestBatteryConfig() {
        if (!charger.ready()) return;
        if (charger.deviceMode() != PeakMessage.DEVICE_MODE.APP) return;

        if (charger.peakLinkVersion <= 1) {
            final PeakMessage_Battery_Config_Read_v1 message = new PeakMessage_Battery_Config_Read_v1();
            if (charger.sendMessage(message)) {
                MainViewModel.i.log(Log.INFO, TAG, "Sent request for battery config");
            }
        } else {
            final PeakMessage_Battery_Config_Read_v2 message = new PeakMessage_Battery_Config_Read_v2(portReference);
            if (charger.sendMessage(message)) {
                MainViewModel.i.log(Log.INFO, TAG, "Sent request for battery config");
            }
        }
    }

    /**
     * Runs from both heartbeats and port-info results, so most repeats return early; a real change
     * posts the disconnected, connected, text and port-state notifications as they apply and ends
     * by asking for a new battery config.
     */
    private void updatePortState(final PeakMessage.PORT_STATE newValue) {
        final PeakMessage.PORT_STATE oldValue = this.portState;

        if (newValue == oldValue) return;

        this.portState = newValue;

        String localized = null;

        // States without a case leave localized null, so no text notification is posted for them.
        switch (this.portState) {
            case ERROR:
                localized = String.format(Locale.US, StringUtil.loc(R.string.Notification_ChargerPort_PortState_Error), this.charger.coreCharger.get_name(), 1);
                break;

            case CHARGING_COMPLETED:
                localized = String.format(Locale.US, StringUtil.loc(R.string.Notification_ChargerPort_PortState_ChargingCompleted), this.charger.coreCharger.get_name(), 1);
                // A completed port shows full progress even if the prediction hadn't reached it.
                this.chargingProgressPct = 1.0;
                break;

            case CHARGING:
                localized = String.format(Locale.US, StringUtil.loc(R.string.Notification_ChargerPort_PortState_Charging), this.charger.coreCharger.get_name(), 1);
                break;

            case LIPO_BATTERY_DETECTED:
                localized = String.format(Locale.US, StringUtil.loc(R.string.Notification_ChargerPort_PortState_LiPoBatteryDetected), this.charger.coreCharger.get_name(), 1);
                break;

            case NIMH_NO_VOLTAGE_BATTERY_DETECTED:
                localized = String.format(Locale.US, StringUtil.loc(R.string.Notification_ChargerPort_PortState_NoVoltageBatteryDetected), this.charger.coreCharger.get_name(), 1);
                break;

            case BATTERY_DETECTED:
                localized = String.format(Locale.US, StringUtil.loc(R.string.Notification_ChargerPort_PortState_BatteryDetected), this.charger.coreCharger.get_name(), 1);
                break;

            case BATTERY_NOT_DETECTED:
                // This map is local to the case; the extras map below is built separately for the
                // other notifications.
                HashMap<String, Object> extras = new HashMap<String, Object>();
                extras.put("charger", this.charger);
                extras.put("focusPort", this);

                MainViewModel.i.notificationCenter.postNotificationName("NotifyChargerBatteryDisconnected", extras);

                localized = String.format(Locale.US, StringUtil.loc(R.string.Notification_ChargerPort_PortState_BatteryNotDetected), this.charger.coreCharger.get_name(), 1);
                break;
        }

        HashMap<String, Object> extras = new HashMap<String, Object>();
        extras.put("charger", this.charger);
        extras.put("focusPort", this);

        // Connected is announced only on leaving BATTERY_NOT_DETECTED for a non-error state, and
        // muted for 5 s after a user stop: with a stop at 100 s, a reconnect seen at 103 s is
        // silent and one seen at 106 s is posted.
        boolean shouldNotify = oldValue == PeakMessage.PORT_STATE.BATTERY_NOT_DETECTED && this.portState != PeakMessage.PORT_STATE.ERROR;

        if (shouldNotify) {
            double now = TimeUtil.elapsedTimeSeconds();
            shouldNotify = !(_userStoppedCharging && ((now - _stopChargeTime) < 5.0));
        }

        if (shouldNotify) {
            _mainViewModel.notificationCenter.postNotificationName("NotifyChargerBatteryConnected", extras);
        }

        // Text is posted only for states that have a case above, each formatted with the charger's
        // name.
        if (localized != null && localized.length() > 0) {
            HashMap<String, Object> localExtras = new HashMap<String, Object>();
            localExtras.put("text", localized);

            _mainViewModel.notificationCenter.postNotificationName("NotifyNotificationPosted", localExtras);
        }

        _mainViewModel.notificationCenter.postNotificationName("NotifyChargerPortStateChanged", extras);

        // Every port-state change re-reads the battery config, whose result replaces batteryConfig
        // and raises _batteryConfigChanged for the next heartbeat to post.
        requestBatteryConfig();
    }

    /**
     * Driven by port-info results and UI_STATE_CHANGED alerts; only BEGIN_CHARGE and STOP_CHARGE
     * have side effects, and every real change ends with NotifyChargerUIStateChanged.
     */
    private void updateUIState(PeakMessage.UI_STATE newValue) {
        if (newValue == _uiState) return;

        _uiState = newValue;

        HashMap<String, Object> extras = new HashMap<String, Object>();
        extras.put("charger", this.charger);
        extras.put("focusPort", this);

        switch (_uiState) {
            // Clears the predictions so a new charge starts its estimates from scratch.
            case BEGIN_CHARGE:
                // clear progress
                _mainViewModel.notificationCenter.postNotificationName("NotifyChargerChargingStarted", extras);
                resetChargeValues();
                break;

            case STOP_CHARGE:
                // clear progress
                _userStoppedCharging = true;
                // Stored for updatePortState, which mutes the battery-connected notice for 5 s
                // after this; the flag also marks the next saved log as Interrupted.
                _stopChargeTime = TimeUtil.elapsedTimeSeconds();
                _mainViewModel.notificationCenter.postNotificationName("NotifyChargerChargingStopped", extras);
                resetChargeValues();
                break;

            default:
                break;
        }

        if (_uiState != null) {
            MainViewModel.i.log(Log.INFO, TAG, String.format(
                    "CHARGEPORT[%s][%d]:UISTATE: %s",
                    charger.connectionId(),
                    portReference.getVal(),
                    _uiState.name()));
        }

        _mainViewModel.notificationCenter.postNotificationName("NotifyChargerUIStateChanged", extras);
    }

    /**
     * Called on BEGIN_CHARGE, STOP_CHARGE and the heartbeat's charge-start edge; it clears
     * progress, the NiMH LED schedule and the LiPo phase, but leaves the _orig and _last
     * prediction durations and the start timestamp in place.
     */
    private void resetChargeValues() {
        _lastLevelStartTime = 0;
        _nextLevelTargetTime = 0;
        chargingProgressPct = 0;
        chargingTimeRemaining = 0;
        _lastChargingTime = 0;
        _lastRemainingDistanceV = 0;
        estimatedOriginalChargeTime = 0.0;
        _lipoChargePhase = LiPoChargePhase.Idle;
        _chargeProgress = null;
        _lastChargeProgress = null;
        _startingLEDProgress = null;
        _lastChargeMahInput = 0;
        _lastChargeDuration = 0;
        _est_CV_Midpoint = 0.0;
    }

    /**
     * Keeps the 20 CSV files whose names sort newest by their trailing digits and deletes the rest
     * from the CSV folder.
     */
    private void csvCleanup()
    {
        final String csvFolder = _mainViewModel.getCSVFolderPath();
        final File directory = new File(csvFolder);

        File[] files = directory.listFiles();

        Arrays.sort(files, (lhsFile, rhsFile) -> {
            // The hyphen and the single character after it are skipped and group 1 takes the
            // digits up to .csv; for stamps of equal length the string comparison matches numeric
            // order.
            final String pattern = "-[^-]([0-9]+)\\.csv$";

            final String lhsFilename = lhsFile.getName();
            final String rhsFilename = rhsFile.getName();

            final Pattern regex = Pattern.compile(pattern);
            final Matcher lhsmatches = regex.matcher(lhsFilename);
            final Matcher rhsmatches = regex.matcher(rhsFilename);

            if (lhsmatches.find() && rhsmatches.find()) {
                final String lhsTimestamp = lhsmatches.group(1);
                final String rhsTimeStamp = rhsmatches.group(1);

                // Arguments are swapped so larger stamps sort first; a name without a match
                // compares equal to everything.
                return rhsTimeStamp.compareTo(lhsTimestamp);
            } else {
                return 0;
            }
        });

        // With 23 files, indexes 20 to 22 are deleted; 20 or fewer leaves the folder untouched.
        if (files.length > 20) {
            for (int i = 20; i < files.length; i++) {
                if (files[i].exists()) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Returns display text, checking disconnection, balancing and the no-voltage NiMH error before
     * uiStatus; an empty string comes back when nothing matches.
     */
    public String portStatus() {
        String localized = "";

        if (!charger.ready()) {
            localized = StringUtil.loc(R.string.ChargePort_PortStatus_Disconnected);
        } else if (_chargeState == PeakMessage.CHARGE_STATE.BATT_BALANCE_LIPO) {
            localized = StringUtil.loc(R.string.ChargePort_PortStatus_Balancing);
        } else if ((_chargeState == PeakMessage.CHARGE_STATE.ERROR_BATT) && (portState == PeakMessage.PORT_STATE.NIMH_NO_VOLTAGE_BATTERY_DETECTED)) {
            localized = StringUtil.loc(R.string.ChargePort_PortStatus_BatteryVoltageError);
        } else if (uiStatus != ChargerPortUIStatus.Invalid) {
            switch (uiStatus) {
                case ReadyToCharge:
                    localized = StringUtil.loc(R.string.ChargePort_PortStatus_ReadyToCharge);
                    break;

                case PlugInBattery:
                    localized = StringUtil.loc(R.string.ChargePort_PortStatus_NoBatteryConnected);
                    break;

                case UserConfigurationRequired:
                    localized = StringUtil.loc(R.string.ChargePort_PortStatus_ChargeSetupRequired);
                    break;

                case Charging1of4:
                case Charging2of4:
                case Charging3of4:
                case Charging4of4:
                    // All four charging quarters share one text, with storage charges named
                    // separately.
                    localized = isStorageCharge() ? StringUtil.loc(R.string.ChargePort_ChargeState_StorageChargeBegin) : StringUtil.loc(R.string.ChargePort_PortStatus_Charging);
                    break;

                case ChargingCompleted:
                    localized = StringUtil.loc(R.string.ChargePort_PortStatus_ChargingCompleted);
                    break;

                case ChargingError:
                    localized = StringUtil.loc(R.string.ChargePort_PortStatus_ChargingError);
                    break;

                case OtherError:
                    localized = StringUtil.loc(R.string.ChargePort_PortStatus_OtherError);
                    break;

                case BatteryChemistryError:
                    localized = StringUtil.loc(R.string.ChargePort_PortStatus_BatteryChemistryError);
                    break;

                case BatteryVoltageError:
                    localized = StringUtil.loc(R.string.ChargePort_PortStatus_BatteryVoltageError);
                    break;

                case ChargeTimeoutError:
                    localized = StringUtil.loc(R.string.ChargePort_PortStatus_ChargeTimeoutError);
                    break;

                case TagError:
                    localized = StringUtil.loc(R.string.ChargePort_PortStatus_TagError);
                    break;

                case TagErrorNoV:
                    localized = StringUtil.loc(R.string.ChargerView_PortState_NiMHNoVoltageBatteryDetected);
                    break;

                case HighTempError:
                    localized = StringUtil.loc(R.string.Charger_Status_OverTempError);
                    break;

                case PowerSupplyVoltageError:
                    localized = StringUtil.loc(R.string.Charger_Status_PowerSupplyError);
                    break;

                case NoCalibration:
                    localized = StringUtil.loc(R.string.ChargePort_ChargeState_NoCalibration);
                    break;
            }
        } else if (_chargeState == PeakMessage.CHARGE_STATE.ERROR_BATT) {
            localized = StringUtil.loc(R.string.ChargePort_PortStatus_BatteryError);
        }

        return localized;
    }

    /**
     * True only for the two detected states; batteryReadyToCharge adds the charge-state and config
     * checks.
     */
    public boolean batteryReady() {
        return ((portState == PeakMessage.PORT_STATE.BATTERY_DETECTED) || (portState == PeakMessage.PORT_STATE.LIPO_BATTERY_DETECTED));
    }

    public boolean batteryReadyToCharge() {
        // A low-voltage NiMH config counts as ready even though the port reports no battery and a
        // battery error; every other case needs a detected battery, READY_TO_CHARGE and a known
        // chemistry.
        if ((portState == PeakMessage.PORT_STATE.BATTERY_NOT_DETECTED) && (_chargeState == PeakMessage.CHARGE_STATE.ERROR_BATT) && ((batteryConfig != null) && (batteryConfig.chemistry == PeakMessage.CHEMISTRY.LOW_V_NIMH))) {
            return true;
        }

        if (!batteryReady()) return false;
        if (_chargeState != PeakMessage.CHARGE_STATE.READY_TO_CHARGE) return false;
        if (batteryConfig == null) return false;
        if (batteryConfig.chemistry == PeakMessage.CHEMISTRY.INVALID) return false;

        return true;
    }

    /**
     * Any state other than BATTERY_NOT_DETECTED counts, ERROR included.
     */
    public boolean batteryConnected() {
        return (portState != PeakMessage.PORT_STATE.BATTERY_NOT_DETECTED);
    }

    /**
     * The heartbeat flag is reported only while the link is up and ready, so a dropped connection
     * reads as not charging without waiting for another heartbeat.
     */
    public boolean charging() {
        if (!charger.bleConnected()) return false;
        if (!charger.ready()) return false;

        return _charging;
    }

    /**
     * Judged from the stored port and charge states, unlike charging(), which uses the heartbeat
     * flag.
     */
    public boolean trickleCharging() {
        if (!charger.bleConnected()) return false;
        if (!charger.ready()) return false;

        if ((portState == PeakMessage.PORT_STATE.CHARGING) && (_chargeState == PeakMessage.CHARGE_STATE.TRICKLE_CHARGE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stopping is offered only during active charging with a known charge state outside trickle.
     */
    public boolean canStopCharging()
    {
        return (charging() && (_chargeState != null) && (_chargeState != PeakMessage.CHARGE_STATE.TRICKLE_CHARGE));
    }

    /**
     * Configuration is blocked while charging or trickle charging, and while the port is in ERROR
     * or CHARGING_COMPLETED.
     */
    public boolean canConfigure() {
        boolean allowed = !charging();
        allowed = allowed && (portState != PeakMessage.PORT_STATE.ERROR);
        allowed = allowed && (portState != PeakMessage.PORT_STATE.CHARGING_COMPLETED);
        allowed = allowed && !trickleCharging();

        return allowed;
    }

    /**
     * Stop goes out without a device-mode check or a look at the send result; the charger's
     * following UI and port states report the outcome.
     */
    public void stopCharging() {
        if (!charger.ready()) return;

        if (charger.peakLinkVersion <= 1) {
            final PeakMessage_Stop_v1 message = new PeakMessage_Stop_v1();
            charger.sendMessage(message);
        } else {
            final PeakMessage_Stop_v2 message = new PeakMessage_Stop_v2(this.portReference);
            charger.sendMessage(message);
        }
    }

    /**
     * Skipped in bootloader mode and during a firmware update; the message names the lit port, so
     * an unfocused port sends OFF.
     */
    private void sendFocus() {
        if (charger.deviceMode() == PeakMessage.DEVICE_MODE.BOOTLOADER) return;
        if (charger.firmwareUpdateInProgress) return;

        PeakMessage.ACTIVE_FOCUS_LED_STATE ledState = PeakMessage.ACTIVE_FOCUS_LED_STATE.OFF;
        if (_focused) {
            if (portReference == PeakMessage.PORT_REFERENCE.PORT_0) {
                ledState = PeakMessage.ACTIVE_FOCUS_LED_STATE.ON_PORT_0;
            } else if (portReference == PeakMessage.PORT_REFERENCE.PORT_1) {
                ledState = PeakMessage.ACTIVE_FOCUS_LED_STATE.ON_PORT_1;
            }
        }

        final PeakMessage_Focus_Led_Set_v1 message = new PeakMessage_Focus_Led_Set_v1(ledState);
        if (charger.sendMessage(message)) {
            MainViewModel.i.log(Log.DEBUG, TAG, String.format("Sent led focus message: %s for port: %s", (_focused) ? "On" : "Off", this.portReference.name()));
        }
    }

    /**
     * The LED message is sent before the notification; the extras key charger holds this port, not
     * the charger.
     */
    public void setFocused(boolean focused) {
        _focused = focused;

        sendFocus();

        // post notification
        HashMap<String, Object> extras = new HashMap<String, Object>();
        extras.put("charger", this);
        _mainViewModel.notificationCenter.postNotificationName("NofifyChargerPortFocusChanged", extras);
    }

    /**
     * Required by NotificationObserver; incoming notifications are not acted on.
     */
    @Override
    public void handleNotification(final String notificationName, HashMap<String, Object> userInfo) {
    }

    public boolean focused() { return _focused; }

    public boolean isId() { return (batteryConfig != null) && (batteryConfig.id_batt != 0); }

    /**
     * LiPo is taken from the port state first; failing that, an identified battery counts with
     * ID_LIPO chemistry and an unidentified one with LEGACY_LIPO unless the port reports a
     * no-voltage NiMH, and either kind counts when the config gives both a max cell voltage and a
     * cell count.
     */
    public boolean isLiPoDetected() {
        boolean detected = (portState == PeakMessage.PORT_STATE.LIPO_BATTERY_DETECTED);

        if (!detected && isId() && (batteryConfig != null)) {
            detected = (batteryConfig.chemistry == PeakMessage.CHEMISTRY.ID_LIPO);
            detected = detected || ((batteryConfig.max_lipo_cell_voltage > 0) && (batteryConfig.cell_count > 0));
        } else if (!detected && (portState != PeakMessage.PORT_STATE.NIMH_NO_VOLTAGE_BATTERY_DETECTED) && (batteryConfig != null)) {
            detected = (batteryConfig.chemistry == PeakMessage.CHEMISTRY.LEGACY_LIPO);
            detected = detected || ((batteryConfig.max_lipo_cell_voltage > 0) && (batteryConfig.cell_count > 0));
        }

        return detected;
    }

    /**
     * Returns the highest charge rate in amps offered for a pack of the given voltage and cell
     * count. LiPo starts from the model's stored rate and is capped by voltage and by per-model
     * cell limits; other packs start at 5 A and are capped by voltage and cell count. It also
     * writes to the charger's model record, as below.
     */
    public double chargeRateMax(double voltage, int cellCount)
    {
        double max = 5.0;

        if (isLiPoDetected()) {
            max = charger.coreCharger.get_model().get_maxRateValue();
        }

        isLiPoDetected();

        // Raise the model's stored max rate to the LiPo port limit when it is lower
        if (isLiPoDetected()) {
            // A dual charger is raised to 16 A and a single one to 12 A when the stored rate is
            // lower, and the port count is filled in if it was zero, so later reads of the model
            // see these values.
            int maxRate = Charger.isDual(charger.modelReference) ? 16 : 12;

            if (maxRate > max) {
                charger.coreCharger.get_model().set_maxRateValue(maxRate);

                if (charger.coreCharger.get_model().get_portsValue() == 0) {
                    charger.coreCharger.get_model().set_portsValue(Charger.isDual(charger.modelReference) ? 2 : 1);
                }

                max = maxRate;
            }

        }

        if (isLiPoDetected()) {
            // limit LiPo based on voltage
            max = Math.min(max, voltage * 2);

            // The per-model limit uses the model value stored in the charger record; an unknown
            // value skips it and keeps the voltage cap. Example: a dual model at 16 A with 7.4 V
            // and 2 cells gives min(16, 14.8) = 14.8, and the 2-cell cap of 16 leaves 14.8.
            PeakMessage.MODEL_REFERENCE modelReference = PeakMessage.MODEL_REFERENCE.fromVal(charger.coreCharger.get_model().get_modelValue());
            // limit LiPo based on cell count per model
            if (modelReference != null) {
                // Cell counts without a case keep the voltage-limited rate.
                switch (modelReference) {
                    case EZ_PEAK_LIVE_DUAL_CHARGER:
                        switch (cellCount) {
                            case 2:
                            case 3:
                                max = Math.min(max, 16);
                                break;
                            case 4:
                                max = Math.min(max, 13.4);
                                break;
                        }
                        break;

                    default:
                        switch (cellCount) {
                            case 2:
                                max = Math.min(max, 12);
                                break;
                            case 3:
                                max = Math.min(max, 9);
                                break;
                            case 4:
                                max = Math.min(max, 6.7);
                                break;
                        }
                        break;
                }
            }
        } else {
            // Below 4.2 V the rate is capped at the whole volts plus one: 3.5 V gives min(5, 3 +
            // 1) = 4 A.
            if (voltage < 4.2) {
                double floorVoltage = Math.floor(voltage);
                max = Math.min(max, floorVoltage + 1);
            }

            // Then 6 cells cap at 2 A below 3.0 V, 4 A up to 4.3 V and 5 A above; 7 or 8 cells cap
            // at 4 A below 4.3 V and 5 A otherwise; other counts add no cap.
            switch (cellCount) {
                case 6:
                    if (voltage < 3.0) {
                        max = Math.min(max, 2);
                    } else if (voltage <= 4.3) {
                        max = Math.min(max, 4);
                    } else {
                        max = Math.min(max, 5);
                    }
                    break;

                case 7:
                case 8:
                    if (voltage < 4.3) {
                        max = Math.min(max, 4);
                    } else {
                        max = Math.min(max, 5);
                    }
                    break;
            }
        }

        return max;
    }

    /**
     * Counts from _chargingStartTimestamp, which handleMessageChargePortInfo moves back to the
     * charger's reported duration; returns 0 when not charging.
     */
    public double chargingTimeInSeconds() {
        double retVal = 0.0;

        if (charging()) {
            final long timeStamp = TimeUtil.unixEpochTimeMilliseconds();
            final long elapsedMilliseconds = timeStamp - _chargingStartTimestamp;
            retVal = elapsedMilliseconds / 1000.0;
        }

        return retVal;
    }

    public final PeakMessage.UI_STATE uiState() {
        return _uiState;
    }

    public final PeakMessage.CHARGE_STATE chargeState() {
        return _chargeState;
    }

    /**
     * A storage charge needs LiPo detection and a config whose LiPo option is STORAGE.
     */
    public boolean isStorageCharge() {
        return (isLiPoDetected()) && (batteryConfig != null) && (batteryConfig.lipo_option == PeakMessage.LIPO_OPTION.STORAGE);
    }
    // endregion

    // region Peak Link message handlers
    @Override
    public void handleMessage(PeakMessage peakMessage, Charger charger) {
        // Messages from any other charger instance are ignored.
        if (peakMessage == null) return;
        if (charger != this.charger) return;

        // Each v1 message is rebuilt in its v2 form so the handlers below deal with one shape.
        switch (peakMessage.msgId) {
            case HEARTBEAT_CHARGER_MAIN: {
                PeakMessage_Heartbeat_Charger_Main_v2 message = null;
                if (peakMessage instanceof PeakMessage_Heartbeat_Charger_Main_v1) {
                    PeakMessage_Heartbeat_Charger_Main_v1 heartbeat1Message = (PeakMessage_Heartbeat_Charger_Main_v1) peakMessage;
                    // The v2 heartbeat is built from the v1 fields, with BATTERY_NOT_DETECTED and
                    // zero filling the values v1 lacks.
                    message = new PeakMessage_Heartbeat_Charger_Main_v2(heartbeat1Message.peaklink_version,
                            heartbeat1Message.temperature,
                            heartbeat1Message.port_state,
                            PeakMessage.PORT_STATE.BATTERY_NOT_DETECTED,
                            (short) 0,
                            heartbeat1Message.run_time);
                } else if (peakMessage instanceof PeakMessage_Heartbeat_Charger_Main_v2) {
                    message = (PeakMessage_Heartbeat_Charger_Main_v2) peakMessage;
                }

                // Heartbeats are not filtered by port, as each one carries both ports' states.
                if (message != null) {
                    handleMessageHeartbeatChargerMain(message);
                }
                break;
            }

            case ALERT: {
                PeakMessage_Alert_v2 message = null;
                if (peakMessage instanceof PeakMessage_Alert_v1) {
                    PeakMessage_Alert_v1 alert1 = (PeakMessage_Alert_v1) peakMessage;
                    // A v1 alert is taken as port 0, so a port-1 object never acts on v1 alerts.
                    message = new PeakMessage_Alert_v2(alert1.alert, PeakMessage.PORT_REFERENCE.PORT_0, alert1.reference);
                } else if (peakMessage instanceof PeakMessage_Alert_v2) {
                    message = (PeakMessage_Alert_v2) peakMessage;
                }

                if (message != null) {
                    // Only handle messages that are intended for this charge port.
                    if (message.port_ref == this.portReference) {
                        handleMessageAlert(message);
                    }
                }
                break;
            }

            case CHARGE_PORT_INFO_RESULT: {
                PeakMessage_Charge_Port_Info_Result_v2 message = null;
                if (peakMessage instanceof PeakMessage_Charge_Port_Info_Result_v1) {
                    message = new PeakMessage_Charge_Port_Info_Result_v2();
                    PeakMessage_Charge_Port_Info_Result_v1 port_info_result_v1 = (PeakMessage_Charge_Port_Info_Result_v1) peakMessage;

                    message.status = port_info_result_v1.status;
                    message.port_ref = PeakMessage.PORT_REFERENCE.PORT_0;
                    message.port_state = port_info_result_v1.port_state;
                    message.charge_state = port_info_result_v1.charge_state;
                    message.ui_state = port_info_result_v1.ui_state;
                    message.charge_progress = port_info_result_v1.charge_progress;
                    message.error = port_info_result_v1.error;
                    message.voltage = port_info_result_v1.voltage;
                    message.voltage_cell_1 = port_info_result_v1.voltage_cell_1;
                    message.voltage_cell_2 = port_info_result_v1.voltage_cell_2;
                    message.voltage_cell_3 = port_info_result_v1.voltage_cell_3;
                    message.voltage_cell_4 = port_info_result_v1.voltage_cell_4;
                    message.amps = port_info_result_v1.amps;

                    // Fields missing from v1 are zeroed: a zero pre-charge cell 1 keeps the stored
                    // pre-charge voltages, and a zero mAh count holds back the NiMH estimate,
                    // which needs mAh above zero.
                    message.cell_discharge_state = 0;
                    message.charge_duration = 0;
                    message.pre_charge_voltage_cell_1 = 0;
                    message.pre_charge_voltage_cell_2 = 0;
                    message.pre_charge_voltage_cell_3 = 0;
                    message.pre_charge_voltage_cell_4 = 0;
                    message.mah_input = 0;
                    message.cell_discharge_state = 0;
                } else if (peakMessage instanceof PeakMessage_Charge_Port_Info_Result_v2) {
                    message = (PeakMessage_Charge_Port_Info_Result_v2) peakMessage;
                }

                // Results with a non-OK status are dropped before the port check.
                if ((message != null) && (message.status == PeakMessage.STATUS.OK)) {
                    // Only handle messages that are intended for this charge port.
                    if (message.port_ref == portReference) {
                        handleMessageChargePortInfo(message);
                    }
                }
                break;
            }

            case BATTERY_CONFIG_RESULT: {
                PeakMessage_Battery_Config_Result_v2 message = null;
                if (peakMessage instanceof PeakMessage_Battery_Config_Result_v1) {
                    PeakMessage_Battery_Config_Result_v1 battery_config_result_v1 = (PeakMessage_Battery_Config_Result_v1) peakMessage;
                    message = new PeakMessage_Battery_Config_Result_v2();
                    message.status = battery_config_result_v1.status;
                    message.port_ref = PeakMessage.PORT_REFERENCE.PORT_0;
                    message.id_batt = battery_config_result_v1.id_batt;
                    message.chemistry = battery_config_result_v1.chemistry;
                    message.cell_count = battery_config_result_v1.cell_count;
                    message.charge_current = battery_config_result_v1.charge_current;
                    message.crating = battery_config_result_v1.crating;
                    message.mah_rating = battery_config_result_v1.mah_rating;
                    message.brand = battery_config_result_v1.brand;
                    message.max_lipo_cell_voltage = battery_config_result_v1.max_lipo_cell_voltage;
                    // Fixed-length arrays are copied at the v2 length constants; v1 has no ID
                    // version or manufacture date, so both become zero.
                    System.arraycopy(battery_config_result_v1.model_num, 0, message.model_num, 0, PeakMessage_Battery_Config_Result_v2.MODEL_NUM_LENGTH);
                    message.charge_count = battery_config_result_v1.charge_count;
                    message.discharge_count = battery_config_result_v1.discharge_count;
                    message.charger_error_code = battery_config_result_v1.charger_error_code;
                    message.lipo_option = battery_config_result_v1.lipo_option;
                    System.arraycopy(battery_config_result_v1.battery_uid, 0, message.battery_uid, 0, PeakMessage_Battery_Config_Result_v2.BATTERY_UID_LENGTH);
                    message.battery_id_version = 0;
                    message.battery_manufacture_date = 0;
                } else if (peakMessage instanceof PeakMessage_Battery_Config_Result_v2) {
                    message = (PeakMessage_Battery_Config_Result_v2) peakMessage;
                }

                if ((message != null) && (message.status == PeakMessage.STATUS.OK)) {
                    // Only handle messages that are intended for this charge port.
                    if (message.port_ref == portReference) {
                        handleMessageBatteryConfig(message);
                    }
                }
                break;
            }

        }
    }

    /**
     * Stores the config, refreshes the ready text, decodes the manufacture date and leaves
     * _batteryConfigChanged for the next heartbeat to post as NotifyChargerBatteryConfigChanged.
     */
    private void handleMessageBatteryConfig(PeakMessage_Battery_Config_Result_v2 message) {
        if (_settingBatteryConfig) {
            _settingBatteryConfig = false;
        }

        batteryConfig = message;

        // The ready text depends on whether a chemistry is set, so a config result during
        // READY_TO_CHARGE updates it without waiting for a charge-state change.
        if (_chargeState == PeakMessage.CHARGE_STATE.READY_TO_CHARGE) {
            if (message.chemistry == PeakMessage.CHEMISTRY.INVALID) {
                chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ReadyToCharge_ConfigRequired);
            } else {
                chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ReadyToCharge);
            }
        }

        // The low 9 bits hold the day and the bits above count years past 2013: a raw value of
        // 1029 gives day 1029 & 511 = 7 and a year offset of 1029 >> 9 = 2.
        int manufactureDay = (message.battery_manufacture_date & 0x01ff);
        int manufactureYear = (message.battery_manufacture_date >> 9) + 2013;
        batteryManufactureDate = String.format(Locale.US, "%d/%d", manufactureYear, manufactureDay);

        MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "batt date: %s", Integer.toBinaryString(message.battery_manufacture_date)));

        // Not posted here; the heartbeat handler posts it and clears the flag.
        _batteryConfigChanged = true;
    }

    /**
     * UI-state alerts go through updateUIState, so alerts and port-info results share one change
     * check.
     */
    private void handleMessageAlert(PeakMessage_Alert_v2 message) {
        switch (message.alert) {
            case UI_STATE_CHANGED: {
                // The alert's reference is read as a UI_STATE value; an unknown value gives null
                // and is ignored.
                PeakMessage.UI_STATE uiState = PeakMessage.UI_STATE.fromVal((int) message.reference);
                if (uiState != null) {
                    updateUIState(uiState);
                }
                break;
            }

            case BATTERY_CONFIG_UPDATED:
                // The battery config changed on the charger, so fetch it again.
                requestBatteryConfig();
                break;

            default:
                break;
        }
    }

    /**
     * Appends the buffered CSV lines to cellcapture.csv in the CSV folder, creating the folder if
     * needed, then clears the buffer and prunes the folder to 20 files.
     */
    private void writeVoltageCSV()
    {
        final String csvFolder = _mainViewModel.getCSVFolderPath();
        final File directory = new File(csvFolder);

        if (directory.exists() || directory.mkdirs()) {
            final Date now = new Date();
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            final String timeStamp = simpleDateFormat.format(now);

            // The format has no placeholders, so the extra arguments are ignored and the name is
            // the same on every call; the append mode below therefore collects every capture in
            // one file.
            final String fileName = String.format(Locale.getDefault(), "cellcapture.csv", this.charger.name(), timeStamp);
            final String fullPath = String.format(Locale.getDefault(), "%s%s", csvFolder, fileName);
            final File file = new File(fullPath);

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file, true);
                final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);

                for (String line : _chargeInfoCSVData) {
                    outputStreamWriter.write(line);
                }

                final String cell1message = String.format(Locale.US, "%s, %f, %s",  portReference.name(), batteryVoltageCell1, Math.abs(4.2 - batteryVoltageCell1) > 0.01 ? "out of range" : "in range");
                final String cell2message = String.format(Locale.US, "%s, %f, %s",  portReference.name(), batteryVoltageCell2, Math.abs(4.2 - batteryVoltageCell2) > 0.01 ? "out of range" : "in range");
                final String cell3message = String.format(Locale.US, "%s, %f, %s",  portReference.name(), batteryVoltageCell3, Math.abs(4.2 - batteryVoltageCell3) > 0.01 ? "out of range" : "in range");
                final String cell4message = String.format(Locale.US, "%s, %f, %s",  portReference.name(), batteryVoltageCell4, Math.abs(4.2 - batteryVoltageCell4)  > 0.01 ? "out of range" : "in range");


                // The buffer is cleared only after a successful close; an IOException is reported
                // to Crashlytics and the lines stay for the next write.
                outputStreamWriter.close();
                _chargeInfoCSVData.clear();
            } catch (IOException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            csvCleanup();
        }
    }

    /**
     * Handles this port's OK port-info result: syncs timing with the charger, applies UI and port
     * state, rebuilds the charge-state text when state or error changes, stores measurements,
     * refreshes the NiMH, storage or LiPo prediction and, with a config, adds a CSV row, a logger
     * sample and any pending CSV file. NotifyChargerChargeStateChanged goes out at the end when
     * the state or error changed or the voltage crossed zero.
     */
    private void handleMessageChargePortInfo(PeakMessage_Charge_Port_Info_Result_v2 message) {
        if (message == null) return;

        final HashMap<String, Object> extras = new HashMap<>();
        extras.put("charger", this.charger);
        extras.put("focusPort", this);

        MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.getDefault(), "Charge port info message received on port %s", this.portReference.name()));

        // If the charger reports 30 s of charging but the local start was 10 s ago, the start
        // moves back 20 s so elapsed time reads 30 s; a local start already earlier than the
        // reported duration is kept.
        final long currentTimestamp = TimeUtil.unixEpochTimeMilliseconds();
        _lastChargeDuration = message.charge_duration;
        _lastChargeMahInput = message.mah_input;

        // Move the charging start timestamp back to match the duration reported by the charger
        if ((currentTimestamp - _chargingStartTimestamp) < _lastChargeDuration * 1000) {
            _chargingStartTimestamp = currentTimestamp - _lastChargeDuration * 1000;
        }

        final long deltaMs = currentTimestamp - _chargingStartTimestamp;
        // _lastChargingTime is the elapsed charge time in seconds that the prediction code uses
        // for its thresholds.
        _lastChargingTime = deltaMs / 1000.0;

        MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.getDefault(), "Charge state[%s]: %s on %s", portReference.name(), message.port_state.name(), this.charger.connectionId()));

        // UI state goes first, so a BEGIN_CHARGE reset of the predictions has already happened
        // when this result's port state and predictions are processed.
        updateUIState(message.ui_state);

        updatePortState(message.port_state);

        boolean isDataDifferent = false;

        // Text is rebuilt when the charge state or the error code differs from the stored one; a
        // null charge state skips all of this and keeps the stored state.
        if ((message.charge_state != null) && ((_chargeState != message.charge_state) || (_lastError != message.error))) {
            isDataDifferent = true;

            if (message.charge_state != null) {
                switch (message.charge_state) {
                    case POWERUP:
                    case POWERUP_WAIT:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_PowerUp);
                        break;
                    case INIT:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_Init);
                        break;
                    case UNPLUG_WAIT:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_UnplugWait);
                        break;
                    case WAITING_BATT_PLUGIN:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_WaitingBattPlugin);
                        break;
                    case BATT_DETECTED:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_BattDetected);
                        break;
                    case BATT_DETECTED_POST:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_BattDetectedPost);
                        break;
                    case PROCESS_TAG:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ProcessTag);
                        break;
                    // Shows the config-required text until a config with a chemistry is known;
                    // handleMessageBatteryConfig updates it later if needed.
                    case READY_TO_CHARGE:
                        if ((batteryConfig != null) && (batteryConfig.chemistry != PeakMessage.CHEMISTRY.INVALID)) {
                            chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ReadyToCharge);
                        } else {
                            chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ReadyToCharge_ConfigRequired);
                        }
                        break;
                    case CHRG_STARTUP_WAIT:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargeStartup);
                        break;
                    case CHRG_STARTING:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargeStarting);
                        break;
                    case CHRGING_BATT_EXTREME_LOW:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargingBattExtremeLow);
                        break;
                    case CHRGING_BATT_TOO_LOW:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargingBattTooLow);
                        break;
                    case CHARGING_START_STEP1:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargeStarting);
                        break;
                    case CHARGING_START_STEP1_OFF:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargeStarting);
                        break;
                    case CHARGING_START_STEP3:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargeStarting);
                        break;
                    case CHARGING_BATT_PRE_LIPO:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargingBattPreLiPo);
                        break;
                    case CHARGING_BATT_NORM_LIPO_SETUP:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargingBattNormLiPoSetup);
                        break;
                    case CHARGING_BATT_NORM_LIPO:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargingBattNormLiPo);
                        break;
                    case CHARGING_BATT_CV_LIPO:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargingBattCVLiPo);
                        break;
                    case BATT_BALANCE_LIPO:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_BattBalanceLiPo);
                        break;
                    case BATT_CHK_FULL_LIPO:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_BattChkFullLiPo);
                        break;
                    case CHARGING_BATT_NORM:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargingBattNorm);
                        break;
                    case STORAGE_CHARGE_SETUP:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_StorageChargeSetup);
                        break;
                    case STORAGE_CHARGE_BEGIN:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_StorageChargeBegin);
                        break;
                    case CHRG_RESTART:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargeRestart);
                        break;
                    case CHARGING_USER_STOP:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargingUserStop);
                        break;
                    // Done and completed-idle states force progress to 1; trickle does so only
                    // while the port still reports CHARGING.
                    case CHARGING_DONE:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargingDone);
                        this.chargingProgressPct = 1.0;
                        break;
                    case TRICKLE_CHARGE:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_TrickleCharge);
                        if (portState == PeakMessage.PORT_STATE.CHARGING) {
                            this.chargingProgressPct = 1.0;
                        }
                        break;
                    case TRICKLE_CHARGE_OFF:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_TrickleChargeOff);
                        break;
                    case CHARGING_OFF_IDLE:
                        if (portState == PeakMessage.PORT_STATE.CHARGING_COMPLETED) {
                            chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargingCompleted);
                            this.chargingProgressPct = 1.0;
                        } else {
                            chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargingOffIdle);
                        }
                        break;
                    case CALIBRATION_SETUP:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_CalibrationSetup);
                        break;
                    case CALIBRATION:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_Calibration);
                        break;
                    case USER_JUMPSTART_SET:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_UserJumpstartSet);
                        break;
                    case USER_JUMPSTART_VOLT:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_UserJumpstartVolt);
                        break;
                    case ERROR_BATT:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ErrorBatt);
                        break;
                    case LOW_BATT_ERROR:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_LowBattError);
                        break;
                    case _90MIN_ERR_TIMEOUT:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_90MinErrTimeout);
                        break;
                    case CHARGING_ERR_TAG:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargingErrTag);
                        break;
                    case CHARGING_ERR_CHEM:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargingErrChem);
                        break;
                    case CHARGING_WRG_BATT_V:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargingWrgBattV);
                        break;
                    case ERROR_CHARGER:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ErrorCharger);
                        break;
                    case PS_V_ERR:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_PSVError);
                        break;
                    case TEMP_ERROR:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_TempError);
                        break;
                    case NO_CALIBRATION:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_NoCalibration);
                        break;
                    case CHARGING_ERR_OTHER:
                        chargeStateString = StringUtil.loc(R.string.ChargePort_ChargeState_ChargingErrOther);
                        break;
                    default:
                        chargeStateString = "";
                        break;
                }

            } else {
                chargeStateString = "";
            }

            // The error is stored here and _chargeState after the text is posted, so both are
            // current for the next comparison.
            _lastError = message.error;

            // States that produced no text post nothing.
            if ((chargeStateString != null) && (chargeStateString.length() > 0)) {
                String localized = String.format(Locale.US, StringUtil.loc(R.string.ChargePort_ChargeState_Format), chargeStateString, charger.coreCharger.get_name());

                final HashMap<String, Object> localExtras = new HashMap<String, Object>();
                localExtras.put("text", localized);

                _mainViewModel.notificationCenter.postNotificationName("NotifyNotificationPosted", localExtras);
            }

            _chargeState = message.charge_state;
        }

        // Wire units are tenths of an amp and millivolts, so 45 becomes 4.5 A and 7400 becomes 7.4
        // V.
        this.batteryAmps = message.amps / 10.0f;

        float voltage = ((float)message.voltage / 1000.0f);

        // Only a switch between zero and non-zero voltage counts as a change: 0 to 7.4 V posts,
        // 7.4 to 7.5 V doesn't.
        if ((voltage != batteryVoltage) && ((batteryVoltage == 0) || (voltage == 0))) {
            isDataDifferent = true;
        }

        this.batteryVoltage = message.voltage / 1000.0;
        this.batteryVoltageCell1 = message.voltage_cell_1 / 1000.0;
        this.batteryVoltageCell2 = message.voltage_cell_2 / 1000.0;
        this.batteryVoltageCell3 = message.voltage_cell_3 / 1000.0;
        this.batteryVoltageCell4 = message.voltage_cell_4 / 1000.0;

        // Stored on every result, so update() maps the newest LED level to the charging quarters.
        _chargeProgress = message.charge_progress;

        // A zero cell 1, as in converted v1 results, keeps the previous pre-charge voltages.
        if (message.pre_charge_voltage_cell_1 > 0) {
            preChargeBatteryVoltageCell1 = message.pre_charge_voltage_cell_1 / 1000.0;
            preChargeBatteryVoltageCell2 = message.pre_charge_voltage_cell_2 / 1000.0;
            preChargeBatteryVoltageCell3 = message.pre_charge_voltage_cell_3 / 1000.0;
            preChargeBatteryVoltageCell4 = message.pre_charge_voltage_cell_4 / 1000.0;
        }

        // update predicted charge state for NiMH from the LED progress level
        if ((_lastChargeProgress != _chargeProgress) && (_chargeProgress != PeakMessage.CHARGE_PROGRESS.NULL) && (estimatedOriginalChargeTime != 0.0) && !isLiPoDetected()) {
            // Recomputed only on a new non-NULL LED level for a non-LiPo pack once an original
            // estimate exists; _lastLevelStartTime marks when this level began.
            _lastChargeProgress = _chargeProgress;
            _lastLevelStartTime = _lastChargingTime;

            // Remaining time is the share of the original estimate left, measured from the
            // starting level, and the next-level target splits it over the levels still ahead.
            // Starting at XLOW with an estimate of 3600 s, reaching LOW gives 2700 s remaining and
            // a 900 s target.
            if (_startingLEDProgress != null) {
                switch (_startingLEDProgress) {
                    case XLOW:
                        if (_chargeProgress == PeakMessage.CHARGE_PROGRESS.XLOW) {
                            chargingTimeRemaining = 1.0 * estimatedOriginalChargeTime;
                            _nextLevelTargetTime = chargingTimeRemaining / 4.0;
                        } else if (_chargeProgress == PeakMessage.CHARGE_PROGRESS.LOW) {
                            chargingTimeRemaining = 0.75 * estimatedOriginalChargeTime;
                            _nextLevelTargetTime = chargingTimeRemaining / 3.0;
                        } else if (_chargeProgress == PeakMessage.CHARGE_PROGRESS.MID) {
                            chargingTimeRemaining = 0.50 * estimatedOriginalChargeTime;
                            _nextLevelTargetTime = chargingTimeRemaining / 2.0;
                        } else if (_chargeProgress == PeakMessage.CHARGE_PROGRESS.HIGH) {
                            chargingTimeRemaining = 0.25 * estimatedOriginalChargeTime;
                            _nextLevelTargetTime = chargingTimeRemaining / 1.0;
                        }
                        break;

                    // Starting at LOW the shares are 0.66 and 0.33, so reaching MID with a 3600 s
                    // estimate gives 2376 s remaining and 1188 s to the next level.
                    case LOW:
                        if (_chargeProgress == PeakMessage.CHARGE_PROGRESS.LOW) {
                            chargingTimeRemaining = 1.0 * estimatedOriginalChargeTime;
                            _nextLevelTargetTime = chargingTimeRemaining / 3.0;
                        } else if (_chargeProgress == PeakMessage.CHARGE_PROGRESS.MID) {
                            chargingTimeRemaining = 0.66 * estimatedOriginalChargeTime;
                            _nextLevelTargetTime = chargingTimeRemaining / 2.0;
                        } else if (_chargeProgress == PeakMessage.CHARGE_PROGRESS.HIGH) {
                            chargingTimeRemaining = 0.33 * estimatedOriginalChargeTime;
                            _nextLevelTargetTime = chargingTimeRemaining / 1.0;
                        }
                        break;

                    // Starting at MID, reaching HIGH leaves half the estimate for the last level.
                    case MID:
                        if (_chargeProgress == PeakMessage.CHARGE_PROGRESS.MID) {
                            chargingTimeRemaining = 1.0 * estimatedOriginalChargeTime;
                            _nextLevelTargetTime = chargingTimeRemaining / 2.0;
                        } else if (_chargeProgress == PeakMessage.CHARGE_PROGRESS.HIGH) {
                            chargingTimeRemaining = 0.5 * estimatedOriginalChargeTime;
                            _nextLevelTargetTime = chargingTimeRemaining / 1.0;
                        }
                        break;

                    case HIGH:
                        if (_chargeProgress == PeakMessage.CHARGE_PROGRESS.HIGH) {
                            chargingTimeRemaining = 1.0 * estimatedOriginalChargeTime;
                            _nextLevelTargetTime = chargingTimeRemaining / 1.0;
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // Predictions, CSV rows and logger samples all need a config, so a result before the first
        // config only updates state and measurements.
        if ((batteryConfig != null)) {
            double capacityAh = 0.0;
            int cellCount = 0;
            double chargeRate = 0.0;
            boolean isLipo = false;
            boolean isFastPreCharge = false;
            boolean isStorage = false;
            double batteryStorageVoltage = 0.0;
            // power_watts is in hundredths of a watt, so 5000 gives 50 W.
            final double powerSupplyWatts = message.power_watts / 100.0;
            double preChargeBatteryVoltage = 0.0;

            // A profile capacity in mAh wins over the config: 5000 gives 5.0 Ah, and the config's
            // mah_rating 50 also gives 5.0 Ah.
            if ((coreProfile != null) && (coreProfile.get_capacityValue() > 0)) {
                capacityAh = (double)coreProfile.get_capacityValue() / 1000;
            } else {
                capacityAh = (double)batteryConfig.mah_rating / 10.0;
            }

            if ((coreProfile != null) && (coreProfile.get_cellsValue() > 0)) {
                cellCount = coreProfile.get_cellsValue();
            } else {
                cellCount = batteryConfig.cell_count;
            }

            // With no configured current, the measured amps stand in as the NiMH charge rate.
            if (batteryConfig.charge_current > 0) {
                chargeRate = (double) batteryConfig.charge_current / 10.0;
            } else {
                chargeRate = batteryAmps;
            }

            isLipo = isLiPoDetected();
            isFastPreCharge = (isLipo) && (batteryConfig.lipo_option == PeakMessage.LIPO_OPTION.FAST);
            isStorage = isStorageCharge();

            // Storage charges aim at 3.85 V per cell and full charges at 4.2 V; the target also
            // divides supply power into available current in the LiPo model.
            double maxCellVoltage = isStorage ? 3.85 : 4.2;

            if (isStorage) {
                // the storage prediction only applies when the pack starts above storage voltage
                batteryStorageVoltage = message.pre_charge_voltage_cell_1 / 1000.0;
                // A storage charge that starts at or below 3.85 V on cell 1 uses the regular LiPo
                // prediction instead.
                isStorage = (batteryStorageVoltage > 3.85);
            }

            // Predictions run only while the heartbeat says charging outside trickle; otherwise
            // the last values stay.
            if (_charging && !trickleCharging()) {
                if (isStorage) {
                    // Distances are summed over the first cellCount cells, up to four. Two cells
                    // starting at 4.10 V are 0.50 V from storage; at 4.00 V each, 0.30 V remains
                    // and 0.20 V has been traveled, giving progress 0.20 / 0.50 = 0.4.
                    double startingDistanceVolts = Math.abs(maxCellVoltage - message.pre_charge_voltage_cell_1 / 1000.0);

                    if (cellCount > 1) {
                        startingDistanceVolts += Math.abs(maxCellVoltage - message.pre_charge_voltage_cell_2 / 1000.0);
                    }

                    if (cellCount > 2) {
                        startingDistanceVolts += Math.abs(maxCellVoltage - message.pre_charge_voltage_cell_3 / 1000.0);
                    }

                    if (cellCount > 3) {
                        startingDistanceVolts += Math.abs(maxCellVoltage - message.pre_charge_voltage_cell_4 / 1000.0);
                    }

                    double remainingCapacityVolts = Math.abs(maxCellVoltage - message.voltage_cell_1 / 1000.0);

                    if (cellCount > 1) {
                        remainingCapacityVolts += Math.abs(maxCellVoltage - message.voltage_cell_2 / 1000.0);
                    }

                    if (cellCount > 2) {
                        remainingCapacityVolts += Math.abs(maxCellVoltage - message.voltage_cell_3 / 1000.0);
                    }

                    if (cellCount > 3) {
                        remainingCapacityVolts += Math.abs(maxCellVoltage - message.voltage_cell_4 / 1000.0);
                    }

                    // Progress and time move only once the pack is closer to the target than it
                    // was at the start.
                    if (remainingCapacityVolts < startingDistanceVolts) {
                        final double traveledVolts = startingDistanceVolts - remainingCapacityVolts;

                        // Progress waits for more than 2 s of charging and some voltage traveled.
                        if ((_lastChargingTime > 2.0) && (traveledVolts > 0)) {
                            chargingProgressPct = Math.max(0, Math.min(1, traveledVolts / (traveledVolts + remainingCapacityVolts)));
                        }

                        // extrapolate from the voltage traveled so far once enough data is collected
                        if ((_lastChargingTime > 5.0) && (traveledVolts > 0.025) && (_lastRemainingDistanceV != remainingCapacityVolts)) {
                            // Linear extrapolation at the average rate: 0.20 V in 100 s is 0.002
                            // V/s, so 0.30 V left predicts 150 s, and the first prediction sets
                            // the original estimate to 0.50 / 0.002 = 250 s. Results with an
                            // unchanged remaining distance are skipped.
                            final double voltSecond = traveledVolts / _lastChargingTime;
                            final double timePredicted = remainingCapacityVolts / voltSecond;
                            chargingTimeRemaining = _lastPredictedDuration = timePredicted;
                            MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.getDefault(), "charging time: %f / traveled: %f / remaining: %f / starting: %f / charge time remaining: %f", _lastChargingTime, traveledVolts, remainingCapacityVolts, startingDistanceVolts, chargingTimeRemaining));
                            if ((estimatedOriginalChargeTime == 0) && (chargingTimeRemaining > 0)) {
                                _origPredictedDuration = estimatedOriginalChargeTime = startingDistanceVolts / (traveledVolts / _lastChargingTime);
                            }

                            _lastRemainingDistanceV = remainingCapacityVolts;
                        }
                    }
                } else {
                    // Adaptive prediction over the HC, saturation and balance phases
                    if (isLipo) {
                        // These locals are filled only by the phase branches that need them.
                        double preChargeFullAverageCellVoltage = 0.0;
                        double preChargeImbalance = 0.0;
                        double ratedCapacityMah = 0.0;
                        double currentAverageCellVoltage = 0.0;
                        double currentImbalance = 0.0;
                        double mahInput = 0.0;
                        double demandedCurrent = 0.0;
                        double remainingHighCurrentFraction = 0.0;
                        double totalPredictedDuration = 0.0;

                        // First result in the high-current state: predicts the high-current,
                        // saturation and balance durations from pre-charge voltages and current,
                        // storing each as both the last and the original value.
                        if ((_lipoChargePhase != LiPoChargePhase.HC) && (_chargeState == PeakMessage.CHARGE_STATE.CHARGING_BATT_NORM_LIPO)) {
                            _lipoChargePhase = LiPoChargePhase.HC;
                            // Rated capacity in mAh: capacityAh 5.0 gives 5000.
                            ratedCapacityMah = capacityAh * 1000.0;

                            preChargeBatteryVoltage = message.pre_charge_voltage_cell_1 / 1000.0;
                            if (cellCount > 1) {
                                preChargeBatteryVoltage += message.pre_charge_voltage_cell_2 / 1000.0;
                            }
                            if (cellCount > 2) {
                                preChargeBatteryVoltage += message.pre_charge_voltage_cell_3 / 1000.0;
                            }
                            if (cellCount > 3) {
                                preChargeBatteryVoltage += message.pre_charge_voltage_cell_4 / 1000.0;
                            }

                            // Average over cellCount cells: 2 cells at 3.70 and 3.80 V give 3.75
                            // V.
                            preChargeFullAverageCellVoltage = preChargeBatteryVoltage / ((double)cellCount);

                            // The highest and lowest pre-charge cell voltages over the first
                            // cellCount cells give the imbalance: 3.80 − 3.70 = 0.10 V.
                            double maxPreChargeCellVoltage = 0;
                            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                                if (cellIndex == 0) {
                                    maxPreChargeCellVoltage = Math.max(maxPreChargeCellVoltage, message.pre_charge_voltage_cell_1 / 1000.0);
                                } else if (cellIndex == 1) {
                                    maxPreChargeCellVoltage = Math.max(maxPreChargeCellVoltage, message.pre_charge_voltage_cell_2 / 1000.0);
                                } else if (cellIndex == 2) {
                                    maxPreChargeCellVoltage = Math.max(maxPreChargeCellVoltage, message.pre_charge_voltage_cell_3 / 1000.0);
                                } else if (cellIndex == 3) {
                                    maxPreChargeCellVoltage = Math.max(maxPreChargeCellVoltage, message.pre_charge_voltage_cell_4 / 1000.0);
                                }
                            }

                            double minPreChargeCellVoltage = Double.MAX_VALUE;
                            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                                if (cellIndex == 0) {
                                    minPreChargeCellVoltage = Math.min(minPreChargeCellVoltage, message.pre_charge_voltage_cell_1 / 1000.0);
                                } else if (cellIndex == 1) {
                                    minPreChargeCellVoltage = Math.min(minPreChargeCellVoltage, message.pre_charge_voltage_cell_2 / 1000.0);
                                } else if (cellIndex == 2) {
                                    minPreChargeCellVoltage = Math.min(minPreChargeCellVoltage, message.pre_charge_voltage_cell_3 / 1000.0);
                                } else if (cellIndex == 3) {
                                    minPreChargeCellVoltage = Math.min(minPreChargeCellVoltage, message.pre_charge_voltage_cell_4 / 1000.0);
                                }
                            }

                            preChargeImbalance = maxPreChargeCellVoltage - minPreChargeCellVoltage;

                            // estimate the starting capacity fraction from the average cell voltage
                            final double startCapacityFactor = Math.pow(1.0 / (Math.exp(-94.0997 - (-25.2557) * preChargeFullAverageCellVoltage) + 1.0), 0.2523) * 1.022;
                            // A logistic curve in the average voltage, raised to a power and
                            // scaled, gives the starting capacity factor; that factor is scaled
                            // again, reduced by a small linear term in voltage, and floored at
                            // zero.
                            final double startingCC = (preChargeFullAverageCellVoltage) * (-0.01133345929646321) + (0.9624786665812971) * startCapacityFactor;
                            final double startCapacityFactorMinus210mV = Math.max(startingCC, 0);

                            // Current is limited by the configured rate and by supply power over
                            // the full pack voltage: 8.0 A configured, 50 W and 2 cells at 4.2 V
                            // give min(8.0, 50 / 8.4) ≈ 5.95 A.
                            final double availableCurrent = Math.min(batteryConfig.charge_current / 10.0, (powerSupplyWatts / (maxCellVoltage * ((double)cellCount))));
                            // The larger of measured and available current is used.
                            demandedCurrent = (batteryAmps < availableCurrent) ? availableCurrent : batteryAmps;
                            // Current per amp-hour of rated capacity: 5 A on 5000 mAh gives 1.0.
                            double batteryAmpsLineConstant = (demandedCurrent / ratedCapacityMah) * 1000.0;

                            mahInput = message.mah_input;
                            // The capacity fraction still to deliver at high current, after the
                            // mAh the charger has already counted.
                            remainingHighCurrentFraction = startCapacityFactorMinus210mV - (mahInput / ratedCapacityMah);
                            double minHcDurationSeconds = 0.0;
                            // Hours at that rate, in seconds: a fraction of 0.6 at 1.0 gives 0.6 /
                            // 1.0 × 3600 = 2160 s, and a negative result becomes 0.
                            double hcDuration = Math.max(minHcDurationSeconds, (remainingHighCurrentFraction / batteryAmpsLineConstant) * 3600.0);

                            // An exponential fit in the rate, capacity factor and imbalance,
                            // floored at zero.
                            double saturationDuration = Math.max(0.0, Math.exp(Math.log(batteryAmpsLineConstant) * 1.1722509206043108 + startCapacityFactor * 0.4881549600361361 + 0.16348820650103787 * preChargeImbalance + batteryAmpsLineConstant * -0.9294574106999826 + 7.006420713919198));

                            double balanceDuration;
                            // Fast charges skip balancing; otherwise balance time grows with
                            // imbalance, so 0.005 V gives about 118 s and 0.01 V reaches the 180 s
                            // cap.
                            if (isFastPreCharge) {
                                balanceDuration = 0;
                            } else {
                                // Cap balance to 3 minutes
                                balanceDuration = Math.min(Math.max(preChargeImbalance * 23515.35736420476, 0), 180);
                            }

                            // Only this entry branch writes _origPredictedDuration for LiPo, so
                            // progress later compares against this first total.
                            _lastPredictedDuration = hcDuration + saturationDuration + balanceDuration;
                            _origPredictedDuration = _lastPredictedDuration;

                            _lastPredictedHCDuration = hcDuration;
                            _origPredictedHCDuration = hcDuration;

                            _lastPredictedSaturationDuration = saturationDuration;
                            _origPredictedSaturationDuration = saturationDuration;

                            _lastPredictedBalanceDuration = balanceDuration;
                            _origPredictedBalanceDuration = balanceDuration;

                            MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Predicted_HC_Duration: %f", hcDuration));
                            MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Predicted_Saturation_Duration: %f", saturationDuration));
                            MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Predicted_Balance_Duration: %f", balanceDuration));
                            MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Predicted_Duration: %f", _lastPredictedDuration));
                        } else if ((_lipoChargePhase == LiPoChargePhase.HC) && (_chargeState == PeakMessage.CHARGE_STATE.CHARGING_BATT_NORM_LIPO)) {
                            ratedCapacityMah = capacityAh * 1000.0;

                            preChargeBatteryVoltage = message.pre_charge_voltage_cell_1 / 1000.0;
                            if (cellCount > 1) {
                                preChargeBatteryVoltage += message.pre_charge_voltage_cell_2 / 1000.0;
                            }
                            if (cellCount > 2) {
                                preChargeBatteryVoltage += message.pre_charge_voltage_cell_3 / 1000.0;
                            }
                            if (cellCount > 3) {
                                preChargeBatteryVoltage += message.pre_charge_voltage_cell_4 / 1000.0;
                            }

                            preChargeFullAverageCellVoltage = preChargeBatteryVoltage / ((double)cellCount);

                            final double startCapacityFactor = Math.pow(1.0 / (Math.exp(-94.0997 - (-25.2557) * preChargeFullAverageCellVoltage) + 1.0), 0.2523) * 1.022;
                            final double startingCC = (preChargeFullAverageCellVoltage) * (-0.01133345929646321) + startCapacityFactor * (0.9624786665812971);
                            final double startCapacityFactorMinus210mV = Math.max(startingCC, 0);

                            final double availableCurrent = Math.min(batteryConfig.charge_current / 10.0, (powerSupplyWatts / (maxCellVoltage * ((double)cellCount))));
                            demandedCurrent = (batteryAmps < availableCurrent) ? availableCurrent : batteryAmps;
                            double batteryAmpsLineConstant = (demandedCurrent / ratedCapacityMah) * 1000.0;

                            mahInput = message.mah_input;
                            remainingHighCurrentFraction = startCapacityFactorMinus210mV - (mahInput / ratedCapacityMah);

                            double minHcDurationSeconds = 0;
                            double hcDuration = Math.max(minHcDurationSeconds, (remainingHighCurrentFraction / batteryAmpsLineConstant) * 3600.0);
                            _lastPredictedHCDuration = hcDuration;

                        } else if ((_lipoChargePhase != LiPoChargePhase.Saturation) && (_chargeState == PeakMessage.CHARGE_STATE.CHARGING_BATT_CV_LIPO)) {
                            // Entering the CV state: saturation and balance are predicted again
                            // from the present cell voltages and measured current, and the
                            // high-current time drops to zero.
                            _lipoChargePhase = LiPoChargePhase.Saturation;
                            // Measured amps per amp-hour of config capacity: 5 A with mah_rating
                            // 50 gives 5 / 5000 × 1000 = 1.0.
                            final double initialChargeCurrentMa1000 = (batteryAmps / (batteryConfig.mah_rating * 100.0)) * 1000.0;

                            double currentBatteryVoltage = message.voltage_cell_1 / 1000.0;
                            if (cellCount > 1) {
                                currentBatteryVoltage += message.voltage_cell_2 / 1000.0;
                            }
                            if (cellCount > 2) {
                                currentBatteryVoltage += message.voltage_cell_3 / 1000.0;
                            }
                            if (cellCount > 3) {
                                currentBatteryVoltage += message.voltage_cell_4 / 1000.0;
                            }

                            currentAverageCellVoltage = currentBatteryVoltage / ((double)cellCount);

                            double maxCurrentCellVoltage = 0;
                            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                                if (cellIndex == 0) {
                                    maxCurrentCellVoltage = Math.max(maxCurrentCellVoltage, (message.voltage_cell_1 / 1000.0));
                                } else if (cellIndex == 1) {
                                    maxCurrentCellVoltage = Math.max(maxCurrentCellVoltage, (message.voltage_cell_2 / 1000.0));
                                } else if (cellIndex == 2) {
                                    maxCurrentCellVoltage = Math.max(maxCurrentCellVoltage, (message.voltage_cell_3 / 1000.0));
                                } else if (cellIndex == 3) {
                                    maxCurrentCellVoltage = Math.max(maxCurrentCellVoltage, (message.voltage_cell_4 / 1000.0));
                                }
                            }

                            double minCurrentCellVoltage = Double.MAX_VALUE;
                            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                                if (cellIndex == 0) {
                                    minCurrentCellVoltage = Math.min(minCurrentCellVoltage, (message.voltage_cell_1 / 1000.0));
                                } else if (cellIndex == 1) {
                                    minCurrentCellVoltage = Math.min(minCurrentCellVoltage, (message.voltage_cell_2 / 1000.0));
                                } else if (cellIndex == 2) {
                                    minCurrentCellVoltage = Math.min(minCurrentCellVoltage, (message.voltage_cell_3 / 1000.0));
                                } else if (cellIndex == 3) {
                                    minCurrentCellVoltage = Math.min(minCurrentCellVoltage, (message.voltage_cell_4 / 1000.0));
                                }
                            }

                            currentImbalance = maxCurrentCellVoltage - minCurrentCellVoltage;

                            // The same logistic factor as the high-current entry, now from the
                            // present average cell voltage.
                            final double startCapacityFactor = Math.pow(1.0 / (Math.exp(-94.0997 - currentAverageCellVoltage * (-25.2557)) + 1.0), 0.2523) * 1.022;

                            _lastPredictedSaturationDuration = Math.max(0, Math.exp(Math.log(initialChargeCurrentMa1000) * 1.1722509206043108 + startCapacityFactor * 0.4881549600361361 + 0.16348820650103787 * currentImbalance + initialChargeCurrentMa1000 * -0.9294574106999826 + 7.006420713919198));

                            if (isFastPreCharge) {
                                _lastPredictedBalanceDuration = 0;
                            } else {
                                _lastPredictedBalanceDuration = Math.max(currentImbalance * 23515.35736420476, 0);
                                // Either condition ends in min(180, value), so the balance
                                // estimate never exceeds 180 s here; on entry the midpoint still
                                // holds its earlier value, zero after a reset.
                                if ((_lastChargingTime > _est_CV_Midpoint) || (_lastPredictedBalanceDuration > 180)) {
                                    _lastPredictedBalanceDuration = Math.min(180, _lastPredictedBalanceDuration);
                                }
                            }

                            _lastPredictedHCDuration = 0;

                            // The midpoint lies half the saturation time ahead: at 1800 s with
                            // 1200 s predicted it is 2400 s.
                            _est_CV_Midpoint = _lastChargingTime + (_lastPredictedSaturationDuration / 2.0);
                        } else if ((_lipoChargePhase == LiPoChargePhase.Saturation) && (_chargeState == PeakMessage.CHARGE_STATE.CHARGING_BATT_CV_LIPO)) {
                            // While in CV, saturation counts down per result and balance is
                            // recalculated from the present imbalance.
                            double maxCurrentCellVoltage = 0;
                            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                                if (cellIndex == 0) {
                                    maxCurrentCellVoltage = Math.max(maxCurrentCellVoltage, (message.voltage_cell_1 / 1000.0));
                                } else if (cellIndex == 1) {
                                    maxCurrentCellVoltage = Math.max(maxCurrentCellVoltage, (message.voltage_cell_2 / 1000.0));
                                } else if (cellIndex == 2) {
                                    maxCurrentCellVoltage = Math.max(maxCurrentCellVoltage, (message.voltage_cell_3 / 1000.0));
                                } else if (cellIndex == 3) {
                                    maxCurrentCellVoltage = Math.max(maxCurrentCellVoltage, (message.voltage_cell_4 / 1000.0));
                                }
                            }

                            double minCurrentCellVoltage = Double.MAX_VALUE;
                            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                                if (cellIndex == 0) {
                                    minCurrentCellVoltage = Math.min(minCurrentCellVoltage, (message.voltage_cell_1 / 1000.0));
                                } else if (cellIndex == 1) {
                                    minCurrentCellVoltage = Math.min(minCurrentCellVoltage, (message.voltage_cell_2 / 1000.0));
                                } else if (cellIndex == 2) {
                                    minCurrentCellVoltage = Math.min(minCurrentCellVoltage, (message.voltage_cell_3 / 1000.0));
                                } else if (cellIndex == 3) {
                                    minCurrentCellVoltage = Math.min(minCurrentCellVoltage, (message.voltage_cell_4 / 1000.0));
                                }
                            }

                            currentImbalance = maxCurrentCellVoltage - minCurrentCellVoltage;

                            // Subtracts one poll interval per result rather than measured time.
                            _lastPredictedSaturationDuration = Math.max(0, _lastPredictedSaturationDuration - CHARGE_PORT_INFO_TIME_INTERVAL_SECONDS);

                            // Fills in the midpoint only while it is still zero.
                            if (_est_CV_Midpoint == 0) {
                                _est_CV_Midpoint = _lastChargingTime + (_lastPredictedSaturationDuration / 2);
                            }

                            if (isFastPreCharge) {
                                _lastPredictedBalanceDuration = 0;
                            } else {
                                _lastPredictedBalanceDuration = Math.max(currentImbalance * 23515.35736420476, 0);
                                if ((_lastChargingTime > _est_CV_Midpoint) || (_lastPredictedBalanceDuration > 180)) {
                                    _lastPredictedBalanceDuration = Math.min(180, _lastPredictedBalanceDuration);
                                }
                            }

                        } else if ((_lipoChargePhase != LiPoChargePhase.Balance) && (_chargeState == PeakMessage.CHARGE_STATE.BATT_BALANCE_LIPO)) {
                            // Entering balance clears the high-current and saturation times and
                            // predicts balance from the present imbalance, capped at 180 s.
                            _lipoChargePhase = LiPoChargePhase.Balance;

                            double maxCurrentCellVoltage = 0;
                            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                                if (cellIndex == 0) {
                                    maxCurrentCellVoltage = Math.max(maxCurrentCellVoltage, (message.voltage_cell_1 / 1000.0));
                                } else if (cellIndex == 1) {
                                    maxCurrentCellVoltage = Math.max(maxCurrentCellVoltage, (message.voltage_cell_2 / 1000.0));
                                } else if (cellIndex == 2) {
                                    maxCurrentCellVoltage = Math.max(maxCurrentCellVoltage, (message.voltage_cell_3 / 1000.0));
                                } else if (cellIndex == 3) {
                                    maxCurrentCellVoltage = Math.max(maxCurrentCellVoltage, (message.voltage_cell_4 / 1000.0));
                                }
                            }

                            double minCurrentCellVoltage = Double.MAX_VALUE;
                            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                                if (cellIndex == 0) {
                                    minCurrentCellVoltage = Math.min(minCurrentCellVoltage, (message.voltage_cell_1 / 1000.0));
                                } else if (cellIndex == 1) {
                                    minCurrentCellVoltage = Math.min(minCurrentCellVoltage, (message.voltage_cell_2 / 1000.0));
                                } else if (cellIndex == 2) {
                                    minCurrentCellVoltage = Math.min(minCurrentCellVoltage, (message.voltage_cell_3 / 1000.0));
                                } else if (cellIndex == 3) {
                                    minCurrentCellVoltage = Math.min(minCurrentCellVoltage, (message.voltage_cell_4 / 1000.0));
                                }
                            }

                            _lastPredictedHCDuration = 0;
                            _lastPredictedSaturationDuration = 0;
                            _lastPredictedBalanceDuration = Math.max((maxCurrentCellVoltage - minCurrentCellVoltage) * 23515.35736420476, 0);

                            if ((_lastChargingTime > _est_CV_Midpoint) || (_lastPredictedBalanceDuration > 180)) {
                                _lastPredictedBalanceDuration = Math.min(180, _lastPredictedBalanceDuration);
                            }

                        } else if ((_lipoChargePhase == LiPoChargePhase.Balance) && (_chargeState == PeakMessage.CHARGE_STATE.BATT_BALANCE_LIPO)) {
                            // During balance the estimate counts down 2 s per result, floored at
                            // zero.
                            _lastPredictedBalanceDuration = Math.max(0, _lastPredictedBalanceDuration - CHARGE_PORT_INFO_TIME_INTERVAL_SECONDS);
                        } else if ((_lipoChargePhase != LiPoChargePhase.Full) && (_chargeState == PeakMessage.CHARGE_STATE.BATT_CHK_FULL_LIPO)) {
                            // The full check clears all three estimates, so the total reaches zero
                            // and progress reaches 1 when an original estimate exists.
                            _lipoChargePhase = LiPoChargePhase.Full;

                            _lastPredictedHCDuration = 0;
                            _lastPredictedSaturationDuration = 0;
                            _lastPredictedBalanceDuration = 0;
                        }

                        // Applies after every LiPo result in this branch, including states no
                        // phase matched, using whatever estimates were last stored.
                        totalPredictedDuration = Math.max(0, _lastPredictedHCDuration + _lastPredictedSaturationDuration + _lastPredictedBalanceDuration);
                        _lastPredictedDuration = totalPredictedDuration;
                        chargingTimeRemaining = totalPredictedDuration;

                        // The first positive total becomes the original estimate for the CSV and
                        // charge log.
                        if ((estimatedOriginalChargeTime == 0) && (totalPredictedDuration > 0)) {
                            estimatedOriginalChargeTime = totalPredictedDuration;
                        }

                        // Progress is the share of the original total used up: 3000 s originally
                        // and 1200 s left gives 0.6, clamped to 0–1.
                        chargingProgressPct = Math.max(0, Math.min(1, (_origPredictedDuration - totalPredictedDuration) / _origPredictedDuration));
                    } else if ((_lastChargingTime > 10.0) && (_lastChargeMahInput > 0) && ((_chargeProgress != null) && (_chargeProgress != PeakMessage.CHARGE_PROGRESS.NULL))) {
                        // NiMH waits for more than 10 s of charging, some mAh counted and a
                        // non-NULL LED level before estimating.
                        if (estimatedOriginalChargeTime == 0) {
                            if ((chargeRate > 0) && (((double) message.voltage / 1000) > 0)) {
                                // Estimate from capacity and charge rate with a 15% margin
                                estimatedOriginalChargeTime = (capacityAh * 3600.0) / chargeRate;
                                // A 3.0 Ah pack at 3.0 A gives 3600 s, and 15% more is 4140 s; the
                                // LED level at this moment becomes the starting point of the
                                // schedule above.
                                estimatedOriginalChargeTime = estimatedOriginalChargeTime * 1.15;
                                chargingTimeRemaining = estimatedOriginalChargeTime;

                                if (_chargeProgress == null) {
                                    _startingLEDProgress = PeakMessage.CHARGE_PROGRESS.XLOW;
                                } else {
                                    _startingLEDProgress = _chargeProgress;
                                }
                            }
                        } else {
                            // After that the remaining time counts down 2 s per result and is
                            // capped at 90 minutes, 5400 s.
                            chargingTimeRemaining = Math.max(0, chargingTimeRemaining - CHARGE_PORT_INFO_TIME_INTERVAL_SECONDS);
                            final byte max_nimh_minutes_val = (byte)90;
                            chargingTimeRemaining = Math.min(max_nimh_minutes_val * 60, chargingTimeRemaining);

                            // interpolate progress within the current LED level
                            if ((_nextLevelTargetTime > 0) && (_chargeProgress != null)) {
                                // Each LED level covers a quarter of progress, filled by time
                                // spent in the level over its target: at LOW, 450 s into a 900 s
                                // target gives 0.25 + 0.125 = 0.375, and progress stops at the
                                // next quarter until the level changes.
                                switch (_chargeProgress) {
                                    case XLOW:
                                        double progress = 0.0;
                                        final double currentLevelDifferenceSeconds = _lastChargingTime - _lastLevelStartTime;
                                        progress = 0 + (Math.min(0.25, Math.max(0, currentLevelDifferenceSeconds / _nextLevelTargetTime / 4.0)));
                                        chargingProgressPct = progress;
                                        break;

                                    case LOW:
                                        double progress2 = 0.25;
                                        final double currentLevelDifferenceSeconds2 = _lastChargingTime - _lastLevelStartTime;
                                        progress2 = 0.25 + (Math.min(0.25, Math.max(0, currentLevelDifferenceSeconds2 / _nextLevelTargetTime / 4.0)));
                                        chargingProgressPct = progress2;
                                        break;

                                    case MID:
                                        double progress3 = 0.5;
                                        final double currentLevelDifferenceSeconds3 = _lastChargingTime - _lastLevelStartTime;
                                        progress3 = 0.5 + (Math.min(0.25, Math.max(0, currentLevelDifferenceSeconds3 / _nextLevelTargetTime / 4.0)));
                                        chargingProgressPct = progress3;
                                        break;

                                    case HIGH:
                                        double progress4 = 0.75;
                                        final double currentLevelDifferenceSeconds4 = _lastChargingTime - _lastLevelStartTime;
                                        progress4 = 0.75 + (Math.min(0.25, Math.max(0, currentLevelDifferenceSeconds4 / _nextLevelTargetTime / 4.0)));
                                        chargingProgressPct = progress4;
                                        break;

                                    default:
                                        chargingProgressPct = 0.0;
                                        break;
                                }
                            }
                        }
                    }
                }

                // The charger's mAh count is copied only while charging, so the saved log keeps
                // the value from the last charging result.
                chargingInputMAH = _lastChargeMahInput;
            }

            String uiStateString;
            String chargeProgressString;

            // Text for the CSV row only; unknown values show <undefined>.
            switch (message.ui_state) {
                case POWER_ON:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_PowerOn);
                    break;
                case LOCKED:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_Locked);
                    break;
                case IDLE:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_Idle);
                    break;
                case CHEM_SELECT:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_ChemSelect);
                    break;
                case MANUAL_LIPO:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_ManualLiPo);
                    break;
                case MANUAL_NIMH:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_ManualNiMH);
                    break;
                case SMART_LIPO:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_SmartLiPo);
                    break;
                case SMART_LIPO_ADV:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_SmartLiPoAdv);
                    break;
                case SMART_NIMH:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_SmartNiMH);
                    break;
                case SMART_NIMH_ADV:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_SmartNiMHAdv);
                    break;
                case CHARGING:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_Charging);
                    break;
                case CHARGE_COMPLETE:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_ChargeComplete);
                    break;
                case ERROR:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_Error);
                    break;
                case FIRMWARE_VERSION:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_FirmwareVersion);
                    break;
                case CHARGE_RATE:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_ChargeRate);
                    break;
                case TAG_ERROR:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_TagError);
                    break;
                case FAN_TEST:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_FanTest);
                    break;
                case CALIBRATION:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_Calibration);
                    break;
                case CALIB_ERROR:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_CalibError);
                    break;
                case FCC_TEST:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_FCCTest);
                    break;
                case STOP_CHARGE:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_StopCharge);
                    break;
                case BEGIN_CHARGE:
                    uiStateString = StringUtil.loc(R.string.ChargePort_UIState_BeginCharge);
                    break;
                default:
                    uiStateString = "<undefined>";
                    break;
            }

            switch (message.charge_progress) {
                case NULL:
                    chargeProgressString = StringUtil.loc(R.string.ChargePort_ChargeProgress_Null);
                    break;
                case HIGH:
                    chargeProgressString = StringUtil.loc(R.string.ChargePort_ChargeProgress_High);
                    break;
                case MID:
                    chargeProgressString = StringUtil.loc(R.string.ChargePort_ChargeProgress_Mid);
                    break;
                case LOW:
                    chargeProgressString = StringUtil.loc(R.string.ChargePort_ChargeProgress_Low);
                    break;
                case XLOW:
                    chargeProgressString = StringUtil.loc(R.string.ChargePort_ChargeProgress_XLow);
                    break;
                default:
                    chargeProgressString = "<undefined>";
                    break;
            }

            // Battery info and the header are added only when the buffer is empty: on the first
            // result, after a successful CSV write cleared it, or on any result while idle with no
            // write pending, which clears it. Each result then adds one value line, and a failed
            // write keeps the buffer.
            if (!_charging && !_writeCSV) {
                _chargeInfoCSVData.clear();
            }

            if (_chargeInfoCSVData.size() == 0) {
                // Eight UID bytes as 16 hex digits; masking with 0xFF keeps negative bytes from
                // printing sign-extended.
                final String batteryUid = String.format("%02X%02X%02X%02X%02X%02X%02X%02X",
                        batteryConfig.battery_uid[0] & 0xFF,
                        batteryConfig.battery_uid[1] & 0xFF,
                        batteryConfig.battery_uid[2] & 0xFF,
                        batteryConfig.battery_uid[3] & 0xFF,
                        batteryConfig.battery_uid[4] & 0xFF,
                        batteryConfig.battery_uid[5] & 0xFF,
                        batteryConfig.battery_uid[6] & 0xFF,
                        batteryConfig.battery_uid[7] & 0xFF);

                // The model number is stored one character per short; characters are taken up to
                // the first zero and only their low byte is kept.
                byte[] modelNumBytes = new byte[batteryConfig.model_num.length];
                int len = 0;
                for (short b : batteryConfig.model_num) {
                    if (b == 0) break;
                    modelNumBytes[len++] = (byte)(b & 0xFF);
                }

                final String batteryModelNumber = (new String(modelNumBytes, 0, len, StandardCharsets.UTF_8));

                // Capacity is written in mAh and current in amps, so 5.0 Ah and charge_current 40
                // appear as 5000 and 4.0.
                final String batteryInfo = String.format(Locale.getDefault(),
                        "part:,%s,uid:,%s,iD:,%s,chemistry:,%s,cells:,%d,capacity:,%1.0f,current:,%1.1f,charge count:,%d,discharge count:,%d,charge option:,%s\n",
                        batteryModelNumber,
                        batteryUid,
                        isId() ? "YES" : "NO",
                        isLiPoDetected() ? "LiPo" : "NiMH",
                        batteryConfig.cell_count,
                        (capacityAh * 1000.0),
                        (double)batteryConfig.charge_current / 10.0,
                        batteryConfig.charge_count,
                        batteryConfig.discharge_count,
                        batteryConfig.lipo_option.name());

                _chargeInfoCSVData.add(batteryInfo);

                final String headerLine = "charging time,charge state,ui state,charge progress,port state,battery amps,battery voltage,battery voltage cell 1,battery voltage cell 2,battery voltage cell 3,battery voltage cell 4,charger temp fahrenheit,charger temp celsius,est time remaining,est progress,cell count,orig est\n";
                _chargeInfoCSVData.add(headerLine);
            }

            // Commas in the text fields become spaces so they don't split columns; the Celsius
            // column is (F − 32) × 5/9, so 104 becomes 40.0.
            final String valueLine = String.format(Locale.getDefault(),
                    "%d, %s, %s, %s, %d, %1.1f, %1.3f, %1.3f, %1.3f, %1.3f, %1.3f, %1.1f, %1.1f, %1.1f, %1.3f, %d, %1.3f\n",
                    (long)chargingTimeInSeconds(),
                    chargeStateString.replace(',', ' '),
                    uiStateString.replace(',', ' '),
                    chargeProgressString.replace(',', ' '),
                    message.port_state.getVal(),
                    batteryAmps,
                    batteryVoltage,
                    batteryVoltageCell1,
                    batteryVoltageCell2,
                    batteryVoltageCell3,
                    batteryVoltageCell4,
                    (float)_lastTemperature,
                    (_lastTemperature - 32.0) * 0.5555555555555556,
                    chargingTimeRemaining,
                    chargingProgressPct,
                    cellCount,
                    estimatedOriginalChargeTime);

            // One row is added per result with a config, whether charging or not.
            _chargeInfoCSVData.add(valueLine);
            
            // Sample time is seconds since the logger's start; _chargeState here already holds
            // this result's state when it changed.
            if (_chargeLogger != null) {
                _chargeLogger.workingSample.timeStamp = (TimeUtil.unixEpochTimeMilliseconds() - _chargeLogger.chargeStartTimestamp) / 1000.0;
                _chargeLogger.workingSample.batteryVoltage = batteryVoltage;
                _chargeLogger.workingSample.batteryCell1Voltage = batteryVoltageCell1;
                _chargeLogger.workingSample.batteryCell2Voltage = batteryVoltageCell2;
                _chargeLogger.workingSample.batteryCell3Voltage = batteryVoltageCell3;
                _chargeLogger.workingSample.batteryCell4Voltage = batteryVoltageCell4;
                _chargeLogger.workingSample.chargerTemperature = _lastTemperature;
                _chargeLogger.workingSample.chargeCurrent = batteryAmps;
                _chargeLogger.workingSample.chargeState = _chargeState;
                // Bits 0 to 3 of cell_discharge_state flag cells 1 to 4: 0x05 marks cells 1 and 3.
                _chargeLogger.workingSample.batteryCell1Discharging = (message.cell_discharge_state & 0x01) > 0 ? 1 : 0;
                _chargeLogger.workingSample.batteryCell2Discharging = (message.cell_discharge_state & 0x02) > 0 ? 1 : 0;
                _chargeLogger.workingSample.batteryCell3Discharging = (message.cell_discharge_state & 0x04) > 0 ? 1 : 0;
                _chargeLogger.workingSample.batteryCell4Discharging = (message.cell_discharge_state & 0x08) > 0 ? 1 : 0;
                _chargeLogger.workingSample.availablePower = message.power_watts;
                ChargeLogger.PRIORITY_STATE priorityState = ChargeLogger.PRIORITY_STATE.NoPriority;

                // A high-output state of 1 gives port 1 priority, so port 0's samples record the
                // other port as having it; other values record no priority.
                if (highOutputState == 1) {
                    if (portReference == PeakMessage.PORT_REFERENCE.PORT_0) {
                        priorityState = ChargeLogger.PRIORITY_STATE.OtherPortPriority;
                    } else if (portReference == PeakMessage.PORT_REFERENCE.PORT_1) {
                        priorityState = ChargeLogger.PRIORITY_STATE.Priority;
                    }
                }

                _chargeLogger.workingSample.priorityState = priorityState;
                _chargeLogger.workingSample.mAhInput = message.mah_input;
                _chargeLogger.workingSample.chargeDuration = message.charge_duration;
                _chargeLogger.workingSample.predictedHCDuration = _lastPredictedHCDuration;
                _chargeLogger.workingSample.predictedSaturationDuration = _lastPredictedSaturationDuration;
                _chargeLogger.workingSample.predictedBalanceDuration = _lastPredictedBalanceDuration;
                _chargeLogger.workingSample.predictedDuration = _lastPredictedDuration;

                // Each result commits one sample; the heartbeat handler saves and drops the
                // logger.
                _chargeLogger.commitWorkingSample();
            }

            // The heartbeat's flag is cleared before writing, so a failed write isn't retried,
            // though the buffer is kept.
            if (_writeCSV) {
                _writeCSV = false;

                // write all the lines
                final String csvFolder = _mainViewModel.getCSVFolderPath();
                final File directory = new File(csvFolder);

                if (directory.exists() || directory.mkdirs()) {
                    final Date now = new Date();
                    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    final String timeStamp = simpleDateFormat.format(now);

                    // Named after the charger and a time to the second, and opened without append,
                    // so a second write in the same second replaces the first file.
                    final String fileName = String.format(Locale.getDefault(), "%s-%s.csv", this.charger.name(), timeStamp);
                    final String fullPath = String.format(Locale.getDefault(), "%s%s", csvFolder, fileName);
                    final File file = new File(fullPath);

                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);

                        for (String line : _chargeInfoCSVData) {
                            outputStreamWriter.write(line);
                        }

                        outputStreamWriter.close();
                        _chargeInfoCSVData.clear();
                    } catch (IOException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // Pruning runs whether or not the write succeeded.
                    csvCleanup();
                }
            }
        }

        // Posted after the CSV and logger work, once measurements and predictions are updated.
        if (isDataDifferent) {
            _mainViewModel.notificationCenter.postNotificationName("NotifyChargerChargeStateChanged", extras);
        }
    }

    /**
     * Runs for every heartbeat, which carries both ports: updates temperature, derives this port's
     * charging flag and completion edge, finishes or starts the charge log on those edges, decides
     * whether the next port-info result writes a CSV, then applies the port state and posts a
     * pending config change.
     */
    private void handleMessageHeartbeatChargerMain(PeakMessage_Heartbeat_Charger_Main_v2 message) {
        this.highOutputState = message.high_output_state;

        _lastTemperature = message.temperature;
        // The maximum restarts at each logger start and is saved with the log.
        if (_lastTemperature > _maxTemperature) {
            _maxTemperature = _lastTemperature;
        }

        // Compared with the new flag below to find start and stop edges.
        final boolean wasCharging = _charging;
        boolean chargeCompleted = false;

        if (this.portReference == PeakMessage.PORT_REFERENCE.PORT_0) {
            // Trickle charging isn't counted as charging, judged by the charge state from the last
            // port-info result.
            _charging = ((message.port_state_0 == PeakMessage.PORT_STATE.CHARGING) && (_chargeState != PeakMessage.CHARGE_STATE.TRICKLE_CHARGE));
            // Completion counts once, on the heartbeat where the state first becomes
            // CHARGING_COMPLETED after an earlier heartbeat was seen.
            chargeCompleted = (message.port_state_0 == PeakMessage.PORT_STATE.CHARGING_COMPLETED) && (_lastHeartbeatPortState != PeakMessage.PORT_STATE.CHARGING_COMPLETED) && (_lastHeartbeatPortState != null);
            _lastHeartbeatPortState = message.port_state_0;
        } else if (this.portReference == PeakMessage.PORT_REFERENCE.PORT_1) {
            _charging = ((message.port_state_1 == PeakMessage.PORT_STATE.CHARGING) && (_chargeState != PeakMessage.CHARGE_STATE.TRICKLE_CHARGE));
            chargeCompleted = (message.port_state_1 == PeakMessage.PORT_STATE.CHARGING_COMPLETED) && (_lastHeartbeatPortState != PeakMessage.PORT_STATE.CHARGING_COMPLETED) && (_lastHeartbeatPortState != null);
            _lastHeartbeatPortState = message.port_state_1;
        }

        // finish and save the current charge log
        boolean needsNotifyLogging = false;

        if (wasCharging != _charging) {
            final HashMap<String, Object> extras = new HashMap<String, Object>();
            extras.put("charger", this.charger);
            extras.put("focusPort", this);

            _mainViewModel.notificationCenter.postNotificationName("NotifyChargerChargingChanged", extras);
            
            // The display-timeout setting is reapplied on every charging change.
            _activity.applyDisplayTimeoutSetting();

            // On a stop edge with an active logger, the log is marked to be finished below.
            if (wasCharging) {
                if (_chargeLogger != null) {
                    PeakMessage.PORT_STATE portState = (portReference == PeakMessage.PORT_REFERENCE.PORT_1) ? message.port_state_1 : message.port_state_0;

                    // A stop edge where this heartbeat's port state is neither CHARGING_COMPLETED,
                    // ERROR nor CHARGING (the switch into trickle) sets _userStoppedCharging, so
                    // the saved log result becomes Interrupted.
                    if ((portState != PeakMessage.PORT_STATE.CHARGING_COMPLETED) && (portState != PeakMessage.PORT_STATE.ERROR) && (portState != PeakMessage.PORT_STATE.CHARGING)) {
                        _userStoppedCharging = true;
                    }

                    needsNotifyLogging = true;
                }

                // Stored on every stop edge, with or without a logger.
                _chargingEndTimestamp = TimeUtil.unixEpochTimeMilliseconds();
                
                // A stop that coincides with completion shows full progress.
                if (chargeCompleted) {
                    chargingProgressPct = 1.0;
                }
            }
        }

        // start a new charge log
        boolean needsStartLogging = false;

        // A completion edge without a stop edge still saves a log, creating a fresh one if none
        // exists, which is then started and saved in this same call.
        if (!needsNotifyLogging && chargeCompleted) {
            needsStartLogging = (_chargeLogger == null);
            needsNotifyLogging = true;
        }

        // On the start edge the predictions and timers are reset; the next port-info result moves
        // the start timestamp back if the charger reports a longer duration.
        if (_charging && !wasCharging) {
            resetChargeValues();
            _chargingStartTimestamp = TimeUtil.unixEpochTimeMilliseconds();
            _lastChargingTime = 0;
            _userStoppedCharging = false;
        }

        // create charge logging entry
        if (_charging && (_chargeLogger == null) && (batteryVoltage > 0) && ((batteryConfig != null) && (batteryConfig.chemistry != PeakMessage.CHEMISTRY.INVALID))) {
            // A log opens only with a non-zero battery voltage and a config with a chemistry, so
            // charging that begins before those arrive opens the log on a later heartbeat.
            needsStartLogging = true;
        }

        if (needsStartLogging) {
            final long now = TimeUtil.unixEpochTimeMilliseconds();
            _chargeLogger = new ChargeLogger();

            // Pre-charge voltages are cleared so only values reported during this charge reach the
            // log.
            preChargeBatteryVoltageCell1 = 0;
            preChargeBatteryVoltageCell2 = 0;
            preChargeBatteryVoltageCell3 = 0;
            preChargeBatteryVoltageCell4 = 0;

            Date date = new Date();
            final SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            // Milliseconds are appended to the file time: a start at 1234567 ms ends in .567.
            _chargeLogger.fileNameTimeString  = String.format(Locale.US, "%s.%03d", fileNameDateFormat.format(date), now % 1000);

            final SimpleDateFormat startTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            _chargeLogger.chargeStartingChargerTemperature = _lastTemperature;
            // The maximum temperature restarts at the starting temperature.
            _maxTemperature = _lastTemperature;
            _chargeLogger.chargeStartingBatteryVoltage = batteryVoltage;
            _chargeLogger.chargeStartingCell1Voltage = batteryVoltageCell1;
            _chargeLogger.chargeStartingCell2Voltage = batteryVoltageCell2;
            _chargeLogger.chargeStartingCell3Voltage = batteryVoltageCell3;
            _chargeLogger.chargeStartingCell4Voltage = batteryVoltageCell4;
            _chargeLogger.chargeStartTimestamp = now;
            _chargeLogger.chargeStartTimeString  = String.format(Locale.US, "%s.%03d", startTimeFormat.format(date), now % 1000);
            _chargeLogger.chargeStartingChargeState = ChargeLogger.STARTING_CHARGE_STATE.New;
        }

        // Fills in charger, battery and result fields and saves; the logger is dropped afterwards
        // even when there is no config and nothing was saved.
        if (needsNotifyLogging) {
            if (_chargeLogger != null) {
                _chargeLogger.qcTestMode = qcTestMode;
                _chargeLogger.chargerPartNumber = charger.coreCharger.get_model().get_part();
                _chargeLogger.chargerUniqueId = charger.coreCharger.get_moduleId();
                _chargeLogger.chargerHash = charger.coreCharger.hashString();
                _chargeLogger.chargerBluetoothUniqueId = charger.coreCharger.get_moduleId();
                _chargeLogger.chargerBluetoothFirmwareVersion = _mainViewModel.link.transport.bleModuleVersionString;
                final SimpleDateFormat manufactureDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                // get_testDateValue() is in seconds, offset from the fixed base
                // TimeUtil.kiOSUnixEpochDelta (Jan 1, 2001), which is in milliseconds.
                _chargeLogger.chargerManufactureTimeString = manufactureDateFormat.format(new Date(charger.coreCharger.get_testDateValue() * 1000L + TimeUtil.kiOSUnixEpochDelta));
                _chargeLogger.chargerPortReference = this.portReference;
                _chargeLogger.chargerUserAssignedChargerName = charger.name();
                _chargeLogger.chargerFirmwareVersionString = charger.firmwareVersionString;
                // The comment comes from shared settings and is empty when unset.
                _chargeLogger.chargeUserSuppliedChargeComment = _mainViewModel.sharedSettings.getString("kKey_Testing_XML_Comment", "");
                _chargeLogger.chargeEndingBatteryVoltage = batteryVoltage;
                _chargeLogger.chargeEndingCell1Voltage = batteryVoltageCell1;
                _chargeLogger.chargeEndingCell2Voltage = batteryVoltageCell2;
                _chargeLogger.chargeEndingCell3Voltage = batteryVoltageCell3;
                _chargeLogger.chargeEndingCell4Voltage = batteryVoltageCell4;
                _chargeLogger.chargePreCell1Voltage = preChargeBatteryVoltageCell1;
                _chargeLogger.chargePreCell2Voltage = preChargeBatteryVoltageCell2;
                _chargeLogger.chargePreCell3Voltage = preChargeBatteryVoltageCell3;
                _chargeLogger.chargePreCell4Voltage = preChargeBatteryVoltageCell4;

                if (batteryConfig != null) {
                    // The pack's pre-charge voltage sums the cells up to the config's cell count.
                    _chargeLogger.chargePreBatteryVoltage = preChargeBatteryVoltageCell1;

                    if (batteryConfig.cell_count > 1) {
                        _chargeLogger.chargePreBatteryVoltage += preChargeBatteryVoltageCell2;
                    }

                    if (batteryConfig.cell_count > 2) {
                        _chargeLogger.chargePreBatteryVoltage += preChargeBatteryVoltageCell3;
                    }

                    if (batteryConfig.cell_count > 3) {
                        _chargeLogger.chargePreBatteryVoltage += preChargeBatteryVoltageCell4;
                    }
                }

                // Both the charger's own duration and mAh and the app's mAh copy are recorded, all
                // from the last port-info result.
                _chargeLogger.chargeDurationFromCharger = _lastChargeDuration;
                _chargeLogger.chargeMahInputFromCharger = _lastChargeMahInput;

                _chargeLogger.chargeMaximumChargerTemperature = _maxTemperature;

                // A user stop outranks the port state; otherwise ERROR in this heartbeat's slot
                // for the port gives Failed and anything else Complete.
                if (_userStoppedCharging) {
                    _chargeLogger.chargeResult = ChargeLogger.CHARGE_RESULT.Interrupted;
                } else {
                    switch (this.portReference) {
                        case PORT_0:
                            switch (message.port_state_0) {
                                case ERROR:
                                    _chargeLogger.chargeResult = ChargeLogger.CHARGE_RESULT.Failed;
                                    break;
                                default:
                                    _chargeLogger.chargeResult = ChargeLogger.CHARGE_RESULT.Complete;
                                    break;
                            }
                            break;
                        case PORT_1:
                            switch (message.port_state_1) {
                                case ERROR:
                                    _chargeLogger.chargeResult = ChargeLogger.CHARGE_RESULT.Failed;
                                    break;
                                default:
                                    _chargeLogger.chargeResult = ChargeLogger.CHARGE_RESULT.Complete;
                                    break;
                            }
                            break;
                    }
                }
                _chargeLogger.chargeEndTimestamp = TimeUtil.unixEpochTimeMilliseconds();
                if (_uiState != null) {
                    _chargeLogger.chargeEndingUIState = _uiState;
                }
                if (_lastError != null) {
                    _chargeLogger.chargeLastError = _lastError;
                }
                Date date = new Date();
                final SimpleDateFormat endTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                _chargeLogger.chargeEndTimeString = String.format(Locale.US, "%s.%03d", endTimeFormat.format(date), (_chargeLogger.chargeEndTimestamp % 1000));
                // chargingInputMAH is from the last result seen while charging.
                _chargeLogger.chargeMahInput = chargingInputMAH;

                // The original estimates are logged, not the final countdowns.
                _chargeLogger.chargeOriginalTimeEstimate = estimatedOriginalChargeTime;
                _chargeLogger.chargePredictedHCDuration = _origPredictedHCDuration;
                _chargeLogger.chargePredictedSaturationDuration = _origPredictedSaturationDuration;
                _chargeLogger.chargePredictedBalance = _origPredictedBalanceDuration;
                _chargeLogger.chargePredictedDuration = _origPredictedDuration;

                if (batteryConfig != null) {
                    _chargeLogger.batteryChemistry = batteryConfig.chemistry;
                    // mah_rating counts hundreds of mAh, so 50 logs 5000.
                    _chargeLogger.batteryCapacity = batteryConfig.mah_rating * 100;
                    _chargeLogger.batteryManufacturerDate = batteryManufactureDate;
                    _chargeLogger.batteryIdTagVersion = batteryConfig.battery_id_version;
                    _chargeLogger.userInputChemistry = batteryConfig.chemistry;

                    // The user-input charge type is set only for LiPo packs; chargeType above is
                    // set for every pack.
                    if (isLiPoDetected()) {
                        _chargeLogger.userInputChargeType = batteryConfig.lipo_option;
                    }

                    _chargeLogger.userInputBatteryCapacity = batteryConfig.mah_rating * 100;
                    _chargeLogger.userInputChargeRate = (double) batteryConfig.charge_current / 10.0;
                    _chargeLogger.chargeRate = (double) batteryConfig.charge_current / 10.0;
                    _chargeLogger.chargeType = batteryConfig.lipo_option;
                    _chargeLogger.batteryNumberOfCells = batteryConfig.cell_count;
                    _chargeLogger.batteryNumberOfCharges = batteryConfig.charge_count;
                    _chargeLogger.batteryNumberOfDischarges = batteryConfig.discharge_count;
                    _chargeLogger.batteryManufacturerCode = batteryConfig.brand;
                    _chargeLogger.batteryUniqueId = String.format("%02X%02X%02X%02X%02X%02X%02X%02X",
                            batteryConfig.battery_uid[0] & 0xFF,
                            batteryConfig.battery_uid[1] & 0xFF,
                            batteryConfig.battery_uid[2] & 0xFF,
                            batteryConfig.battery_uid[3] & 0xFF,
                            batteryConfig.battery_uid[4] & 0xFF,
                            batteryConfig.battery_uid[5] & 0xFF,
                            batteryConfig.battery_uid[6] & 0xFF,
                            batteryConfig.battery_uid[7] & 0xFF);

                    byte[] modelNumBytes = new byte[batteryConfig.model_num.length];
                    int len = 0;
                    for (short b : batteryConfig.model_num) {
                        if (b == 0) break;
                        modelNumBytes[len++] = (byte)(b & 0xFF);
                    }

                    final String batteryModelNumber = (new String(modelNumBytes, 0, len, StandardCharsets.UTF_8));
                    _chargeLogger.batteryPartNumber = batteryModelNumber;

                    // Saving happens only with a config, from which most fields come.
                    _chargeLogger.save();
                }

                _chargeLogger = null;
            }
        }

        // After a charge, flag a CSV write for the next port-info result. The checks compare
        // against the stored portState, so they must run before updatePortState below overwrites
        // it.
        if (this.portReference == PeakMessage.PORT_REFERENCE.PORT_0) {
            if (!_writeCSV && wasCharging) {
                // A stop edge flags the write at once; the checks after it matter only while this
                // port is still flagged as charging.
                _writeCSV = !_charging;

                if (!_writeCSV) {
                    // Also flagged when the port newly reaches completion, loses the battery, or
                    // becomes detected from a state other than not-detected.
                    _writeCSV = (message.port_state_0 == PeakMessage.PORT_STATE.CHARGING_COMPLETED) && (this.portState != message.port_state_0);
                }

                if (!_writeCSV) {
                    _writeCSV = (message.port_state_0 == PeakMessage.PORT_STATE.BATTERY_NOT_DETECTED) && (this.portState != message.port_state_0);
                }

                if (!_writeCSV) {
                    _writeCSV = ((message.port_state_0 == PeakMessage.PORT_STATE.BATTERY_DETECTED) || (message.port_state_0 == PeakMessage.PORT_STATE.LIPO_BATTERY_DETECTED)) && (this.portState != message.port_state_0) && (this.portState != PeakMessage.PORT_STATE.BATTERY_NOT_DETECTED);
                }
            }
        } else if (this.portReference == PeakMessage.PORT_REFERENCE.PORT_1) {
            // Same checks, using port 1's state from the heartbeat.
            if (!_writeCSV && wasCharging) {
                _writeCSV = !_charging;

                if (!_writeCSV) {
                    _writeCSV = (message.port_state_1 == PeakMessage.PORT_STATE.CHARGING_COMPLETED) && (this.portState != message.port_state_1);
                }

                if (!_writeCSV) {
                    _writeCSV = (message.port_state_1 == PeakMessage.PORT_STATE.BATTERY_NOT_DETECTED) && (this.portState != message.port_state_1);
                }

                if (!_writeCSV) {
                    _writeCSV = ((message.port_state_1 == PeakMessage.PORT_STATE.BATTERY_DETECTED) || (message.port_state_1 == PeakMessage.PORT_STATE.LIPO_BATTERY_DETECTED)) && (this.portState != message.port_state_1) && (this.portState != PeakMessage.PORT_STATE.BATTERY_NOT_DETECTED);
                }
            }
        }

        // Applied last so the CSV checks above saw the previous state.
        if (this.portReference == PeakMessage.PORT_REFERENCE.PORT_0) {
            updatePortState(message.port_state_0);
        } else if (this.portReference == PeakMessage.PORT_REFERENCE.PORT_1) {
            updatePortState(message.port_state_1);
        }

        // Set by a config result since the previous heartbeat; posted once and cleared.
        if (_batteryConfigChanged) {
            final HashMap<String, Object> extras = new HashMap<String, Object>();
            extras.put("charger", this.charger);
            extras.put("focusPort", this);

            _mainViewModel.notificationCenter.postNotificationName("NotifyChargerBatteryConfigChanged", extras);

            _batteryConfigChanged = false;
        }
    }
    // endregion
}
