/*
 * Stand-in for the charger hardware (test code only). The real charger is a device
 * that is not rebuilt; this plain simulated charger lets the app's own Transport,
 * TransportConnection, Link, Charger and ChargerPort run unchanged under Robolectric. It
 * advertises to the app's running BLE scan, accepts the app's GATT connection, serves the TRX and
 * Device Information services, checks the identity frame, and speaks PeakLink through the
 * project's PeakMessage classes. Every answer is built from the simulator's state and the request.
 */
package com.garmevel.ezpeaklive.sim;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.garmevel.peaklink.PeakMessage;
import com.garmevel.peaklink.PeakMessage.ACTIVE_FOCUS_LED_STATE;
import com.garmevel.peaklink.PeakMessage.ALERT;
import com.garmevel.peaklink.PeakMessage.AUDIO_TONE_SEQUENCE;
import com.garmevel.peaklink.PeakMessage.CHEMISTRY;
import com.garmevel.peaklink.PeakMessage.DEVICE_MODE;
import com.garmevel.peaklink.PeakMessage.LIPO_OPTION;
import com.garmevel.peaklink.PeakMessage.MODEL_REFERENCE;
import com.garmevel.peaklink.PeakMessage.MessageId;
import com.garmevel.peaklink.PeakMessage.PARAM;
import com.garmevel.peaklink.PeakMessage.PORT_REFERENCE;
import com.garmevel.peaklink.PeakMessage.PORT_STATE;
import com.garmevel.peaklink.PeakMessage.STATUS;
import com.garmevel.peaklink.PeakMessage.UI_STATE;
import com.garmevel.peaklink.PeakMessage.USER_DATA_KEY;
import com.garmevel.peaklink.PeakMessage.WHITEBOX_TEST_MODE;
import com.garmevel.peaklink.PeakMessage_Alert_v2;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Read_v2;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Result_v2;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Set_v2;
import com.garmevel.peaklink.PeakMessage_Charge_Port_Info_Read_v2;
import com.garmevel.peaklink.PeakMessage_Charge_Port_Info_Result_v2;
import com.garmevel.peaklink.PeakMessage_Charger_Device_Mode_Result_v1;
import com.garmevel.peaklink.PeakMessage_Charger_Device_Mode_Set_v1;
import com.garmevel.peaklink.PeakMessage_Charger_Key_Value_Read_v1;
import com.garmevel.peaklink.PeakMessage_Charger_Key_Value_Result_v1;
import com.garmevel.peaklink.PeakMessage_Charger_Key_Value_Set_v1;
import com.garmevel.peaklink.PeakMessage_Charger_Param_Read_v1;
import com.garmevel.peaklink.PeakMessage_Charger_Param_Result_v1;
import com.garmevel.peaklink.PeakMessage_Firmware_Update_v1;
import com.garmevel.peaklink.PeakMessage_Focus_Led_Set_v1;
import com.garmevel.peaklink.PeakMessage_Heartbeat_App_v1;
import com.garmevel.peaklink.PeakMessage_Heartbeat_Charger_Bootloader_v1;
import com.garmevel.peaklink.PeakMessage_Heartbeat_Charger_Main_v2;
import com.garmevel.peaklink.PeakMessage_Stop_v2;
import com.garmevel.peaklink.PeakMessage_Whitebox_Test_Mode_Result_v2;
import com.garmevel.peaklink.PeakMessage_Whitebox_Test_Mode_Set_v2;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * A simulated charger (BLE module + charger) for Robolectric runs of the app.
 *
 * <pre>
 *   SimulatedCharger.preparePhone(RuntimeEnvironment.getApplication()); // before the activity
 *   SimulatedCharger sim = new SimulatedCharger(MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER);
 *   sim.plugBattery(0, SimulatedCharger.Battery.idLipo(2, 5000));
 *   ... build the activity, start pairing in the app ...
 *   SimulatedCharger.runUntil(sim::isLinkValid, 20_000);
 *   sim.setTimeFactor(600); sim.pressStart(0); SimulatedCharger.run(15_000);
 *   sim.close();
 * </pre>
 * Everything runs on the main looper; the simulator keeps a 100 ms tick there while powered on.
 */
public final class SimulatedCharger
{
	private static final String TAG = "SimCharger";

	public static final UUID TRX_SERVICE = UUID.fromString("0880B4C4-F3E7-4173-B164-E75EC2528112");
	public static final String ADVERTISED_PREFIX = "0880B4C4-F3E7-4173-B164-";
	public static final String PAIRING_ID = "000000000000";
	public static final UUID BLE_SEND = shortUuid(0xFFC5);     // app -> module, BLE channel
	public static final UUID BLE_RECEIVE = shortUuid(0xFFC6);  // module -> app, BLE channel
	public static final UUID PEAK_SEND = shortUuid(0xFFD5);    // app -> charger, PeakLink
	public static final UUID PEAK_RECEIVE = shortUuid(0xFFD6); // charger -> app, PeakLink
	public static final UUID CCCD = shortUuid(0x2902);
	public static final UUID DEVICE_INFO_SERVICE = shortUuid(0x180A);
	public static final UUID SYSTEM_ID = shortUuid(0x2A23);

	static final long TICK_MS = 100;
	static final long ADVERTISE_MS = 500;
	static final long HEARTBEAT_MS = 1000;
	static final int NOTIFY_CHUNK = 20;
	static final int BLE_SOP = 0xBB;
	static final int BLE_CMD_LINK = 0x10;
	static final int BLE_CMD_LINK_ACK = 0x13;
	static final int LINK_VALID = 0x00;
	static final int LINK_NOT_BOUND = 0x02;

	static UUID shortUuid(int id)
	{
		return UUID.fromString(String.format(Locale.US, "%08X-0000-1000-8000-00805f9b34fb", id));
	}

	// ---------------------------------------------------------------------------------------------
	/** A battery pack to plug into a port. */
	public static final class Battery
	{
		private static final AtomicInteger SERIAL = new AtomicInteger(1);

		final boolean id;
		final boolean lipo;
		final int cells;
		final int capacityMah;
		double stateOfCharge;
		int chargeCount;
		final short[] uid = new short[8];
		String model;

		private Battery(boolean id, boolean lipo, int cells, int capacityMah)
		{
			this.id = id;
			this.lipo = lipo;
			this.cells = Math.max(1, Math.min(lipo ? 4 : 8, cells));
			this.capacityMah = Math.max(100, capacityMah);
			this.model = String.format(Locale.US, "%d%s%d", this.cells, lipo ? "S" : "C", this.capacityMah);
			uid(0x5A00000000000000L | ((long) (lipo ? 1 : 2) << 48) | ((long) this.cells << 40)
				| ((long) this.capacityMah << 16) | SERIAL.getAndIncrement());
		}

		/** iD (tagged) LiPo pack: the charger reads its chemistry, cells and capacity. */
		public static Battery idLipo(int cells, int capacityMah)
		{
			return new Battery(true, true, cells, capacityMah);
		}

		public static Battery idNimh(int cells, int capacityMah)
		{
			return new Battery(true, false, cells, capacityMah);
		}

		/** Non-iD LiPo: needs a BATTERY_CONFIG_SET from the app before it can charge. */
		public static Battery lipo(int cells, int capacityMah)
		{
			return new Battery(false, true, cells, capacityMah);
		}

		public static Battery nimh(int cells, int capacityMah)
		{
			return new Battery(false, false, cells, capacityMah);
		}

		/** ID_LIPO, ID_NIMH, LEGACY_LIPO or LEGACY_NIMH (LOW_V_NIMH counts as legacy NiMH). */
		public static Battery of(CHEMISTRY chemistry, int cells, int capacityMah)
		{
			boolean id = chemistry == CHEMISTRY.ID_LIPO || chemistry == CHEMISTRY.ID_NIMH;
			boolean lipo = chemistry == CHEMISTRY.ID_LIPO || chemistry == CHEMISTRY.LEGACY_LIPO;
			return new Battery(id, lipo, cells, capacityMah);
		}

		/** Starting state of charge, 0..1 (default 0: a charge puts in the full capacity). */
		public Battery charged(double stateOfCharge)
		{
			this.stateOfCharge = Math.max(0, Math.min(1, stateOfCharge));
			return this;
		}

		/** The 8-byte iD tag uid, big-endian. */
		public Battery uid(long value)
		{
			for (int i = 0; i < 8; i++)
				uid[i] = (short) ((value >>> (56 - 8 * i)) & 0xFF);
			return this;
		}

		/** The iD tag's part number (at most 10 ASCII characters). */
		public Battery model(String model)
		{
			this.model = model;
			return this;
		}

		short[] modelNumber()
		{
			short[] out = new short[PeakMessage_Battery_Config_Result_v2.MODEL_NUM_LENGTH];
			byte[] b = model.getBytes(StandardCharsets.US_ASCII);
			for (int i = 0; i < Math.min(out.length, b.length); i++)
				out[i] = (short) (b[i] & 0xFF);
			return out;
		}

		public boolean isId() { return id; }
		public boolean isLipo() { return lipo; }
		public int cells() { return cells; }
		public int capacityMah() { return capacityMah; }
		public double stateOfCharge() { return stateOfCharge; }
		public int chargeCount() { return chargeCount; }
	}

	/** A PeakLink frame that reached the charger. message is null for zero-length requests. */
	public static final class Received
	{
		public final MessageId id;
		public final int msgId;
		public final int version;
		public final PeakMessage message;
		public final byte[] frame;

		Received(MessageId id, int msgId, int version, PeakMessage message, byte[] frame)
		{
			this.id = id;
			this.msgId = msgId;
			this.version = version;
			this.message = message;
			this.frame = frame;
		}

		@Override
		public String toString()
		{
			return (id != null ? id.name() : ("#" + msgId)) + " v" + version;
		}
	}

	/** The last BATTERY_CONFIG_SET as it reached the charger. */
	public static final class ConfigSet
	{
		public final int port;
		public final CHEMISTRY chemistry;
		public final int chargeCurrent; // 0.1 A
		public final LIPO_OPTION lipoOption;
		public final int version;

		ConfigSet(int port, CHEMISTRY chemistry, int chargeCurrent, LIPO_OPTION lipoOption, int version)
		{
			this.port = port;
			this.chemistry = chemistry;
			this.chargeCurrent = chargeCurrent;
			this.lipoOption = lipoOption;
			this.version = version;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// charger state
	private final String _address;
	private final BluetoothDevice _device;
	private MODEL_REFERENCE _model;
	private int _firmwareVersion;
	private DEVICE_MODE _mode = DEVICE_MODE.APP;
	private WHITEBOX_TEST_MODE _whitebox = WHITEBOX_TEST_MODE.NONE;
	private final SimBootloader _bootloader = new SimBootloader();
	private String _name = ""; // none set yet: the app keeps its own default name
	private long _permissionCode;
	private long _testDate = Instant.parse("2024-01-15T00:00:00Z").getEpochSecond()
		- Instant.parse("2001-01-01T00:00:00Z").getEpochSecond();
	private String _broadcastId;              // null: not paired, advertising the pairing id
	private byte[] _systemId;
	private final SimPort[] _ports = {new SimPort(0), new SimPort(1)};
	private ACTIVE_FOCUS_LED_STATE _focus = ACTIVE_FOCUS_LED_STATE.OFF;
	private ConfigSet _lastConfigSet;
	private final List<Received> _received = new ArrayList<>();
	private int _appPeakLinkVersion = -1;
	private double _timeFactor = 1.0;
	private long _userStopHoldMs = 3000;
	private boolean _inRange = true;
	private final long _powerOnTime;

	// radio state
	private final Handler _handler = new Handler(Looper.getMainLooper());
	/** A phone calls onCharacteristicChanged on a Binder thread, not on the app's main thread. */
	private final HandlerThread _binderThread = new HandlerThread("SimCharger-binder");
	private final Handler _binder;
	private final Runnable _tick = this::tick;
	private boolean _running;
	private long _lastTick;
	private long _nextAdvertise;
	private long _nextHeartbeat;
	private int _advertisements;
	private int _connections;
	private int _sequence;
	private int _crcErrors;
	private Connection _connection;

	public SimulatedCharger()
	{
		this(MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER);
	}

	public SimulatedCharger(MODEL_REFERENCE model)
	{
		this("C0:FF:EE:00:00:01", model);
	}

	/** Powers the charger on: it advertises (while in range) and ticks on the main looper. */
	public SimulatedCharger(String address, MODEL_REFERENCE model)
	{
		_address = address.toUpperCase(Locale.US);
		_model = model;
		_firmwareVersion = bundledVersion(model);
		byte[] mac = new byte[6];
		String[] parts = _address.split(":");
		for (int i = 0; i < 6; i++)
			mac[i] = (byte) Integer.parseInt(parts[i], 16);
		// module system id as an EUI-64 built from the address
		_systemId = new byte[]{mac[0], mac[1], mac[2], (byte) 0xFF, (byte) 0xFE, mac[3], mac[4], mac[5]};
		_device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(_address);
		shadowOf(_device).setGattConnectionInterceptor(this::onNewGatt);
		_binderThread.start();
		_binder = new Handler(_binderThread.getLooper());
		_powerOnTime = SystemClock.elapsedRealtime();
		_lastTick = _powerOnTime;
		_nextAdvertise = _powerOnTime;
		_running = true;
		_handler.postDelayed(_tick, TICK_MS);
	}

	/** Powers the charger off: drops any connection, stops advertising and ticking. */
	public void close()
	{
		disconnect();
		_running = false;
		_handler.removeCallbacks(_tick);
		_binderThread.quitSafely();
		shadowOf(_device).setGattConnectionInterceptor(null);
	}

	// ---------------------------------------------------------------------------------------------
	// phone setup and time

	/**
	 * Gives the Robolectric phone BLE: FEATURE_BLUETOOTH_LE, an enabled adapter and the scan,
	 * connect and location permissions. Call it before the activity is built.
	 */
	public static void preparePhone(Application app)
	{
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// the phone plays the app's sounds (the charger's tone alerts): each is a 500 ms clip
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		BluetoothManager manager = app.getSystemService(BluetoothManager.class);
		if (manager != null && manager.getAdapter() != null)
			shadowOf(manager.getAdapter()).setEnabled(true);
	}

	/**
	 * Lets ms of fake clock pass in 16 ms steps, sleeping 16 ms of real time before each step so
	 * that the app's java.util.Timer threads run as well as the main looper.
	 */
	public static void run(long ms)
	{
		runUntil(() -> false, ms);
	}

	/** Like run(maxMs), but returns as soon as condition holds (checked after every step). */
	public static boolean runUntil(BooleanSupplier condition, long maxMs)
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + maxMs;
		while (true)
		{
			if (condition.getAsBoolean())
				return true;
			long left = end - SystemClock.uptimeMillis();
			if (left <= 0)
				return false;
			try
			{
				Thread.sleep(16);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return condition.getAsBoolean();
			}
			looper.idleFor(Math.min(16, left), TimeUnit.MILLISECONDS);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// the charger's own buttons and the bench

	/** Plugs a battery into port 0 or 1. */
	public void plugBattery(int port, Battery battery)
	{
		port(port).plug(battery);
	}

	public void plugBattery(int port, CHEMISTRY chemistry, int cells, int capacityMah)
	{
		plugBattery(port, Battery.of(chemistry, cells, capacityMah));
	}

	public void unplug(int port)
	{
		port(port).unplug();
	}

	/**
	 * The charger's start button (the app has no start message): starts a charge of a configured
	 * or iD battery and sends ALERT UI_STATE_CHANGED BEGIN_CHARGE. False if it cannot start.
	 */
	public boolean pressStart(int port)
	{
		SimPort p = port(port);
		if (port >= portCount() || !p.start(SystemClock.elapsedRealtime()))
			return false;
		Log.i(TAG, "port " + port + " charge started");
		sendAlert(ALERT.UI_STATE_CHANGED, p, UI_STATE.BEGIN_CHARGE.getVal());
		tone(p, AUDIO_TONE_SEQUENCE.START_CHARGE_1, AUDIO_TONE_SEQUENCE.START_CHARGE_2);
		return true;
	}

	/** The charger's stop button, same as a STOP from the app. */
	public boolean pressStop(int port)
	{
		return stopPort(port(port));
	}

	/** Out of range: the link drops and nothing is advertised. Back in range: advertising resumes. */
	public void setInRange(boolean inRange)
	{
		_inRange = inRange;
		if (!inRange)
			disconnect();
	}

	/** The module drops the link (supervision timeout as the phone sees it). */
	public void disconnect()
	{
		Connection c = _connection;
		if (c == null)
			return;
		dropConnection();
		_handler.post(() -> {
			if (!c.shadow.isClosed())
				c.shadow.notifyDisconnection(_address);
		});
	}

	/** Forgets the paired id: the charger advertises the pairing id again. */
	public void forgetPairing()
	{
		_broadcastId = null;
	}

	// ---------------------------------------------------------------------------------------------
	// setters for the initial state

	public void setModel(MODEL_REFERENCE model) { _model = model; }
	/** The versions of the images in src/main/assets/firmware, as 0xMMmmPPPP: the charger's default. */
	static int bundledVersion(MODEL_REFERENCE model)
	{
		if (model == MODEL_REFERENCE.EZ_PEAK_LIVE_CHARGER_V1)
			return 0x01080000;
		return model == MODEL_REFERENCE.EZ_PEAK_LIVE_CHARGER_V3 ? 0x02010000 : 0x02050000;
	}
	/** As the app parses it: 0xMMmmPPPP (e.g. 0x02050000 is 2.5.0). */
	public void setFirmwareVersion(int version) { _firmwareVersion = version; }
	public void setName(String name) { _name = name; }
	public void setPermissionCode(long code) { _permissionCode = code & 0xFFFFFFFFL; }
	/** Seconds since 2001-01-01 UTC. */
	public void setTestDate(long secondsSince2001) { _testDate = secondsSince2001 & 0xFFFFFFFFL; }
	/** 12 hex digits; null puts the charger in pairing mode. */
	public void setBroadcastId(String id) { _broadcastId = id == null ? null : id.toUpperCase(Locale.US); }
	public void setSystemId(byte[] eightBytes) { _systemId = Arrays.copyOf(eightBytes, 8); }
	/** Charger seconds per fake-clock second while charging (mAh and charge_duration). */
	public void setTimeFactor(double factor) { _timeFactor = factor; }
	/** How long CHARGING_USER_STOP is reported before the port is READY_TO_CHARGE again. */
	public void setUserStopHoldMs(long ms) { _userStopHoldMs = ms; }
	/** The bootloader answers the first arrival of this firmware block with its own number. */
	public void askForBlockAgain(int block) { _bootloader.askAgainBlock = block; }
	/** After this many firmware blocks the bootloader answers no more (heartbeats go on). */
	public void stopAnsweringAfterBlocks(int blocks) { _bootloader.silentAfterBlocks = blocks; }

	// ---------------------------------------------------------------------------------------------
	// accessors

	public String address() { return _address; }
	public BluetoothDevice device() { return _device; }
	public MODEL_REFERENCE model() { return _model; }
	public int firmwareVersion() { return _firmwareVersion; }
	public DEVICE_MODE deviceMode() { return _mode; }
	public WHITEBOX_TEST_MODE whiteboxTestMode() { return _whitebox; }
	/** Firmware blocks the bootloader has taken, resends included. */
	public int firmwareBlocksReceived() { return _bootloader.blocksReceived; }
	public String name() { return _name; }
	public long permissionCode() { return _permissionCode; }
	public long testDate() { return _testDate; }
	public String broadcastId() { return _broadcastId; }
	public byte[] systemId() { return _systemId.clone(); }
	public ACTIVE_FOCUS_LED_STATE focusLedState() { return _focus; }
	public ConfigSet lastBatteryConfigSet() { return _lastConfigSet; }
	/** peaklink_version of the app's last HEARTBEAT_APP, or -1. */
	public int appPeakLinkVersion() { return _appPeakLinkVersion; }
	public int portCount() { return _model == MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER ? 2 : 1; }
	public Battery battery(int port) { return port(port).battery; }
	public boolean isCharging(int port) { return port(port).mode == SimPort.Mode.CHARGING; }
	public double mahInput(int port) { return port(port).mahInput; }
	/** The port info the charger would answer now. */
	public PeakMessage_Charge_Port_Info_Result_v2 portInfo(int port) { return port(port).portInfo(); }
	/** The battery config the charger would answer now. */
	public PeakMessage_Battery_Config_Result_v2 batteryConfig(int port) { return port(port).batteryConfig(); }
	public boolean isConnected() { return _connection != null; }
	/** The identity frame was answered VALID on this connection. */
	public boolean isLinkValid() { return _connection != null && Integer.valueOf(LINK_VALID).equals(_connection.linkResult); }
	/** The app enabled FFD6 notifications on this connection (PeakLink traffic flows). */
	public boolean isPeakLinkOpen() { return _connection != null && _connection.peakNotify; }
	public int advertisements() { return _advertisements; }
	public int connections() { return _connections; }
	public int crcErrors() { return _crcErrors + (_connection != null ? _connection.decoder.crcErrors() : 0); }

	/** Every PeakLink frame received so far, oldest first. */
	public List<Received> received()
	{
		return Collections.unmodifiableList(new ArrayList<>(_received));
	}

	public int count(MessageId id)
	{
		int n = 0;
		for (Received r : _received)
			if (r.id == id)
				n++;
		return n;
	}

	public int count(MessageId id, int version)
	{
		int n = 0;
		for (Received r : _received)
			if (r.id == id && r.version == version)
				n++;
		return n;
	}

	public Received lastReceived(MessageId id)
	{
		for (int i = _received.size() - 1; i >= 0; i--)
			if (_received.get(i).id == id)
				return _received.get(i);
		return null;
	}

	public void clearReceived()
	{
		_received.clear();
	}

	private SimPort port(int port)
	{
		if (port < 0 || port > 1)
			throw new IllegalArgumentException("port " + port);
		return _ports[port];
	}

	// ---------------------------------------------------------------------------------------------
	// tick: charging, advertising, heartbeats

	private void tick()
	{
		if (!_running)
			return;
		long now = SystemClock.elapsedRealtime();
		long dt = now - _lastTick;
		_lastTick = now;
		for (int i = 0; i < portCount(); i++)
		{
			SimPort p = _ports[i];
			if (p.tick(now, dt, _timeFactor, _userStopHoldMs) == SimPort.Event.COMPLETED)
			{
				Log.i(TAG, "port " + i + " charge completed, " + Math.round(p.mahInput) + " mAh");
				sendAlert(ALERT.UI_STATE_CHANGED, p, UI_STATE.CHARGE_COMPLETE.getVal());
				tone(p, AUDIO_TONE_SEQUENCE.END_CHARGE_1_X3, AUDIO_TONE_SEQUENCE.END_CHARGE_2_X3);
			}
		}
		Connection c = _connection;
		if (c != null && c.shadow.isClosed())
		{
			Log.i(TAG, "the app closed the GATT");
			dropConnection();
		}
		if (_connection == null && _inRange && now >= _nextAdvertise)
		{
			_nextAdvertise = now + ADVERTISE_MS;
			advertise();
		}
		if (_connection != null && _connection.peakNotify && now >= _nextHeartbeat && _whitebox != WHITEBOX_TEST_MODE.ECHO)
		{
			_nextHeartbeat = now + HEARTBEAT_MS;
			sendHeartbeat();
		}
		_handler.postDelayed(_tick, TICK_MS);
	}

	/** The 128-bit service UUID advertised now: the pairing id, or the paired broadcast id. */
	public UUID advertisedUuid()
	{
		return UUID.fromString(ADVERTISED_PREFIX + (_broadcastId == null ? PAIRING_ID : _broadcastId));
	}

	/** Raw AD bytes: flags, then the complete list of 128-bit service UUIDs (little-endian). */
	public byte[] advertisingData()
	{
		UUID uuid = advertisedUuid();
		byte[] be = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
			.putLong(uuid.getLeastSignificantBits()).array();
		byte[] ad = new byte[3 + 2 + 16];
		ad[0] = 0x02;
		ad[1] = 0x01;
		ad[2] = 0x06;
		ad[3] = 0x11;
		ad[4] = 0x07;
		for (int i = 0; i < 16; i++)
			ad[5 + i] = be[15 - i];
		return ad;
	}

	private void advertise()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled())
			return;
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		if (scanner == null)
			return;
		List<ShadowBluetoothLeScanner.ScanParams> scans = new ArrayList<>(shadowOf(scanner).getActiveScans());
		if (scans.isEmpty())
			return;
		ScanResult result = new ScanResult(_device, parseScanRecord(advertisingData()), -55,
			SystemClock.elapsedRealtimeNanos());
		for (ShadowBluetoothLeScanner.ScanParams scan : scans)
		{
			ScanCallback callback = scan.scanCallback();
			if (callback == null || !matches(scan.scanFilters(), result))
				continue;
			_advertisements++;
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}

	private static boolean matches(List<ScanFilter> filters, ScanResult result)
	{
		if (filters == null || filters.isEmpty())
			return true;
		for (ScanFilter filter : filters)
			if (filter.matches(result))
				return true;
		return false;
	}

	/** ScanRecord.parseFromBytes is @hide, so it is called by reflection. */
	static ScanRecord parseScanRecord(byte[] bytes)
	{
		try
		{
			Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
			parse.setAccessible(true);
			return (ScanRecord) parse.invoke(null, (Object) bytes);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("ScanRecord.parseFromBytes", e);
		}
	}

	private void sendHeartbeat()
	{
		if (_mode == DEVICE_MODE.BOOTLOADER)
		{
			sendPeak(new PeakMessage_Heartbeat_Charger_Bootloader_v1((short) 2));
			return;
		}
		PORT_STATE s0 = _ports[0].portState();
		PORT_STATE s1 = portCount() > 1 ? _ports[1].portState() : PORT_STATE.BATTERY_NOT_DETECTED;
		boolean charging = s0 == PORT_STATE.CHARGING || s1 == PORT_STATE.CHARGING;
		long runTime = (SystemClock.elapsedRealtime() - _powerOnTime) / 1000;
		sendPeak(new PeakMessage_Heartbeat_Charger_Main_v2((short) 2, (short) (charging ? 90 : 77), s0, s1,
			(short) 0, runTime));
	}

	private void sendAlert(ALERT alert, SimPort port, long reference)
	{
		sendPeak(new PeakMessage_Alert_v2(alert, port.ref(), reference));
	}

	/** The charger's speaker plays a tone sequence (port 0's or port 1's) and tells the app. */
	private void tone(SimPort port, AUDIO_TONE_SEQUENCE port0, AUDIO_TONE_SEQUENCE port1)
	{
		sendAlert(ALERT.AUDIO_TONE_SEQUENCE_PLAYING, port, (port.index == 0 ? port0 : port1).getVal());
	}

	// ---------------------------------------------------------------------------------------------
	// GATT server side

	/** Called inside the app's connectGatt (the shadow's interceptor). */
	private void onNewGatt(BluetoothGatt gatt)
	{
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		if (_connection != null && _connection.shadow.isClosed())
			dropConnection();
		if (!_running || !_inRange || _connection != null)
		{
			Log.w(TAG, "connection attempt not answered (off, out of range or already connected)");
			return;
		}

		BluetoothGattService trx = new BluetoothGattService(TRX_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
		trx.addCharacteristic(new BluetoothGattCharacteristic(BLE_SEND, write, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic bleReceive = notifying(BLE_RECEIVE);
		trx.addCharacteristic(bleReceive);
		trx.addCharacteristic(new BluetoothGattCharacteristic(PEAK_SEND, write, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic peakReceive = notifying(PEAK_RECEIVE);
		trx.addCharacteristic(peakReceive);

		BluetoothGattService info = new BluetoothGattService(DEVICE_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic systemId = new BluetoothGattCharacteristic(SYSTEM_ID,
			BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		systemId.setValue(_systemId.clone());
		info.addCharacteristic(systemId);

		shadow.addDiscoverableService(trx);
		shadow.addDiscoverableService(info);
		shadow.allowCharacteristicNotification(bleReceive);
		shadow.allowCharacteristicNotification(peakReceive);

		Connection c = new Connection(gatt, shadow, shadow.getGattCallback(), bleReceive, peakReceive);
		shadow.setGattCallback(c);
		_connection = c;
		_connections++;
		Log.i(TAG, "GATT connection from the app");
		_handler.post(() -> {
			if (_connection == c && !shadow.isClosed())
				shadow.notifyConnection(_address);
		});
	}

	private static BluetoothGattCharacteristic notifying(UUID uuid)
	{
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
			BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		return ch;
	}

	private void dropConnection()
	{
		Connection c = _connection;
		if (c == null)
			return;
		c.open = false;
		_crcErrors += c.decoder.crcErrors();
		_connection = null;
		_nextAdvertise = SystemClock.elapsedRealtime() + ADVERTISE_MS;
	}

	/**
	 * One GATT connection: it stands between the shadow and the app's callback. The shadow calls
	 * back synchronously inside the app's calls, so discovery and reads are posted to the main
	 * looper, and every notification is posted too.
	 */
	private final class Connection extends BluetoothGattCallback
	{
		final BluetoothGatt gatt;
		final ShadowBluetoothGatt shadow;
		final BluetoothGattCallback app;
		final BluetoothGattCharacteristic bleReceive;
		final BluetoothGattCharacteristic peakReceive;
		final PeakFraming.Decoder decoder = new PeakFraming.Decoder();
		boolean open = true;
		boolean bleNotify;
		boolean peakNotify;
		Integer linkResult;

		Connection(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app,
			BluetoothGattCharacteristic bleReceive, BluetoothGattCharacteristic peakReceive)
		{
			this.gatt = gatt;
			this.shadow = shadow;
			this.app = app;
			this.bleReceive = bleReceive;
			this.peakReceive = peakReceive;
		}

		boolean live()
		{
			return open && _connection == this && !shadow.isClosed();
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
		{
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status)
		{
			_handler.post(() -> app.onServicesDiscovered(g, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status)
		{
			byte[] value = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
			app.onCharacteristicWrite(g, ch, status);
			if (!live())
				return;
			if (BLE_SEND.equals(ch.getUuid()))
				bleWritten(this, value);
			else if (PEAK_SEND.equals(ch.getUuid()))
				for (byte[] frame : decoder.feed(value))
				{
					try
					{
						peakFrame(frame);
					}
					catch (RuntimeException e)
					{
						// a request the charger cannot decode must not break the app's write
						Log.e(TAG, "request not handled", e);
					}
				}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status)
		{
			app.onDescriptorWrite(g, d, status);
			if (live() && CCCD.equals(d.getUuid()) && d.getCharacteristic() != null)
				notificationsWritten(this, d.getCharacteristic().getUuid(), d.getValue());
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status)
		{
			_handler.post(() -> app.onCharacteristicRead(g, ch, value, status));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status)
		{
			_handler.post(() -> app.onCharacteristicRead(g, ch, status));
		}

		@Override
		public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value)
		{
			_handler.post(() -> app.onDescriptorRead(g, d, status, value));
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt g, int status)
		{
			app.onReliableWriteCompleted(g, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int mtu, int status)
		{
			app.onMtuChanged(g, mtu, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status)
		{
			app.onReadRemoteRssi(g, rssi, status);
		}

		/** Posts a notification, in chunks of at most 20 bytes, to the app's callback. */
		void notify(BluetoothGattCharacteristic ch, byte[] data)
		{
			_binder.post(() -> {
				if (!live())
					return;
				for (int i = 0; i < data.length; i += NOTIFY_CHUNK)
				{
					ch.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + NOTIFY_CHUNK)));
					app.onCharacteristicChanged(gatt, ch);
				}
			});
		}
	}

	// ---------------------------------------------------------------------------------------------
	// BLE channel (FFC5 / FFC6): identity and link validation

	private void bleWritten(Connection c, byte[] data)
	{
		if (data.length < 3 || (data[0] & 0xFF) != BLE_SOP || (data[1] & 0xFF) != data.length)
		{
			Log.w(TAG, "unknown BLE-channel write, " + data.length + " bytes");
			return;
		}
		int cmd = data[2] & 0xFF;
		if (cmd == BLE_CMD_LINK && data.length == 9)
		{
			StringBuilder id = new StringBuilder();
			for (int i = 3; i < 9; i++)
				id.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
			if (_broadcastId == null)
			{
				_broadcastId = id.toString();
				Log.i(TAG, "paired, broadcast id " + _broadcastId);
			}
			c.linkResult = _broadcastId.equals(id.toString()) ? LINK_VALID : LINK_NOT_BOUND;
			if (c.bleNotify)
				sendLinkResult(c);
		}
		else if (cmd == BLE_CMD_LINK_ACK)
		{
			Log.d(TAG, "link ack echoed by the app");
		}
	}

	private void notificationsWritten(Connection c, UUID characteristic, byte[] value)
	{
		boolean enabled = value != null && (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
			|| Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
		if (BLE_RECEIVE.equals(characteristic))
		{
			c.bleNotify = enabled;
			if (enabled && c.linkResult != null)
				sendLinkResult(c);
		}
		else if (PEAK_RECEIVE.equals(characteristic))
		{
			c.peakNotify = enabled;
			_nextHeartbeat = SystemClock.elapsedRealtime() + HEARTBEAT_MS;
		}
	}

	/** BB 04 10 <code>: 00 valid, 02 not bound (then the module drops the link after 1 s). */
	private void sendLinkResult(Connection c)
	{
		int code = c.linkResult;
		c.notify(c.bleReceive, new byte[]{(byte) BLE_SOP, 0x04, (byte) BLE_CMD_LINK, (byte) code});
		if (code != LINK_VALID)
		{
			Log.w(TAG, "identity frame not bound to this charger");
			_handler.postDelayed(() -> {
				if (_connection == c)
					disconnect();
			}, 1000);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// PeakLink (FFD5 / FFD6)

	private void sendPeak(PeakMessage message)
	{
		Connection c = _connection;
		if (c == null || !c.peakNotify)
			return;
		byte[] frame = PeakFraming.frame(message, _sequence++);
		if (!PeakFraming.lengthMatchesTable(frame))
			Log.w(TAG, message.getClass().getSimpleName() + ": length " + (frame[1] & 0xFF) + " not in the table");
		c.notify(c.peakReceive, frame);
	}

	/** WHITEBOX test mode ECHO: the request goes back as it came, under the charger's own sequence number. */
	private void echo(byte[] request)
	{
		Connection c = _connection;
		if (c == null || !c.peakNotify)
			return;
		byte[] frame = request.clone();
		frame[2] = (byte) _sequence++;
		int crc = PeakFraming.crc(frame, 0);
		frame[frame.length - 2] = (byte) (crc >> 8);
		frame[frame.length - 1] = (byte) crc;
		c.notify(c.peakReceive, frame);
	}

	private void peakFrame(byte[] frame)
	{
		int len = frame[1] & 0xFF;
		int msgId = frame[3] & 0xFF;
		int version = frame[4] & 0xFF;
		MessageId id = MessageId.fromVal(msgId);
		PeakMessage m = len > 0 ? PeakMessage.createMessageFromData(frame) : null;
		_received.add(new Received(id, msgId, version, m, frame));
		if (id == null)
			return;
		if (_whitebox == WHITEBOX_TEST_MODE.ECHO && id != MessageId.WHITEBOX_TEST_MODE_SET && id != MessageId.WHITEBOX_TEST_MODE_READ)
		{
			echo(frame);
			return;
		}
		if (_mode == DEVICE_MODE.BOOTLOADER && id != MessageId.CHARGER_PARAM_READ && id != MessageId.FIRMWARE_UPDATE
			&& id != MessageId.CHARGER_DEVICE_MODE_READ && id != MessageId.CHARGER_DEVICE_MODE_SET)
			return; // the bootloader knows nothing of ports, names or charging
		switch (id)
		{
			case HEARTBEAT_APP:
				if (m instanceof PeakMessage_Heartbeat_App_v1)
					_appPeakLinkVersion = ((PeakMessage_Heartbeat_App_v1) m).get_peaklink_version();
				break;

			case CHARGER_PARAM_READ:
				if (m instanceof PeakMessage_Charger_Param_Read_v1)
					answerParam(((PeakMessage_Charger_Param_Read_v1) m).get_id());
				break;

			case CHARGER_KEY_VALUE_READ:
				if (m instanceof PeakMessage_Charger_Key_Value_Read_v1)
					answerKey(((PeakMessage_Charger_Key_Value_Read_v1) m).get_key());
				break;

			case CHARGER_KEY_VALUE_SET:
				if (m instanceof PeakMessage_Charger_Key_Value_Set_v1)
				{
					PeakMessage_Charger_Key_Value_Set_v1 set = (PeakMessage_Charger_Key_Value_Set_v1) m;
					storeKey(set.get_key(), set.get_value());
					answerKey(set.get_key());
				}
				break;

			case CHARGER_DEVICE_MODE_READ:
				sendPeak(new PeakMessage_Charger_Device_Mode_Result_v1(STATUS.OK, _mode));
				break;

			case CHARGER_DEVICE_MODE_SET:
				if (m instanceof PeakMessage_Charger_Device_Mode_Set_v1)
					setMode(((PeakMessage_Charger_Device_Mode_Set_v1) m).get_device_mode());
				break;

			case FIRMWARE_UPDATE:
				if (_mode == DEVICE_MODE.BOOTLOADER && m instanceof PeakMessage_Firmware_Update_v1)
				{
					PeakMessage answer = _bootloader.handle((PeakMessage_Firmware_Update_v1) m);
					if (answer != null)
						sendPeak(answer);
				}
				break;

			case CHARGE_PORT_INFO_READ:
				if (m instanceof PeakMessage_Charge_Port_Info_Read_v2)
				{
					SimPort p = existingPort(((PeakMessage_Charge_Port_Info_Read_v2) m).get_port_ref());
					if (p != null)
						sendPeak(p.portInfo());
				}
				break;

			case BATTERY_CONFIG_READ:
				if (m instanceof PeakMessage_Battery_Config_Read_v2)
				{
					SimPort p = existingPort(((PeakMessage_Battery_Config_Read_v2) m).get_port_ref());
					if (p != null)
						sendPeak(p.batteryConfig());
				}
				break;

			case BATTERY_CONFIG_SET:
				if (m instanceof PeakMessage_Battery_Config_Set_v2)
				{
					PeakMessage_Battery_Config_Set_v2 set = (PeakMessage_Battery_Config_Set_v2) m;
					SimPort p = existingPort(set.get_port_ref());
					if (p != null)
					{
						_lastConfigSet = new ConfigSet(p.index, set.get_chemistry(), set.get_charge_current(),
							set.get_lipo_option(), 2);
						p.configure(set.get_chemistry(), set.get_charge_current(), set.get_lipo_option());
						sendPeak(p.batteryConfig());
					}
				}
				break;

			case FOCUS_LED_SET:
				if (m instanceof PeakMessage_Focus_Led_Set_v1)
					_focus = ((PeakMessage_Focus_Led_Set_v1) m).get_led_state();
				break;

			case STOP:
				if (m instanceof PeakMessage_Stop_v2)
				{
					SimPort p = existingPort(((PeakMessage_Stop_v2) m).get_port_ref());
					if (p != null)
						stopPort(p);
				}
				break;

			case WHITEBOX_TEST_MODE_SET:
				if (m instanceof PeakMessage_Whitebox_Test_Mode_Set_v2 && ((PeakMessage_Whitebox_Test_Mode_Set_v2) m).get_mode() != null)
					_whitebox = ((PeakMessage_Whitebox_Test_Mode_Set_v2) m).get_mode();
				sendPeak(new PeakMessage_Whitebox_Test_Mode_Result_v2(_whitebox));
				break;

			case WHITEBOX_TEST_MODE_READ:
				sendPeak(new PeakMessage_Whitebox_Test_Mode_Result_v2(_whitebox));
				break;

			default:
				// PARAM_SET, CHARGE_HISTORY, TEST_PASSED, WHITEBOX_TEST_DATA: noted only
				break;
		}
	}

	/**
	 * Into the bootloader (charging stops), or back to the app: only while the app's image is
	 * whole, which a started update ends until an image passes the CRC check. The new image's
	 * version is reported from then on.
	 */
	private void setMode(DEVICE_MODE wanted)
	{
		boolean ok = wanted == DEVICE_MODE.BOOTLOADER || wanted == DEVICE_MODE.APP && _bootloader.appIntact;
		if (ok && wanted != _mode)
		{
			Log.i(TAG, "device mode " + wanted);
			for (int i = 0; i < portCount(); i++)
				_ports[i].stop(SystemClock.elapsedRealtime());
			if (wanted == DEVICE_MODE.APP && _bootloader.goodVersion() != null)
				_firmwareVersion = _bootloader.goodVersion();
			_mode = wanted;
		}
		STATUS status = ok ? STATUS.OK : notOk();
		if (status != null)
			sendPeak(new PeakMessage_Charger_Device_Mode_Result_v1(status, _mode));
	}

	private SimPort existingPort(PORT_REFERENCE ref)
	{
		if (ref == null)
			return null;
		int index = ref == PORT_REFERENCE.PORT_1 ? 1 : 0;
		return index < portCount() ? _ports[index] : null;
	}

	private boolean stopPort(SimPort p)
	{
		if (!p.stop(SystemClock.elapsedRealtime()))
			return false;
		Log.i(TAG, "port " + p.index + " charge stopped");
		sendAlert(ALERT.UI_STATE_CHANGED, p, UI_STATE.STOP_CHARGE.getVal());
		tone(p, AUDIO_TONE_SEQUENCE.CANCEL_OR_ERROR, AUDIO_TONE_SEQUENCE.CANCEL_OR_ERROR);
		return true;
	}

	/** A STATUS other than OK, or null if the enum has none (then no error answer is sent). */
	private static STATUS notOk()
	{
		for (STATUS s : STATUS.values())
			if (s != STATUS.OK)
				return s;
		return null;
	}

	private void answerParam(PARAM param)
	{
		if (param == PARAM.CHARGER_MODEL)
			sendPeak(new PeakMessage_Charger_Param_Result_v1(STATUS.OK, param, _model.getVal()));
		else if (param == PARAM.FIRMWARE_VERSION)
			sendPeak(new PeakMessage_Charger_Param_Result_v1(STATUS.OK, param, _firmwareVersion));
		else if (param != null && notOk() != null)
			sendPeak(new PeakMessage_Charger_Param_Result_v1(notOk(), param, 0));
	}

	private static short[] bigEndian(long value)
	{
		return new short[]{(short) ((value >> 24) & 0xFF), (short) ((value >> 16) & 0xFF),
			(short) ((value >> 8) & 0xFF), (short) (value & 0xFF)};
	}

	private static long bigEndian(short[] v)
	{
		return ((long) (v[0] & 0xFF) << 24) | ((v[1] & 0xFF) << 16) | ((v[2] & 0xFF) << 8) | (v[3] & 0xFF);
	}

	private void answerKey(USER_DATA_KEY key)
	{
		short[] value;
		if (key == USER_DATA_KEY.NAME)
		{
			byte[] bytes = _name.getBytes(StandardCharsets.UTF_8);
			value = new short[PeakMessage_Charger_Key_Value_Result_v1.VALUE_LENGTH];
			for (int i = 0; i < Math.min(bytes.length, value.length - 1); i++)
				value[i] = (short) (bytes[i] & 0xFF);
		}
		else if (key == USER_DATA_KEY.PERMISSION_CODE)
			value = bigEndian(_permissionCode);
		else if (key == USER_DATA_KEY.TEST_DATE)
			value = bigEndian(_testDate);
		else
		{
			if (key != null && notOk() != null)
				sendPeak(new PeakMessage_Charger_Key_Value_Result_v1(notOk(), key, new short[0]));
			return;
		}
		sendPeak(new PeakMessage_Charger_Key_Value_Result_v1(STATUS.OK, key, value));
	}

	private void storeKey(USER_DATA_KEY key, short[] value)
	{
		if (key == USER_DATA_KEY.NAME)
		{
			byte[] bytes = new byte[value.length];
			int n = 0;
			while (n < value.length && (value[n] & 0xFF) != 0)
			{
				bytes[n] = (byte) value[n];
				n++;
			}
			_name = new String(bytes, 0, n, StandardCharsets.UTF_8);
		}
		else if (key == USER_DATA_KEY.PERMISSION_CODE)
			_permissionCode = bigEndian(value);
		else if (key == USER_DATA_KEY.TEST_DATE)
			_testDate = bigEndian(value);
	}
}
