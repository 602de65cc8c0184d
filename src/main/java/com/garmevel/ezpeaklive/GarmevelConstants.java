/*
 * Holds shared string constants in two groups: keys named kKey_, and notification names that start
 * with Notify (three of them start with Nofify). The code here only declares values and has no
 * logic. Every value is a plain string, so each side that uses one must refer to the same
 * constant. A misspelled literal still compiles but never matches.
 */
package com.garmevel.ezpeaklive;

public class GarmevelConstants
{
	/**
	 * Except for kKey_Application_PreviouslyLaunched, each key's value is the same text as its
	 * constant name, so the constant and the literal text name the same key.
	 */
	public static final String kKey_Analytic_Tracking_Enabled = "kKey_Analytic_Tracking_Enabled";
	/**
	 * This value is not the constant's name. Renaming the constant leaves the key unchanged, but
	 * editing the string changes the key itself.
	 */
	public static final String kKey_Application_PreviouslyLaunched = "previouslyLaunched";
	public static final String kKey_Application_UniqueIdentifier = "kKey_Application_UniqueIdentifier";
	public static final String kKey_Device_UniqueIdentifier = "kKey_Device_UniqueIdentifier";
	public static final String kKey_Preferences_Audio = "kKey_Preferences_Audio";
	public static final String kKey_Preferences_ChargeAlerts = "kKey_Preferences_ChargeAlerts";
	public static final String kKey_Preferences_NotificationAlerts = "kKey_Preferences_NotificationAlerts";
	public static final String kKey_Preferences_PreventDisplayTimeout = "kKey_Preferences_PreventDisplayTimeout";
	public static final String kKey_RSS_Feed = "kKey_RSS_Feed";
	/**
	 * Keys whose names start with kKey_Testing_.
	 */
	public static final String kKey_Testing_Enabled = "kKey_Testing_Enabled";
	public static final String kKey_Testing_FirmwareSelectionEnabled = "kKey_Testing_FirmwareSelectionEnabled";
	public static final String kKey_Testing_IgnoreFirmwareVersion = "kKey_Testing_IgnoreFirmwareVersion";
	public static final String kKey_Testing_Locale = "kKey_Testing_Locale";
	public static final String kKey_Testing_UniqueLongId = "kKey_Testing_UniqueLongId";
	public static final String kKey_Testing_UniqueShortId = "kKey_Testing_UniqueShortId";
	public static final String kKey_Testing_XML_Comment = "kKey_Testing_XML_Comment";

	/**
	 * Notification names. A sender and a receiver are paired only by equal strings, so both must
	 * use these constants.
	 */
	public static final String NotifyBackButtonTouched = "NotifyBackButtonTouched";

	/**
	 * Names about charger state: availability, ports, charging, battery, firmware and model.
	 */
	public static final String NotifyChargerAvailabilityChanged = "NotifyChargerAvailabilityChanged";
	public static final String NotifyChargerRemoved = "NotifyChargerRemoved";
	public static final String NotifyTesterModeChanged = "NotifyTesterModeChanged";
	public static final String NotifyNotificationPosted = "NotifyNotificationPosted";
	public static final String NotifyChargerPortStateChanged = "NotifyChargerPortStateChanged";
	public static final String NotifyChargerUIStateChanged = "NotifyChargerUIStateChanged";
	public static final String NotifyChargerUIStatusChanged = "NotifyChargerUIStatusChanged";
	public static final String NotifyChargerPriorityModeChanged = "NotifyChargerPriorityModeChanged";
	public static final String NotifyChargerPortUIStatusChanged = "NotifyChargerPortUIStatusChanged";
	public static final String NotifyChargerBatteryConfigChanged = "NotifyChargerBatteryConfigChanged";
	public static final String NotifyChargerChargingStarted = "NotifyChargerChargingStarted";
	public static final String NotifyChargerChargingStopped = "NotifyChargerChargingStopped";
	public static final String NotifyChargerChargingChanged = "NotifyChargerChargingChanged";
	public static final String NotifyChargerReadyChanged = "NotifyChargerReadyChanged";
	public static final String NotifyChargerNameChanged = "NotifyChargerNameChanged";
	public static final String NotifyChargerChargeStateChanged = "NotifyChargerChargeStateChanged";
	public static final String NotifyChargerModeChanged = "NotifyChargerModeChanged";
	public static final String NotifyChargerModelReferenceUpdated = "NotifyChargerModelReferenceUpdated";
	public static final String NotifyFirmwareVersionUpdated = "NotifyFirmwareVersionUpdated";
	public static final String NotifyCheckFirmwareVersion = "NotifyCheckFirmwareVersion";
	public static final String NotifyChargerLockCodeChanged = "NotifyChargerLockCodeChanged";
	public static final String NotifyChargerBatteryConnected = "NotifyChargerBatteryConnected";
	public static final String NotifyChargerBatteryDisconnected = "NotifyChargerBatteryDisconnected";

	/**
	 * Names about Bluetooth state and reset.
	 */
	public static final String NotifyBluetoothStateChanged = "NotifyBluetoothStateChanged";
	public static final String NotifyBluetoothReset = "NotifyBluetoothReset";

	/**
	 * Names about scrolling, focus, fragment view changes and pairing time-outs.
	 */
	public static final String NotifyDelayScrollViewTouched = "NotifyDelayScrollViewTouched";
	public static final String NotifyHomeViewPauseScrolling = "NotifyHomeViewPauseScrolling";
	public static final String NofifyChargerPortFocusChanged = "NofifyChargerPortFocusChanged";
	public static final String NofifyChargerFragmentViewChanged = "NofifyChargerFragmentViewChanged";
	public static final String NofifyPairingTimedout = "NofifyPairingTimedout";
	public static final String NotifyFocusOnCharger = "NotifyFocusOnCharger";
	public static final String NotifyFocusOnConnect = "NotifyFocusOnConnect";
	public static final String NotifyForceFocusOnCharger = "NotifyForceFocusOnCharger";
}
