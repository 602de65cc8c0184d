/*
 * Models one charger reached through the shared link: it checks incoming packets, builds messages
 * from them and hands each one to the handlers registered for its id on the UI thread, and it
 * handles heartbeats, parameter and key-value results, and alerts itself. engage() starts a
 * repeating timer that updates the ports, sends a heartbeat each second, retries the test-date
 * request and works out the UI status. When a heartbeat first arrives after connecting, the
 * charger asks for its model reference and firmware version. A valid firmware reply marks it
 * ready, and in app mode that creates the port objects and requests the name, lock code and test
 * date. Results are written to the linked CoreCharger record and announced through the
 * notification center, so connectionChanged(true) must register the handlers before any of this
 * can run.
 */
package com.garmevel.ezpeaklive;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.ezpeaklive.traxxasdb.CoreCharger;
import com.garmevel.ezpeaklive.traxxasdb.CoreChargerModel;
import com.garmevel.ezpeaklive.traxxasdb.CoreProfile;
import com.garmevel.ezpeaklive.traxxasdb.ManagedObjectContext;
import com.garmevel.ezpeaklive.util.StringUtil;
import com.garmevel.ezpeaklive.util.TimeUtil;
import com.garmevel.peaklink.PeakMessage;
import com.garmevel.peaklink.PeakMessage_Alert_v1;
import com.garmevel.peaklink.PeakMessage_Alert_v2;
import com.garmevel.peaklink.PeakMessage_Charger_Device_Mode_Result_v1;
import com.garmevel.peaklink.PeakMessage_Charger_Device_Mode_Set_v1;
import com.garmevel.peaklink.PeakMessage_Charger_Key_Value_Read_v1;
import com.garmevel.peaklink.PeakMessage_Charger_Key_Value_Result_v1;
import com.garmevel.peaklink.PeakMessage_Charger_Key_Value_Set_v1;
import com.garmevel.peaklink.PeakMessage_Charger_Param_Read_v1;
import com.garmevel.peaklink.PeakMessage_Charger_Param_Result_v1;
import com.garmevel.peaklink.PeakMessage_Heartbeat_App_v1;
import com.garmevel.peaklink.PeakMessage_Heartbeat_Charger_Bootloader_v1;
import com.garmevel.peaklink.PeakMessage_Heartbeat_Charger_Main_v1;
import com.garmevel.peaklink.PeakMessage_Heartbeat_Charger_Main_v2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class Charger implements Link.MessageHandler, NotificationObserver
{
	// Static constants
	public static final String defaultName = "EZ-Peak Live";

	// constants
	private static final double UPDATE_TIME_INTERVAL_SECONDS = 0.1;
	/**
	 * Heartbeats are sent whenever this many seconds have passed since the last one, so with 0.1 s
	 * ticks about one tick in ten sends one.
	 */
	private static final double HEARTBEAT_TIME_INTERVAL_SECONDS = 1.0;
	/**
	 * Minimum gap between repeated test-date requests while the charger is ready and no test date
	 * has been stored yet.
	 */
	private static final double TEST_DATE_INTERVAL_SECONDS = 4.0;

	// member variables
	final String TAG = this.getClass().getSimpleName(); // debugging
	/**
	 * Captured from the static instance when the object is built, so the view model must exist
	 * before any Charger is created.
	 */
	private final MainViewModel _mainViewModel;
	private final MainActivity _activity;
	/**
	 * Fixed at construction; used to find the stored record and shown in log lines.
	 */
	private String _connectionId;
	/**
	 * Stays null when the connection id is empty or no stored record matches; name(),
	 * isDualPort(), setLockCode() and setName() check for this, but other paths dereference it
	 * directly.
	 */
	public CoreCharger coreCharger;
	public CoreProfile coreProfile;

	/**
	 * Null until the first timer tick, which always posts a change because the computed status is
	 * never null.
	 */
	private ChargerUIStatus _uiStatus;
	/**
	 * Null means no heartbeat has been seen since engage() or the last connection change;
	 * heartbeats set it to APP or BOOTLOADER.
	 */
	public PeakMessage.DEVICE_MODE _deviceMode;

	public enum ChargerUIStatus
	{
		Idle,
		Disconnected,
		Bootloader
	}

	private PeakMessage.UI_STATE _uiState;

	private boolean _engaged;
	/**
	 * Becomes true through setReady(true) from validateFirmware(), and false on disconnect or when
	 * firstFetch() starts over.
	 */
	private boolean _ready;				// ready for business
	/**
	 * Base for the run time sent in each app heartbeat.
	 */
	private double _startTime;			// the time this charger object was created
	/**
	 * False until the first heartbeat after engage() or a connection change; the first heartbeat
	 * triggers firstFetch().
	 */
	private boolean _receivedHeartbeat;
	private boolean _bleConnected;
	private boolean _firmwareUpdateAvailable;
	public boolean firmwareUpdateInProgress;
	private double _lastConnectedTime;			// the time that the ble connection was established
	private double _lastEngagedTime;			// the time of the last engage() for this object
	private double _lastFocusTime;
	private double _lastHeartbeatSendTime;
	/**
	 * Set only when a test-date request is sent; updateTimeout() compares against it to space out
	 * retries.
	 */
	public double _lastTestDateSendTime;
	public String statusString = "";
	private boolean _firmwareVersionReceived;
	private boolean _modelReferenceReceived;
	private boolean _lockCodeReceived;
	private boolean _testDateReceived;
	/**
	 * Packed as major in bits 24-31, minor in bits 16-23 and patch in the low 16 bits.
	 */
	private long _firmwareVersion;
	public String firmwareVersionString;
	public long chargerChargeStartTimeSeconds;
	/**
	 * Counts heartbeats of either kind since the last connection change.
	 */
	public long heartbeatCounter = 0;
	public long chargerRunTime;
	public PeakMessage.MODEL_REFERENCE modelReference;
	private boolean _priorityMode;						// true if device reports that it is in priority mode
	private long _lockCode;
	private int _lastTemperature;
	/**
	 * Starts as NULL and is not changed by this class.
	 */
	PeakMessage.CHARGE_PROGRESS _lastChargeProgress = PeakMessage.CHARGE_PROGRESS.NULL;			// what charge progress state is the charger in

	/**
	 * Derived in setReady() from the stored model's port count, with a minimum of one.
	 */
	public int numPorts;
	public ChargerPort port0;
	public ChargerPort port1;

	// registered message handlers, by message id
	private final ConcurrentHashMap<PeakMessage.MessageId, ArrayList<Link.MessageHandler>> _handlerMap = new ConcurrentHashMap<>();

	/**
	 * Starts as NONE and is not changed by this class.
	 */
	private PeakMessage.CHARGE_ERROR _lastError = PeakMessage.CHARGE_ERROR.NONE;

	// objects to manage timed events...
	private Handler _updateTimerHandler = null;
	/**
	 * Only one timer and task pair is live at a time; engage() cancels the old pair before making
	 * a new one, and disengage() cancels it.
	 */
	private Timer _updateTimer = null;
	private updateTimerTask _updateTimerTask = null;

	/**
	 * Posts the delayed response checks to the main thread.
	 */
	private Handler _postHandler = new Handler(Looper.getMainLooper());

	public int peakLinkVersion;

	int _lastPage;

	/**
	 * Looks up the stored record by broadcast id first; if that fails and the link's transport is
	 * available, it tries the BLE module system id and, on a match, saves the connection id as the
	 * record's new broadcast id so the quicker lookup works next time.
	 */
	public Charger(String connectionId)
	{
		_updateTimerHandler = new Handler(Looper.getMainLooper());
		_connectionId = connectionId;
		_activity = MainActivity.i;
		_mainViewModel = MainViewModel.i;
		_startTime = TimeUtil.elapsedTimeSeconds();

		_deviceMode = null;

		if (_connectionId != null && _connectionId.length() > 0)
		{
			// link the charger object to the coreData object for charger,
			//  first by broadcastId, then via module ID if needed, and set the broadcast ID if that lookup is used
			coreCharger = CoreCharger.chargerFromBroadcastId(connectionId);
			// Each link in this null chain must exist before the transport's module id can be
			// read.
			if (coreCharger == null && (_mainViewModel.link != null)
				&& (_mainViewModel.link.transport != null) && (_mainViewModel.link.transport.bleModuleManufacturerString != null))
			{
				coreCharger = CoreCharger.chargerWithModuleId(_mainViewModel.link.transport.bleModuleSystemIdString);
				if (coreCharger != null)
					coreCharger.set_broadcastId(connectionId);
			}
		}
	}

	/**
	 * True only for the dual-port model reference; any other value, null included, gives false.
	 */
	public static boolean isDual(PeakMessage.MODEL_REFERENCE ref)
	{
		return ref == PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER;
	}

	/**
	 * Two model references count as single-port; anything else, null included, is not single.
	 */
	public static boolean isSingle(PeakMessage.MODEL_REFERENCE ref)
	{
		return ref == PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_CHARGER_V1
			|| ref == PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_CHARGER_V3;
	}

	private void validateFirmware()
	{
		// Does nothing until both a BLE connection and a firmware version reply exist.
		if (!_bleConnected)
			return;

		if (!_firmwareVersionReceived)
			return;

		MainViewModel.i.log(Log.VERBOSE, TAG, "Validating firmware");

		long theVersion = _firmwareVersion;
		// Example: a stored version of 0x02050003 becomes "2.5.3", with the patch taken from the
		// full low 16 bits.
		firmwareVersionString = String.format(
			Locale.getDefault(), "%d.%d.%d",
			(theVersion >> 24) & 0xFF,
			(theVersion >> 16) & 0xFF,
			theVersion & 0xFFFF);

		String latestVersion = MainViewModel.i.latestVersionStringForModel(this.modelReference);
		// Both strings go through versionConvert so they can be compared as numbers; an update
		// counts as available only when the charger's version is strictly lower.
		if (StringUtil.versionConvert(firmwareVersionString) < StringUtil.versionConvert(latestVersion))
		{
			_firmwareUpdateAvailable = true;
			// When an update is required, the link is told to block every charger except this one.
			if (firmwareUpdateRequired())
			{
				// put link into mode for firmware updates, i.e. block all but this one...
				_mainViewModel.link.blockAllButCharger(this);
			}
			// present notification
			String txt = String.format(StringUtil.loc(R.string.Notification_Charger_FirmwareAvailable),
				coreCharger.get_name());
			HashMap<String, Object> info = new HashMap<>();
			info.put("text", txt);
			MainViewModel.i.notificationCenter.postNotificationName("NotifyNotificationPosted", info);
		}
		else
		{
			_firmwareUpdateAvailable = false;
		}

		// notify that we got the firmware version back, whether we need an update or not...
		HashMap<String, Object> info = new HashMap<>();
		info.put("charger", this);
		MainViewModel.i.notificationCenter.postNotificationName("NotifyFirmwareVersionUpdated", info);

		// Readiness follows the first firmware check, whatever its outcome, so port setup and the
		// name, lock code and test date requests only start after a version has been seen.
		setReady(true);
	}

	/**
	 * Keeps the stored record's model in step with the model reference the charger reports, then
	 * announces the result.
	 */
	private void validateModelReference()
	{
		if (!_bleConnected)
			return;

		if (!_modelReferenceReceived)
			return;

		// if the model object within the charger object doesn't match the model specified, update the model within... that will fix things up the rest of the way
		CoreChargerModel chargerModel = coreCharger.get_model();
		// A missing model or a different numeric value causes a fresh model object to be built
		// from the reported reference and stored on the record.
		if (chargerModel == null || chargerModel.get_modelValue() != modelReference.getVal())
		{
			// need to update model
			chargerModel = CoreChargerModel.createChargerModelWithModel(this.modelReference);
			coreCharger.set_modelObject(chargerModel);
		}

		// notify of charger model reference change
		HashMap<String, Object> dictionary = new HashMap<>();
		dictionary.put("charger", this);
		_mainViewModel.notificationCenter.postNotificationName("NotifyChargerModelReferenceUpdated", dictionary);
	}

	/**
	 * Runs on the java.util.Timer thread and forwards each tick to the main looper, so
	 * updateTimeout() always runs on the main thread.
	 */
	private class updateTimerTask extends TimerTask
	{
		/**
		 * Posts a second time to the same main-looper handler and then locks this Charger, so each
		 * tick reaches updateTimeout() after two main-thread hops and while holding the lock on
		 * this instance.
		 */
		private final Runnable _runnable = () ->
		{
			_updateTimerHandler.post(() ->
			{
				synchronized (Charger.this)
				{
					updateTimeout();
				}
			});
		};

		public updateTimerTask()
		{

		}

		@Override
		public void run()
		{
			// Nothing is done on the timer thread itself; it only queues the runnable.
			_updateTimerHandler.post(_runnable);
		}
	}

	private boolean sendHeartbeat()
	{
		// run_time is the whole number of seconds since this object was built; for example, 12.9 s
		// gives 12.
		double curTime = TimeUtil.elapsedTimeSeconds();
		PeakMessage_Heartbeat_App_v1 msg = new PeakMessage_Heartbeat_App_v1();
		msg.peaklink_version = 2;
		// The cast drops the fractional part, so heartbeats sent within the same second carry the
		// same run time.
		msg.run_time = (int)(curTime - _startTime);
		return sendMessage(msg);
	}

	/**
	 * Clears everything learned from the charger and asks again; used after the first heartbeat
	 * and whenever the reported device mode changes.
	 */
	private void firstFetch()
	{
		if (!_bleConnected)
			return;

		// clear on-charger things like lock code and firmware version
		setReady(false);
		_modelReferenceReceived = false;
		// Setting a default here lets port and model logic proceed with one port until the real
		// reply arrives.
		modelReference = PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_CHARGER_V1;		// set model to default (one-port) charger... the model reference response will update it
		_firmwareVersion = 0;
		_firmwareVersionReceived = false;
		_lockCode = 0;
		_lockCodeReceived = false;
		_testDateReceived = false;

		// The model reference is asked for before the firmware version, and later heartbeats retry
		// them in that order until each has been received.
		requestModelReference();
		requestVersion();
	}

	/**
	 * The reply comes back as a PERMISSION_CODE key-value result, which handleMessage decodes into
	 * _lockCode.
	 */
	private void requestLockCode()
	{
		if (!_ready)
			return;

		if (_deviceMode != PeakMessage.DEVICE_MODE.APP)
			return;

		if (firmwareUpdateInProgress)
			return;

		// Only sent when ready, in app mode and with no firmware update running.
		PeakMessage_Charger_Key_Value_Read_v1 msg = new PeakMessage_Charger_Key_Value_Read_v1(
			PeakMessage.USER_DATA_KEY.PERMISSION_CODE);

		if (sendMessage(msg))
		{
			MainViewModel.i.log(Log.INFO, TAG, "Sent request for lock code");
		}
	}

	private void requestTestDate()
	{
		if (!_ready)
			return;

		if (_deviceMode != PeakMessage.DEVICE_MODE.APP)
			return;

		PeakMessage_Charger_Key_Value_Read_v1 msg = new PeakMessage_Charger_Key_Value_Read_v1(
			PeakMessage.USER_DATA_KEY.TEST_DATE);

		if (sendMessage(msg))
		{
			MainViewModel.i.log(Log.INFO, TAG, "Sent request for test kv date info");
			// The timestamp is recorded only when the send succeeds, so a failed send can be
			// retried on the next tick that sends no heartbeat.
			_lastTestDateSendTime = TimeUtil.elapsedTimeSeconds();
		}
	}

	/**
	 * The reply, a NAME key-value result, may rename the stored record in handleMessage.
	 */
	private void requestName()
	{
		if (!_ready)
			return;

		if (_deviceMode != PeakMessage.DEVICE_MODE.APP)
			return;

		if (firmwareUpdateInProgress)
			return;

		PeakMessage_Charger_Key_Value_Read_v1 msg = new PeakMessage_Charger_Key_Value_Read_v1(
			PeakMessage.USER_DATA_KEY.NAME);

		if (sendMessage(msg))
		{
			MainViewModel.i.log(Log.INFO, TAG, "Sent request for charger name");
		}
	}

	/**
	 * Public so the NotifyCheckFirmwareVersion handling can ask again; it needs only a BLE
	 * connection, not readiness.
	 */
	public void requestVersion()
	{
		if (!_bleConnected)
			return;

		PeakMessage_Charger_Param_Read_v1 msg = new PeakMessage_Charger_Param_Read_v1(
			PeakMessage.PARAM.FIRMWARE_VERSION);

		// A second check is queued on the main thread 4000 ms later and runs only if no version
		// has arrived by then.
		if (sendMessage(msg))
		{
			// check later whether a response to the request has arrived
			_postHandler.postDelayed(() ->
			{
				if (!_firmwareVersionReceived)
				{
					validateFirmware();
				}
			}, 4000);

			MainViewModel.i.log(Log.VERBOSE, TAG, "Sent request for firmware version");
		}
	}

	/**
	 * Skipped during a firmware update; otherwise it queues the same 4000 ms check as
	 * requestVersion() for the model reply.
	 */
	private void requestModelReference()
	{
		if (!_bleConnected)
			return;

		if (firmwareUpdateInProgress)
			return;

		PeakMessage_Charger_Param_Read_v1 msg = new PeakMessage_Charger_Param_Read_v1(
			PeakMessage.PARAM.CHARGER_MODEL);

		if (sendMessage(msg))
		{
			// check later whether a response to the request has arrived
			_postHandler.postDelayed(() ->
			{
				if (!_modelReferenceReceived)
				{
					validateModelReference();
				}
			}, 4000);

			MainViewModel.i.log(Log.VERBOSE, TAG, "Sent request for charger model reference");
		}
	}

	void engage()
	{
		// The engage time is refreshed on every call, even when the charger is already engaged and
		// the rest is skipped.
		_lastEngagedTime = TimeUtil.elapsedTimeSeconds();

		// The state resets, timer start and observer registration below run only on a change from
		// disengaged to engaged.
		if (_engaged)
			return;

		_receivedHeartbeat = false;

		_engaged = true;
		_priorityMode = false;

		_deviceMode = null;

		// Cancels both the timer thread and the task, so at most one timer drives updateTimeout().
		if (_updateTimer != null)
		{
			_updateTimer.cancel();
			_updateTimerTask.cancel();

			_updateTimer = null;
			_updateTimerTask = null;
		}

		_updateTimerTask = new updateTimerTask();
		// The argument false makes this a non-daemon timer thread; it is stopped only by cancel()
		// in disengage() or in a later engage().
		_updateTimer = new Timer(false);
		// The first tick comes after 500 ms, then one every 100 ms (0.1 s x 1000).
		_updateTimer.schedule(_updateTimerTask, 500, (long)(UPDATE_TIME_INTERVAL_SECONDS * 1000.0));

		// These observers are added here and removed in disengage(), so firmware re-checks and
		// tester-mode changes are only heard while engaged.
		_mainViewModel.notificationCenter.addObserver(this, "NotifyTesterModeChanged");
		_mainViewModel.notificationCenter.addObserver(this, "NotifyCheckFirmwareVersion");

		// A record named "tester charger" (case ignored) is forced into a connected and ready
		// state with the maximum firmware version and the dual model, so it works with no real
		// device. setReady(true) runs while _deviceMode is still null, so no ports are created on
		// that path.
		if (this.coreCharger.get_name() != null
			&& this.coreCharger.get_name().equalsIgnoreCase("tester charger"))
		{
			setReady(true);
			_firmwareVersionReceived = true;
			_testDateReceived = true;
			_firmwareVersion = Long.MAX_VALUE;
			_lockCodeReceived = true;
			modelReference = PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER;
			_bleConnected = true;
		}
	}

	void disengage()
	{
		if (!_engaged)
			return;

		// Stops the tick so updateTimeout() no longer runs; the ports and connection state are
		// left as they are.
		if (_updateTimer != null)
		{
			_updateTimer.cancel();
			_updateTimerTask.cancel();
			_updateTimer = null;
			_updateTimerTask = null;
		}

		_engaged = false;

		_mainViewModel.notificationCenter.removeObserver(this, "NotifyTesterModeChanged");
		_mainViewModel.notificationCenter.removeObserver(this, "NotifyCheckFirmwareVersion");
	}

	public String statusForPort(PeakMessage.PORT_REFERENCE port)
	{
		String retVal = "";

		// While not ready, or before the first tick has set a status, every port reads as
		// disconnected.
		if (!_ready || _uiStatus == null)
		{
			retVal = StringUtil.loc(R.string.ChargePort_PortStatus_Disconnected);
		}
		else
		{
			// Idle hands off to the matching port object; any other port reference leaves the
			// empty string.
			switch (_uiStatus)
			{
				case Bootloader:
					retVal = "Power Cycle Charger";
					break;
				case Disconnected:
					retVal = StringUtil.loc(R.string.ChargePort_PortStatus_Disconnected);
					break;
				case Idle:
					// The Idle case expects the requested port's object to exist; port1 is created
					// only when the model has more than one port.
					if (port == PeakMessage.PORT_REFERENCE.PORT_0)
						retVal = port0.portStatus();
					else if (port == PeakMessage.PORT_REFERENCE.PORT_1)
						retVal = port1.portStatus();
			}
		}

		return retVal;
	}

	public boolean anyPortTrickleCharging()
	{
		// A port that has not been created counts as not trickle charging.
		return ((port0 != null && port0.trickleCharging()) || (port1 != null && port1.trickleCharging()));
	}

	public boolean anyPortCharging()
	{
		return ((port0 != null && port0.charging()) || (port1 != null && port1.charging()));
	}

	/**
	 * Returns false without sending when the message or the link is null; otherwise the link's
	 * result is returned, with this charger passed as the target.
	 */
	public boolean sendMessage(PeakMessage message)
	{
		// use the magic of polymorphism!
		if (message == null || _mainViewModel.link == null)
			return false;
		return _mainViewModel.link.sendMessage(message, this);
	}

	public void addHandler(final Link.MessageHandler handler, final PeakMessage.MessageId id)
	{
		// Lists are created on demand for each message id; the map is concurrent but each list is
		// a plain ArrayList.
		ArrayList<Link.MessageHandler> list = _handlerMap.get(id);
		if (list == null)
		{
			list = new ArrayList<>();
			_handlerMap.put(id, list);
		}

		// Adding the same handler twice for one id keeps one entry, so each message reaches a
		// handler at most once.
		if (!list.contains(handler))
			list.add(handler);
	}

	/**
	 * Removing a handler that was never registered, or using an id with no list, does nothing.
	 */
	public void removeHandler(final Link.MessageHandler handler, final PeakMessage.MessageId id)
	{
		ArrayList<Link.MessageHandler> list = _handlerMap.get(id);
		if (list != null)
			list.remove(handler);
	}

	public void removeHandler(final Link.MessageHandler handler)
	{
		// Goes through every id that has a list, so the handler is dropped from all of them; empty
		// lists stay in the map.
		for (PeakMessage.MessageId id : _handlerMap.keySet())
		{
			removeHandler(handler, id);
		}
	}

	/**
	 * Repeat calls with the same state return at once, so the handler registration and
	 * notifications below happen once per change.
	 */
	public void connectionChanged(final boolean isConnected)
	{
		if (isConnected == _bleConnected)
			return;

		_bleConnected = isConnected;

		if (isConnected)
		{
			_lastConnectedTime = TimeUtil.elapsedTimeSeconds();
			// Add Handler for the heartbeat message
			addHandler(this, PeakMessage.MessageId.HEARTBEAT_CHARGER_BOOTLOADER);
			// These are the six message ids this class handles itself in handleMessage; packets
			// with any other id are only passed on if another handler has registered for it.
			addHandler(this, PeakMessage.MessageId.HEARTBEAT_CHARGER_MAIN);
			addHandler(this, PeakMessage.MessageId.CHARGER_PARAM_RESULT);
			addHandler(this, PeakMessage.MessageId.CHARGER_KEY_VALUE_RESULT);
			addHandler(this, PeakMessage.MessageId.CHARGER_DEVICE_MODE_RESULT);
			addHandler(this, PeakMessage.MessageId.ALERT);

			heartbeatCounter = 0;
			_receivedHeartbeat = false;
			_priorityMode = false;

			_firmwareVersionReceived = false;
			_modelReferenceReceived = false;

			_deviceMode = null;

			if (coreCharger != null)
			{
				String txt = String.format(Locale.US,
					StringUtil.loc(R.string.Notification_Charger_ConnectionEstablishedWith), coreCharger.get_name());

				HashMap<String, Object> info = new HashMap<>();
				info.put("text", txt);
				this._mainViewModel.notificationCenter.postNotificationName("NotifyNotificationPosted", info);
			}
		}
		else
		{
			// On disconnect, readiness is cleared first so listeners hear
			// NotifyChargerReadyChanged, and then this instance's handlers are removed so later
			// packets are no longer handled here.
			setReady(false);
			removeHandler(this);
			heartbeatCounter = 0;
			_receivedHeartbeat = false;
			_priorityMode = false;

			_firmwareVersionReceived = false;
			_modelReferenceReceived = false;
			_deviceMode = null;

			if (coreCharger != null)
			{
				String txt = String.format(Locale.US, StringUtil.loc(R.string.Notification_Charger_ConnectionLostWith), coreCharger.get_name());

				HashMap<String, Object> info = new HashMap<>();
				info.put("text", txt);
				this._mainViewModel.notificationCenter.postNotificationName("NotifyNotificationPosted", info);
			}
		}
	}

	void packetsAvailable(final ArrayList<byte[]> packetsToProcess)
	{
		// Each packet is checked and decoded on its own; a bad packet is skipped and the rest are
		// still processed.
		for (byte[] packet : packetsToProcess)
		{
			// Needs at least 5 bytes and the 'N' start byte before the length byte at index 1 is
			// read.
			if (packet.length < 5 || (packet[0] & 0xFF) != 0x4E) // 'N'
				continue;

			// get the length
			int len = packet[1] & 0xFF;
			// The packet must hold the payload length plus 7 bytes; for example, a length byte of
			// 4 needs at least 11 bytes, or the packet is skipped.
			if (packet.length < (len + 5 + 2))
				continue;

			// A null result means the data could not be turned into a known message; it is logged
			// and skipped.
			PeakMessage message = PeakMessage.createMessageFromData(packet);

			if (message == null)
			{
				MainViewModel.i.log(Log.ERROR, TAG, "Unable to create Message class instance from the provided data");
				continue;
			}

			// Two Crashlytics custom keys hold the latest packet as text, one general and one
			// named after the message class, so a crash report shows the last data received.
			FirebaseCrashlytics.getInstance().setCustomKey("propagated_message",
				StringUtil.bytesToString(packet));
			FirebaseCrashlytics.getInstance().setCustomKey(message.getClass().getSimpleName(),
				StringUtil.bytesToString(packet));

			// call any handlers that apply to this message
			ArrayList<Link.MessageHandler> handlers = _handlerMap.get(message.msgId);
			// With no registered handlers the message is only logged as a warning.
			if (handlers != null)
			{
				for (Link.MessageHandler handler : handlers)
				{
					// Each handler gets its own post to the UI thread, so handlers run later, in
					// list order, and never on the calling thread.
					MainActivity.i.runOnUiThread(() ->
					{
						handler.handleMessage(message, this);
					});
				}
			}
			else
			{
				// warning - no registered handler for message!
				MainViewModel.i.log(Log.WARN, TAG, String.format("No handlers for message \"%s\"", message.msgId.name()));
			}
		}
	}

	public boolean isDualPort()
	{
		// Based on the stored model's port count rather than the reported model reference, so it
		// gives false until the record has a model.
		if (coreCharger == null)
			return false;

		final CoreChargerModel chargerModel = coreCharger.get_model();

		if (chargerModel == null)
			return false;

		// Only a count of exactly 2 counts as dual.
		return (chargerModel.get_portsValue() == 2);
	}

	public boolean isSinglePort()
	{
		if (coreCharger == null)
			return false;

		final CoreChargerModel chargerModel = coreCharger.get_model();

		if (chargerModel == null)
			return false;

		// A port count of 0 or 1 counts as single; with no record or model both this and
		// isDualPort() return false.
		return (chargerModel.get_portsValue() <= 1);
	}


	public boolean setLockCode(long code)
	{
		if (coreCharger == null)
			return false;

		// Changing the lock code needs app mode and no firmware update in progress, as with the
		// other key-value writes.
		if (_deviceMode != PeakMessage.DEVICE_MODE.APP)
			return false;

		if (firmwareUpdateInProgress)
			return false;

		// convert long code to bytes
		final short[] code_as_bytes = {
			(short)((code >> 24) & 0xFF),
			(short)((code >> 16) & 0xFF),
			(short)((code >> 8) & 0xFF),
			(short)(code & 0xFF)
		};

		// The code is sent big-endian, one byte in each short; for example, 0x12345678 becomes
		// {0x12, 0x34, 0x56, 0x78}.
		PeakMessage_Charger_Key_Value_Set_v1 msg = new PeakMessage_Charger_Key_Value_Set_v1(PeakMessage.USER_DATA_KEY.PERMISSION_CODE, code_as_bytes);

		if (sendMessage(msg))
		{
			// _lockCode is updated only after the link accepts the message, without waiting for
			// the charger to confirm it.
			MainViewModel.i.log(Log.INFO, TAG, "set lockcode");
			// updated member variable
			_lockCode = code;
			return true;
		}

		return false;
	}

	public long lockCode()
	{
		return _lockCode;
	}

	public boolean lockCodeReceived()
	{
		return _lockCodeReceived;
	}

	public void setName(String newName)
	{
		if (coreCharger == null)
			return;


		if (newName == null || newName.length() == 0)
			return;

		// The local name is saved and announced even when it can't be sent; only the transfer to
		// the charger depends on app mode and no firmware update.
		coreCharger.set_name(newName);
		HashMap<String, Object> info = new HashMap<>();
		info.put("charger", this);
		_mainViewModel.notificationCenter.postNotificationName("NotifyChargerNameChanged", info);

		if (_deviceMode != PeakMessage.DEVICE_MODE.APP)
			return;

		if (firmwareUpdateInProgress)
			return;

		// send the name out
		byte[] nameBytes = newName.getBytes(StandardCharsets.UTF_8);
		// Each UTF-8 byte is widened into one short, since the key-value message carries shorts.
		short[] nameShorts = new short[nameBytes.length];
		for (int i=0; i< nameBytes.length; i++)
		{
			nameShorts[i] = (nameBytes[i]);
		}
		PeakMessage_Charger_Key_Value_Set_v1 msg = new PeakMessage_Charger_Key_Value_Set_v1(PeakMessage.USER_DATA_KEY.NAME, nameShorts);

		if (sendMessage(msg))
		{
			MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.getDefault(), "Successfully sent the charger name %s", newName));
		}
		else
		{
			MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.getDefault(), "Unable to set the charger name to %s", newName));
		}
	}

	public final String name()
	{
		if (coreCharger == null)
			return defaultName();

		return coreCharger.get_name();
	}

	public void setDeviceMode(PeakMessage.DEVICE_MODE mode)
	{
		// don't set the mode we're already in
		if (_deviceMode == mode)
			return;

		// don't set if not ready
		if (!_ready)
			return;

		// _deviceMode is not changed here; the heartbeats that follow set it, so repeat calls
		// before then send the request again.
		PeakMessage_Charger_Device_Mode_Set_v1 msg = new PeakMessage_Charger_Device_Mode_Set_v1(mode);
		sendMessage(msg);
	}

	public PeakMessage.DEVICE_MODE deviceMode()
	{
		return _deviceMode;
	}

	private void setReady(boolean ready)
	{
		// Work and notification happen only on a real change of readiness.
		if (ready == _ready)
			return;

		_ready = ready;


		// Ports and follow-up requests are set up only when becoming ready while in app mode;
		// readiness in bootloader mode only posts the notification.
		if (ready && (_deviceMode == PeakMessage.DEVICE_MODE.APP)) {
			CoreChargerModel readyModel = coreCharger.get_model();
			// A missing model or a port count of 0 still gives one port; for example, a count of 2
			// gives two ports.
			numPorts = Math.max(1, (readyModel != null) ? readyModel.get_portsValue() : 1);

			// Port objects are made once and kept across readiness changes; startup() runs on
			// every change to ready.
			if (numPorts > 0)
			{
				// startup the first port if present, handle "startup" command queue for each port item as well
				if (port0 == null)
				{
					port0 = new ChargerPort(this, PeakMessage.PORT_REFERENCE.PORT_0);
				}
				port0.startup();
			}

			// These requests run after _ready is set, since each of them returns at once unless
			// the charger is ready.
			if (numPorts > 1)
			{
				// startup the second port object as indicated
				if (port1 == null)
				{
					port1 = new ChargerPort(this, PeakMessage.PORT_REFERENCE.PORT_1);
				}
				port1.startup();
			}

			// get other info...
			requestName();
			requestLockCode();
			requestTestDate();
		}

		// Posted on every change, both to ready and to not ready, with the new value under
		// "ready".
		HashMap<String, Object> dict = new HashMap<>();
		dict.put("charger", this);
		dict.put("ready", ready);
		MainViewModel.i.notificationCenter.postNotificationName("NotifyChargerReadyChanged", dict);
	}

	public boolean ready()
	{
		return _ready;
	}

	public boolean priorityMode()
	{
		return _priorityMode;
	}

	private boolean chargingFromPortState(PeakMessage.PORT_STATE state)
	{
		return (state == PeakMessage.PORT_STATE.CHARGING);
	}

	public boolean firmwareUpdateRequired()
	{
		// Tester mode with the ignore setting turned on makes this return false; otherwise it
		// returns firmwareUpdateAvailable().
		boolean required = false;
		boolean ignoreVersionCheck = false;

		// Get the info on whether to ignore the firmware...
		if (_mainViewModel.testerMode())
		{
			// get the 'ignore firmware version' setting
			ignoreVersionCheck = _mainViewModel.sharedSettings.getBoolean("kKey_Testing_IgnoreFirmwareVersion", false);
		}

		if (!ignoreVersionCheck)
		{
			// use firmwareUpdateAvailable() for the determination...
			required = firmwareUpdateAvailable();
		}

		return required;
	}

	public boolean firmwareVersionReceived()
	{
		return _firmwareVersionReceived;
	}

	public boolean firmwareUpdateAvailable()
	{
		// Both flags must hold, so a stale available flag is ignored once the version is cleared
		// on reconnect or re-check.
		return _firmwareVersionReceived && _firmwareUpdateAvailable;
	}

	private void updateTimeout()
	{
		// Ticks queued before disengage() do nothing once it has run.
		if (!_engaged)
			return;

		// update the two ports, if present...
		if (port0 != null)
			port0.update();
		if (port1 != null)
			port1.update();


		// Worked out again on each tick and compared with the last value, so listeners hear only
		// about changes.
		ChargerUIStatus uiStatus = ChargerUIStatus.Idle;

		double curTime = TimeUtil.elapsedTimeSeconds();

		// Test-date retries run only on ticks that send no heartbeat, because of the else-if, and
		// at most once every 4 seconds.
		if (_bleConnected)
		{
			// figure out how the UI should look...

			// send a heartbeat once per heartbeat interval
			if (curTime - _lastHeartbeatSendTime >= HEARTBEAT_TIME_INTERVAL_SECONDS)
			{
				sendHeartbeat();
				_lastHeartbeatSendTime = curTime;
			}
			else if (_ready && !_testDateReceived)
			{
				if (curTime - _lastTestDateSendTime >= TEST_DATE_INTERVAL_SECONDS)
				{
					requestTestDate();
				}
			}

			// Any mode other than app, including null before the first heartbeat, shows as
			// Bootloader while connected.
			if (_deviceMode == PeakMessage.DEVICE_MODE.APP)
			{
				uiStatus = ChargerUIStatus.Idle;
			}
			else
			{
				uiStatus = ChargerUIStatus.Bootloader;
			}
		}
		else
		{
			uiStatus = ChargerUIStatus.Disconnected;
		}

		// The first tick after construction always notifies, because _uiStatus starts as null.
		if (uiStatus != _uiStatus)
		{
			_uiStatus = uiStatus;

			// notify of uistatus
			HashMap<String, Object> info = new HashMap<>();
			info.put("charger", this);

			if (MainViewModel.i != null)
			{
				MainViewModel.i.notificationCenter.postNotificationName("NotifyChargerUIStatusChanged", info);
			}
		}
	}

	private void updateUIState(PeakMessage.UI_STATE state)
	{
		// Repeated states are ignored, so only transitions are logged.
		if (state == _uiState)
			return;

		_uiState = state;

		MainViewModel.i.log(Log.INFO, TAG, String.format("CHARGER[%s]:UISTATE: %s", _connectionId, _uiState.name()));
	}

	public boolean bleConnected()
	{
		return _bleConnected;
	}

	public final String connectionId()
	{
		return this._connectionId;
	}

	@Override
	public void handleNotification(final String notification, HashMap<String, Object> userInfo)
	{
		switch (notification)
		{
			case "NotifyTesterModeChanged":
			{
				testerModeChanged();
				break;
			}
			// The flag is cleared first so firmwareUpdateAvailable() is false until the new reply
			// comes in.
			case "NotifyCheckFirmwareVersion":
			{
				// re-request the firmware version
				// we are only listening if engaged at this point...
				_firmwareVersionReceived = false;
				requestVersion();
				break;
			}
		}
	}

	@Override
	public void handleMessage(PeakMessage message, Charger charger)
	{
		if (message == null)
			return;

		// Handlers receive the charger the message arrived on; messages for another charger are
		// ignored.
		if (charger != this)
			return;

		switch (message.msgId)
		{
			case HEARTBEAT_CHARGER_BOOTLOADER:
			{
				MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.getDefault(), "Received bootloader heartbeat message from %s", _connectionId));
				PeakMessage_Heartbeat_Charger_Bootloader_v1 boot = (PeakMessage_Heartbeat_Charger_Bootloader_v1) message;
				peakLinkVersion = boot.peaklink_version;

				// Going from a known non-bootloader mode into bootloader announces the mode change
				// and starts the fetch again; a null mode, meaning no heartbeat yet, does not
				// count as a change.
				if (_deviceMode != null && _deviceMode != PeakMessage.DEVICE_MODE.BOOTLOADER)
				{
					HashMap<String, Object> info = new HashMap<>();
					info.put("charger", this);
					MainViewModel.i.notificationCenter.postNotificationName("NotifyChargerModeChanged", info);

					firstFetch();
				}

				// The mode is set before the first-heartbeat check, so firstFetch() and what
				// follows see the bootloader mode.
				_deviceMode = PeakMessage.DEVICE_MODE.BOOTLOADER;

				// Later heartbeats repeat whichever request is still unanswered, model first and
				// then version, at most one per heartbeat.
				if (!_receivedHeartbeat)
				{
					_receivedHeartbeat = true;
					firstFetch();
				}
				else if (!_modelReferenceReceived)
				{
					requestModelReference();
				}
				else if (!_firmwareVersionReceived)
				{
					requestVersion();
				}

				heartbeatCounter++;
				break;
			}

			case HEARTBEAT_CHARGER_MAIN:
			{
				MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.getDefault(), "Received main heartbeat message from %s", _connectionId));

				// convert a v1 heartbeat to v2 so both are handled alike
				PeakMessage_Heartbeat_Charger_Main_v2 main = null;
				// A v1 heartbeat has a single port state; after conversion, port 1 shows no
				// battery and the high-output state is 0, so priority mode ends up off.
				if (message instanceof PeakMessage_Heartbeat_Charger_Main_v1)
				{
					PeakMessage_Heartbeat_Charger_Main_v1 mainV1 = (PeakMessage_Heartbeat_Charger_Main_v1) message;
					main = new PeakMessage_Heartbeat_Charger_Main_v2();
					main.peaklink_version = mainV1.peaklink_version;
					main.temperature = mainV1.temperature;
					main.port_state_0 = mainV1.port_state;
					main.port_state_1 = PeakMessage.PORT_STATE.BATTERY_NOT_DETECTED;
					main.run_time = mainV1.run_time;
					main.high_output_state = 0;
				}
				else if (message instanceof PeakMessage_Heartbeat_Charger_Main_v2)
				{
					main = (PeakMessage_Heartbeat_Charger_Main_v2) message;
				}

				if (main != null)
				{
					peakLinkVersion = main.peaklink_version;

					// Coming from a known non-app mode announces APP in the notification and
					// starts the fetch again.
					if (_deviceMode != null && _deviceMode != PeakMessage.DEVICE_MODE.APP)
					{
						HashMap<String, Object> info = new HashMap<>();
						info.put("charger", this);
						info.put("mode", PeakMessage.DEVICE_MODE.APP);
						MainViewModel.i.notificationCenter.postNotificationName("NotifyChargerModeChanged", info);

						firstFetch();
					}

					_deviceMode = PeakMessage.DEVICE_MODE.APP;

					// _deviceMode is APP before firstFetch() runs here, so if this charger becomes
					// ready later the ports are set up.
					if (!_receivedHeartbeat)
					{
						_receivedHeartbeat = true;
						// Priority mode is taken from the first heartbeat here, so the change
						// check below posts no notification for that first value.
						_priorityMode = (main.high_output_state == 1);
						firstFetch();
					}
					else if (!_modelReferenceReceived)
					{
						requestModelReference();
					}
					else if (!_firmwareVersionReceived)
					{
						requestVersion();
					}

					heartbeatCounter++;
					chargerRunTime = main.run_time;

					_lastTemperature = main.temperature;

					// A high-output state of 1 means priority; the notification is posted only
					// when this differs from the last known value.
					if (_priorityMode != (main.high_output_state == 1))
					{
						_priorityMode = (main.high_output_state == 1);

						HashMap<String, Object> info = new HashMap<>();
						info.put("charger", this);
						MainViewModel.i.notificationCenter.postNotificationName("NotifyChargerPriorityModeChanged", info);
					}
				}
				break;
			}

			case CHARGER_KEY_VALUE_RESULT:
			{
				PeakMessage_Charger_Key_Value_Result_v1 kv = (PeakMessage_Charger_Key_Value_Result_v1) message;
				switch (kv.key)
				{
					case PERMISSION_CODE:
						// Only OK replies change the lock code; each of the four shorts holds one
						// byte, most significant first, so {0x12, 0x34, 0x56, 0x78} becomes
						// 0x12345678.
						if (kv.status == PeakMessage.STATUS.OK)
						{
							// values coming in are big endian
							_lockCode = (long) (kv.value[0] << 24) + (kv.value[1] << 16) + (kv.value[2] << 8) + kv.value[3];

							// The lock-code notification is posted on every OK reply, not only
							// when the value changes.
							HashMap<String, Object> info = new HashMap<>();
							info.put("charger", this);
							_mainViewModel.notificationCenter.postNotificationName("NotifyChargerLockCodeChanged", info);

							if (!_lockCodeReceived)
							{
								_lockCodeReceived = true;
							}
						}
						break;

					case NAME:
						if (kv.status == PeakMessage.STATUS.OK)
						{
							// name bytes end at the first zero
							byte[] nameBytes = new byte[kv.value.length];
							// Reading stops at the first zero, and each short is cut back to its
							// low byte; for example, {0x41, 0x42, 0, ...} decodes as "AB".
							int length = 0;
							for (short value : kv.value)
							{
								if (value == 0)
									break;
								nameBytes[length] = (byte) (value & 0xFF);
								length++;
							}
							String newName = new String(nameBytes, 0, length, StandardCharsets.UTF_8);

							if (newName.length() > 0)
							{
								// update charger name in database
								String oldName = coreCharger.get_name();
								// The stored name is replaced only when it is already non-empty
								// and differs; an empty stored name is never filled in from the
								// charger.
								if (oldName != null && oldName.length() > 0 && oldName.compareTo(newName) != 0)
								{
									coreCharger.set_name(newName);
									// Unlike setName(), this path commits the shared context right
									// away, so the name received from the charger is saved.
									ManagedObjectContext.sharedContext.commitChanges();
									MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Charger name changed to \"%s\"", newName));

									HashMap<String, Object> info = new HashMap<>();
									info.put("charger", this);
									_mainViewModel.notificationCenter.postNotificationName("NotifyChargerNameChanged", info);
								}
							}
						}
						break;

					case TEST_DATE:
						if (kv.status == PeakMessage.STATUS.OK)
						{
							// Built from four bytes, most significant first, in the same way as
							// the lock code.
							int testDate = (kv.value[0] << 24) + (kv.value[1] << 16) + (kv.value[2] << 8) + kv.value[3];

							// A zero or negative date is not stored, but it still counts as
							// received, so updateTimeout() stops asking for it.
							if (testDate > 0)
							{
								coreCharger.set_testDateValue(testDate);
							}

							MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.getDefault(), "Test date received: %d", testDate));
							_testDateReceived = true;
						}
						break;

					default:
						break;
				}
				break;
			}

			case CHARGER_PARAM_RESULT:
			{
				PeakMessage_Charger_Param_Result_v1 param = (PeakMessage_Charger_Param_Result_v1) message;
				if (param.status == PeakMessage.STATUS.OK)
				{
					switch (param.id)
					{
						case FIRMWARE_VERSION:
						{
							// Example: 0x00020005 gives major 0, minor 2 and patch 5; because
							// major is 0, they are moved to major 2, minor 5 and patch 0, and are
							// stored as 0x02050000, shown as "2.5.0".
							int versionMajor = (param.value >> 24) & 0xFF;
							int versionMinor = (param.value >> 16) & 0xFF;
							int versionPatch = param.value & 0xFFFF;
							// a zero top byte means major and minor sit one byte lower, with no patch value
							if (versionMajor == 0)
							{
								versionMajor = versionMinor;
								versionMinor = versionPatch & 0xFF;
								versionPatch = 0;
							}

							// The repacked value uses the same layout that validateFirmware()
							// reads.
							_firmwareVersion = versionMajor << 24 | versionMinor << 16 | versionPatch;
							_firmwareVersionReceived = true;
							validateFirmware();
							break;
						}

						case CHARGER_MODEL:
							// An unknown value gives null, which leaves the model unconfirmed so
							// the next heartbeat asks again; in that case modelReference is also
							// left null.
							modelReference = PeakMessage.MODEL_REFERENCE.fromVal(param.value);
							if (modelReference != null)
							{
								_modelReferenceReceived = true;
								validateModelReference();
							}
							break;

						default:
							break;
					}
				}
				break;
			}

			case CHARGER_DEVICE_MODE_RESULT:
			{
				// the new device mode takes effect when the next heartbeat reports it
				PeakMessage_Charger_Device_Mode_Result_v1 modeResult = (PeakMessage_Charger_Device_Mode_Result_v1) message;
				// An OK result is read but changes nothing here; _deviceMode is set only by
				// heartbeats.
				if (modeResult.status == PeakMessage.STATUS.OK)
				{
					PeakMessage.DEVICE_MODE newMode = modeResult.device_mode;
				}
				break;
			}

			case ALERT:
			{
				// convert a v1 alert to v2 so both are handled alike
				PeakMessage_Alert_v2 alert = null;
				if (message instanceof PeakMessage_Alert_v1)
				{
					PeakMessage_Alert_v1 alertV1 = (PeakMessage_Alert_v1) message;
					// A v1 alert has no port field, so it is treated as coming from port 0.
					alert = new PeakMessage_Alert_v2(alertV1.alert, PeakMessage.PORT_REFERENCE.PORT_0, alertV1.reference);
				}
				else if (message instanceof PeakMessage_Alert_v2)
				{
					alert = (PeakMessage_Alert_v2) message;
				}

				if (alert != null)
				{
					switch (alert.alert)
					{
						case AUDIO_TONE_SEQUENCE_PLAYING:
							// Sounds play only when the view model allows charge alerts; other
							// alert kinds are handled either way.
							if (_mainViewModel.allowChargeAlerts())
							{
								// The alert reference chooses the tone sequence; a value with no
								// matching sequence plays nothing.
								PeakMessage.AUDIO_TONE_SEQUENCE sequence = PeakMessage.AUDIO_TONE_SEQUENCE.fromVal((int) alert.reference);
								if (sequence != null)
								{
									switch (sequence)
									{
										case START_CHARGE_1:
											_activity.playStartCharge1SoundEffect();
											break;
										case START_CHARGE_2:
											_activity.playStartCharge2SoundEffect();
											break;
										case MANUAL_CHARGE_1:
											_activity.playManualCharge1SoundEffect();
											break;
										case MANUAL_CHARGE_2:
											_activity.playManualCharge2SoundEffect();
											break;
										case END_CHARGE_1_X3:
											_activity.playEndCharge1SoundEffectX3();
											break;
										case END_CHARGE_2_X3:
											_activity.playEndCharge2SoundEffectX3();
											break;
										case CANCEL_OR_ERROR:
											_activity.playCancelOrErrorSoundEffect();
											break;
										case END_CHARGE_1_X1:
											_activity.playEndCharge1SoundEffectX1();
											break;
										case END_CHARGE_2_X1:
											_activity.playEndCharge2SoundEffectX1();
											break;
										default:
											break;
									}
								}
							}
							break;

						case UI_STATE_CHANGED:
						{
							// An unknown UI state value gives null and is ignored.
							PeakMessage.UI_STATE state = PeakMessage.UI_STATE.fromVal((int) alert.reference);
							if (state != null)
							{
								updateUIState(state);
							}
							break;
						}

						default:
							break;
					}
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Returns the same text as the defaultName constant; name() uses it when there is no stored
	 * record.
	 */
	public final String defaultName()
	{
		return "EZ-Peak Live";
	}

	private void testerModeChanged()
	{

	}
}
