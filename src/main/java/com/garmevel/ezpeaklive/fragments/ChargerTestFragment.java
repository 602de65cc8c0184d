/*
 * Runs a charger tester screen that sends PeakLink messages to one connected charger and appends
 * what happens to a scrolling text view. The list of tests depends on the whitebox test mode the
 * charger last reported: action tests in NONE mode, echo tests in ECHO mode. Execute either sends
 * one message and registers this fragment as the handler for its reply, or starts a one-second
 * Timer whose task hops through a Handler to run a multi-message test step by step. handleMessage
 * receives those replies, updates the counters and payload maps it shares with the timer steps,
 * and re-enables the buttons when a run finishes. onStart and onStop both ask the charger to leave
 * test mode.
 */
package com.garmevel.ezpeaklive.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevel.ezpeaklive.Charger;
import com.garmevel.ezpeaklive.Link;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.NotificationObserver;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.util.TimeUtil;
import com.garmevel.peaklink.Payload;
import com.garmevel.peaklink.PeakMessage;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Read_v1;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Read_v2;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Result_v1;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Result_v2;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Result_v3;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Set_v1;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Set_v2;
import com.garmevel.peaklink.PeakMessage_Charger_Device_Mode_Set_v1;
import com.garmevel.peaklink.PeakMessage_Charger_Key_Value_Result_v1;
import com.garmevel.peaklink.PeakMessage_Charger_Key_Value_Set_v1;
import com.garmevel.peaklink.PeakMessage_Stop_v1;
import com.garmevel.peaklink.PeakMessage_Stop_v2;
import com.garmevel.peaklink.PeakMessage_Whitebox_Test_Mode_Result_v2;
import com.garmevel.peaklink.PeakMessage_Whitebox_Test_Mode_Set_v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered with the notification center for charger notifications and with the charger for
 * individual message ids; _charger must be resolved before onStart, which uses it without a null
 * check.
 */
public class ChargerTestFragment extends GarmevelFragment implements NotificationObserver, Link.MessageHandler {
    
    /**
     * Sets the tracking and title strings inherited from GarmevelFragment; no views or charger
     * exist yet at this point.
     */
    public ChargerTestFragment() {
        super();
        _trackingTitle = "charger_test";
        _title = "CHARGER TESTER";
    }
    
    // Reference to the charger being configured
    Charger _charger;

    // UI
    Button _selectButton;
    /**
     * Starts disabled in onActivityCreated, but onStart runs afterwards and enables it, so it is
     * clickable before any test is chosen.
     */
    Button _executeButton;
    TextView _outputTextView;
    ListView _listView;

    // Tester state
    enum CommTestAction_e {
        /**
         * Order matters: titleForActionTest numbers each entry as ordinal + 1, so ConfigureAsNiMH
         * shows as "#1" and EnableEchoMode as "#10", and moving an entry renumbers the list shown
         * to the tester.
         */
        CommTestAction_ConfigureAsNiMH,
        CommTestAction_SetBootloaderMode,
        CommTestAction_SpamCharger,
        CommTestAction_AllMessagesExceptStop,
        CommTestAction_StopCharging,
        CommTestAction_OutOfBoundsKVSet,
        CommTestAction_ConfigureAsLiPo25A,
        CommTestAction_ConfigureAsNiMH25A,
        CommTestAction_ReadConfigRequest,
        CommTestAction_EnableEchoMode,

        /**
         * Sentinel: reloadData lists only ordinals below Count, so Count and None never appear as
         * items and must stay after every real test.
         */
        CommTestAction_Count,
        CommTestAction_None
    }
    
    /**
     * Tests offered once the charger reports ECHO mode; as with the action list, only entries
     * before the Count sentinel are shown.
     */
    enum CommTestEcho_e {
        CommTestEcho_DisableEchoMode,
        CommTestEcho_EchoProtocolTest,

        CommTestEcho_Count,
        CommTestEcho_None
    }
    
    /**
     * Whitebox mode reported by the charger; it chooses which list reloadData builds and which
     * switch the Execute button runs, and it changes only when a WHITEBOX_TEST_MODE_RESULT
     * arrives.
     */
    PeakMessage.WHITEBOX_TEST_MODE _currentTestMode;
    /**
     * Selection made in the list; reset to None in onStart, and Execute with None falls to the
     * default case, which logs "<undefined>" as not yet implemented.
     */
    CommTestAction_e _currentActionTest;
    /**
     * Selected echo test; handleMessage also checks it to decide whether a mode result in ECHO
     * mode should refresh the screen.
     */
    CommTestEcho_e _currentEchoTest;

    // List item classes
    public class Item {
        /**
         * Row model holding only the context; the subclasses carry the enum value that getView
         * turns into a title.
         */
        final Context context;
        
        public Item(Context c) {
            context = c;
        }
    }
    
    /**
     * Echo row; added only while the charger reports ECHO mode.
     */
    public class ItemEcho extends Item {
        final CommTestEcho_e action;
        
        public ItemEcho(Context c, CommTestEcho_e a) {
            super(c);
            action = a;
        }
    }
    
    /**
     * Action row; added only while the charger reports NONE mode.
     */
    public class ItemAction extends Item {
        final CommTestAction_e action;
        
        public ItemAction(Context c, CommTestAction_e a) {
            super(c);
            action = a;
        }
    }
    
    // ItemAdapter
    public class ItemAdapter extends ArrayAdapter<Item> {
    
        /**
         * Context handed in at construction; getView uses only the inflater taken from it.
         */
        private final Context context;
        /**
         * Same list object passed to super, so ArrayAdapter operations such as clear() change
         * _listItems itself.
         */
        private final ArrayList<Item> items;
        private final LayoutInflater vi;
    
        /**
         * Resource id 0 is passed because getView inflates list_item itself instead of relying on
         * ArrayAdapter's default text view lookup.
         */
        public ItemAdapter(Context context, ArrayList<Item> data) {
            super(context, 0, data);
            this.context = context;
            items = data;
            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    
        /**
         * Inflates a fresh list_item row for every non-null item, without reusing convertView, and
         * sets its title from the item's enum; a null item returns convertView unchanged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = items.get(position);

            View view = convertView;
            if (item != null) {
                
                view = vi.inflate(R.layout.list_item, parent, false);
                if (view != null) {

                    // Leaving the row neither clickable nor long-clickable keeps touches with the
                    // ListView, so its item click listener in onActivityCreated fires.
                    view.setLongClickable(false);
                    view.setClickable(false);

                    if (item instanceof ItemAction) {
                        ItemAction action = (ItemAction)item;
                        
                        TextView textView;
                        textView = (TextView)view.findViewById(R.id.list_item_title);
                        if (textView != null) {
                            textView.setTypeface(MainActivity.typeface);
                            textView.setText(titleForActionTest(action.action));
                        }
                    } else if (item instanceof ItemEcho) {
                        ItemEcho echo = (ItemEcho)item;
                        
                        TextView textView;
                        textView = (TextView)view.findViewById(R.id.list_item_title);
                        if (textView != null) {
                            textView.setTypeface(MainActivity.typeface);
                            textView.setText(titleForEchoTest(echo.action));
                        }
                    }
                }
            }

            return view;
        }
    }
    
    // List item adapter
    private ItemAdapter _listItemAdapter = null;
    
    // List items
    private final ArrayList<Item> _listItems = new ArrayList<>();
    /**
     * Periodic timer for updateTimeout; created in onResume and cancelled in onPause and onStop.
     */
    private Timer _updateTimer = null;
    private updateTimerTask _updateTimerTask = null;
    private final Handler _updateTimerHandler = new Handler();

    /**
     * The TimerTask runs on the Timer's own thread, so it only posts work to _updateTimerHandler,
     * which belongs to the thread that built the fragment, and updateTimeout runs there with
     * access to the views.
     */
    private class updateTimerTask extends TimerTask {
        private final Runnable _runnable = new Runnable() {
            @Override
            public void run() {
                // Posts a second runnable, so each tick passes through the handler queue twice
                // before updateTimeout runs.
                _updateTimerHandler.post(new Runnable() {
                    public void run() {
                        synchronized(this) {
                            updateTimeout();
                        }
                    }
                });
            }
        };
        
        @Override
        public void run() {
            // First hop from the Timer thread onto the handler's looper.
            _updateTimerHandler.post(_runnable);
        }
    }
    
    /// Echo timer
    private Timer _echoTimer = null;
    /**
     * Non-null only while an echo run is active; Execute, echoTimeout, handleMessage and onDestroy
     * cancel it and clear both references together.
     */
    private echoTimerTask _echoTimerTask = null;
    private final Handler _echoTimerHandler = new Handler();
    
    /**
     * Same two-hop Timer-to-Handler pattern as updateTimerTask, driving one echoTimeout step per
     * second.
     */
    private class echoTimerTask extends TimerTask {
        private final Runnable _runnable = new Runnable() {
            @Override
            public void run() {
                _echoTimerHandler.post(new Runnable() {
                    public void run() {
                        synchronized(this) {
                            echoTimeout();
                        }
                    }
                });
            }
        };
        
        @Override
        public void run() {
            _echoTimerHandler.post(_runnable);
        }
    }
    
    /**
     * Received echo payloads keyed by message id; echoTimeout treats an id as done once it has an
     * entry here.
     */
    HashMap<PeakMessage.MessageId, Payload> _inDataDict = new HashMap<>();
    /**
     * Payload sent for each message id during the echo test, compared against the echoed payload
     * in handleMessage.
     */
    HashMap<PeakMessage.MessageId, Payload>_outDataDict = new HashMap<>();
    /**
     * Echo replies whose payload equals the one sent; together with _failCount it ends the run
     * once it reaches _totalCount.
     */
    int _successCount;
    int _failCount;
    /**
     * Incremented on every successful echo send, including repeat sends of an id still waiting for
     * its echo, so it can exceed _totalCount.
     */
    int _sendCount;
    /**
     * Next id to try in the all-messages test; starts at -1 so the first pre-increment in
     * allMessageTimeout tries id 0.
     */
    int _currentMessageId;
    /**
     * Number of message ids the echo test expects to exchange, counted with the same filter
     * echoTimeout applies.
     */
    int _totalCount;
    /**
     * Time in seconds checked by updateTimeout; 0 means no reply is being waited on.
     */
    double _lastSendTime;

    /// Spam timer
    private Timer _spamTimer = null;
    /**
     * Active only during the overload test; stopped by handleMessage at the end of that test or by
     * onDestroy.
     */
    private spamTimerTask _spamTimerTask = null;
    private final Handler _spamTimerHandler = new Handler();
    /**
     * Overload counters: handleMessage compares _spamSendCount against 100 to decide when the test
     * ends and counts replies in _spamRecvCount.
     */
    int _spamSendCount;
    int _spamRecvCount;
    
    /**
     * Same two-hop Timer-to-Handler pattern, calling spamTimeout once per second.
     */
    private class spamTimerTask extends TimerTask {
        private final Runnable _runnable = new Runnable() {
            @Override
            public void run() {
                _spamTimerHandler.post(new Runnable() {
                    public void run() {
                        synchronized(this) {
                            spamTimeout();
                        }
                    }
                });
            }
        };
        
        @Override
        public void run() {
            _spamTimerHandler.post(_runnable);
        }
    }
    
    /// All message timer
    private Timer _allMessageTimer = null;
    private allMessageTimerTask _allMessageTimerTask = null;
    private final Handler _allMessageTimerHandler = new Handler();
    
    /**
     * Same two-hop pattern, calling allMessageTimeout once per second so the all-messages test
     * sends at most one message per tick.
     */
    private class allMessageTimerTask extends TimerTask {
        private final Runnable _runnable = new Runnable() {
            @Override
            public void run() {
                _allMessageTimerHandler.post(new Runnable() {
                    public void run() {
                        synchronized(this) {
                            allMessageTimeout();
                        }
                    }
                });
            }
        };
        
        @Override
        public void run() {
            _allMessageTimerHandler.post(_runnable);
        }
    }

    // =============================================================================================
    // Fragment lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_charger_test, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Grab the data for the fragment
        Bundle args = getArguments();
        // Requires an arguments bundle; getArguments() is dereferenced directly.
        String connectionId = args.getString("connectionId");
        // With a missing or empty id, _charger stays null and the later lifecycle calls that use
        // it without checks would fail.
        if (connectionId != null && connectionId.length() > 0) {
            _charger = _link.existingChargerForConnectionId(connectionId);
        }
        
        View view;

        // Fetch the view
        view = getView();
        // Without a view, no controls are wired and the test mode stays unset for this call.
        if (view == null) {
            return;
        }
        
        // Select button
        _selectButton = (Button)view.findViewById(R.id.fragment_charger_test_select_button);
        if (_selectButton != null) {
            _selectButton.setTypeface(MainActivity.typeface);
            // Shows the test list and rebuilds it for the current test mode.
            _selectButton.setOnClickListener(view1 -> {
                logString("Tester selected \"Execute\" button");
                _listView.setVisibility(View.VISIBLE);
                reloadData();
            });
        }
        
        // Execute button
        _executeButton = (Button)view.findViewById(R.id.fragment_charger_test_execute_button);
        if (_executeButton != null) {
            _executeButton.setTypeface(MainActivity.typeface);
            _executeButton.setEnabled(false);
            // Execute runs the selected test from the list that matches the charger's reported
            // mode, so a selection made in one mode is not used in the other.
            _executeButton.setOnClickListener(view1 -> {
                PeakMessage message;

                if (_currentTestMode == PeakMessage.WHITEBOX_TEST_MODE.NONE) {
                    switch (_currentActionTest) {
                        case CommTestAction_ConfigureAsNiMH: {
                            logString("Starting configure as NiMH test...");

                            // PeakLink version 1 and below use the v1 message without a port
                            // field; later versions address PORT_0 explicitly.
                            if (_charger.peakLinkVersion <= 1) {
                                message = new PeakMessage_Battery_Config_Set_v1(PeakMessage.CHEMISTRY.LEGACY_NIMH, (short)10,
                                        PeakMessage.LIPO_OPTION.INVALID);
                            } else {
                                message = new PeakMessage_Battery_Config_Set_v2(PeakMessage.PORT_REFERENCE.PORT_0, PeakMessage.CHEMISTRY.LEGACY_NIMH,
                                        (short)10, PeakMessage.LIPO_OPTION.INVALID);
                            }

                            // The result handler is registered only after a successful send, so a
                            // failed send leaves nothing waiting; handleMessage removes the
                            // handler when the result arrives.
                            if (_charger.sendMessage(message)) {
                                _charger.addHandler(ChargerTestFragment.this, PeakMessage.MessageId.BATTERY_CONFIG_RESULT);
                                logString("Sent NiMH config set message...");
                            }
                            break;
                        }
                        case CommTestAction_SetBootloaderMode: {
                            PeakMessage_Charger_Device_Mode_Set_v1 setMessage = new PeakMessage_Charger_Device_Mode_Set_v1(PeakMessage.DEVICE_MODE.BOOTLOADER);
                            if (_charger.sendMessage(setMessage)) {
                                _charger.addHandler(ChargerTestFragment.this, PeakMessage.MessageId.CHARGER_DEVICE_MODE_RESULT);
                                logString("Sent bootloader set mode message...");
                            }
                            break;
                        }
                        // Registers for CHARGE_HISTORY_RESULT and restarts the overload timer with
                        // zeroed counters; handleMessage ends the test once _spamSendCount reaches
                        // 100.
                        case CommTestAction_SpamCharger: {
                            logString("Starting overload test...");

                            _charger.addHandler(ChargerTestFragment.this, PeakMessage.MessageId.CHARGE_HISTORY_RESULT);
                            _spamRecvCount = 0;
                            _spamSendCount = 0;

                            // Cancels any earlier run before starting a new one, so two spam
                            // timers never tick at the same time.
                            if (_spamTimer != null) {
                                _spamTimer.cancel();
                                _spamTimerTask.cancel();
                                _spamTimer = null;
                                _spamTimerTask = null;
                            }

                            _spamTimerTask = new spamTimerTask();
                            _spamTimer = new Timer(false);
                            // First tick after 1000 ms, then every 1000 ms.
                            _spamTimer.schedule(_spamTimerTask, 1000, 1000);
                            break;
                        }
                        case CommTestAction_AllMessagesExceptStop: {
                            logString("Starting all messages test...");

                            // allMessageTimeout pre-increments before its first check, so -1 makes
                            // the run start at id 0.
                            _currentMessageId = -1;

                            if (_allMessageTimer != null) {
                                _allMessageTimer.cancel();
                                _allMessageTimerTask.cancel();
                                _allMessageTimer = null;
                                _allMessageTimerTask = null;
                            }

                            _allMessageTimerTask = new allMessageTimerTask();
                            _allMessageTimer = new Timer(false);
                            _allMessageTimer.schedule(_allMessageTimerTask, 1000, 1000);
                            break;
                        }
                        case CommTestAction_StopCharging: {
                            // Same version split as the configure tests; no handler is registered,
                            // so the log reports only whether port 0 was charging when the message
                            // was sent.
                            if (_charger.peakLinkVersion <= 1) {
                                message = new PeakMessage_Stop_v1();
                            } else {
                                message = new PeakMessage_Stop_v2(PeakMessage.PORT_REFERENCE.PORT_0);
                            }

                            if (_charger.sendMessage(message)) {
                                // Charging state is read locally after the send, so it reflects
                                // the charger state cached on this side.
                                if (_charger.port0.charging()) {
                                    logString("Sent stop charging message while charging...");
                                } else {
                                    logString("Sent stop charging message while not charging...");
                                }
                            }
                            break;
                        }
                        case CommTestAction_OutOfBoundsKVSet: {
                            // Each value slot is filled with 0xff and the key is MAX_COUNT; the
                            // CHARGER_KEY_VALUE_RESULT reply is logged in handleMessage.
                            short[] shortArray = new short[PeakMessage_Charger_Key_Value_Set_v1.VALUE_LENGTH];
                            Arrays.fill(shortArray, (short) 0xff);

                            PeakMessage_Charger_Key_Value_Set_v1 setMessage = new PeakMessage_Charger_Key_Value_Set_v1(PeakMessage.USER_DATA_KEY.MAX_COUNT, shortArray);
                            if (_charger.sendMessage(setMessage)) {
                                _charger.addHandler(ChargerTestFragment.this, PeakMessage.MessageId.CHARGER_KEY_VALUE_RESULT);
                                logString("Sent out of bounds key / value message...");
                            }

                            break;
                        }
                        case CommTestAction_ConfigureAsLiPo25A: {
                            logString("Starting configure LiPo @ 25A test...");

                            if (_charger.peakLinkVersion <= 1) {
                                message = new PeakMessage_Battery_Config_Set_v1(PeakMessage.CHEMISTRY.LEGACY_LIPO, (short)250,
                                        PeakMessage.LIPO_OPTION.BALANCE);
                            } else {
                                message = new PeakMessage_Battery_Config_Set_v2(PeakMessage.PORT_REFERENCE.PORT_0, PeakMessage.CHEMISTRY.LEGACY_LIPO,
                                        (short)250, PeakMessage.LIPO_OPTION.BALANCE);
                            }

                            if (_charger.sendMessage(message)) {
                                _charger.addHandler(ChargerTestFragment.this, PeakMessage.MessageId.BATTERY_CONFIG_RESULT);

                                // Only the log text depends on what port 0 reports: LiPo detected,
                                // another battery connected, or nothing connected.
                                if (_charger.port0.isLiPoDetected()) {
                                    logString("Sent LiPo 25A config set message [with LiPo connected]...");
                                } else if (_charger.port0.batteryConnected()) {
                                    logString("Sent LiPo 25A config set message [with NiMH connected]...");
                                } else {
                                    logString("Sent LiPo 25A config set message [without battery connected]...");
                                }
                            }
                            break;
                        }
                        case CommTestAction_ConfigureAsNiMH25A: {
                            logString("Starting configure NiMH @ 25A test...");

                            if (_charger.peakLinkVersion <= 1) {
                                message = new PeakMessage_Battery_Config_Set_v1(PeakMessage.CHEMISTRY.LEGACY_NIMH, (short) 250,
                                        PeakMessage.LIPO_OPTION.INVALID);
                            } else {
                                message = new PeakMessage_Battery_Config_Set_v2(PeakMessage.PORT_REFERENCE.PORT_0, PeakMessage.CHEMISTRY.LEGACY_NIMH,
                                        (short) 250, PeakMessage.LIPO_OPTION.INVALID);
                            }

                            if (_charger.sendMessage(message)) {
                                _charger.addHandler(ChargerTestFragment.this, PeakMessage.MessageId.BATTERY_CONFIG_RESULT);

                                if (_charger.port0.isLiPoDetected()) {
                                    logString("Sent NiMH 25A config set message [with LiPo connected]...");
                                } else if (_charger.port0.batteryConnected()) {
                                    logString("Sent NiMH 25A config set message [with NiMH connected]...");
                                } else {
                                    logString("Sent NiMH 25A config set message [without battery connected]...");
                                }
                            }
                            break;
                        }
                        case CommTestAction_ReadConfigRequest: {
                            // No handler is registered, so any BATTERY_CONFIG_RESULT reaches
                            // handleMessage only if a handler is still registered from an earlier
                            // configure test.
                            if (_charger.peakLinkVersion <= 1) {
                                message = new PeakMessage_Battery_Config_Read_v1();
                            } else {
                                message = new PeakMessage_Battery_Config_Read_v2(PeakMessage.PORT_REFERENCE.PORT_0);
                            }
                            if (_charger.sendMessage(message)) {
                                logString("Sent config request...");
                            }
                            break;
                        }
                        // No handler is added because onStart already registered for
                        // WHITEBOX_TEST_MODE_RESULT, whose reply switches _currentTestMode and
                        // rebuilds the list.
                        case CommTestAction_EnableEchoMode: {
                            PeakMessage_Whitebox_Test_Mode_Set_v2 setMessage = new PeakMessage_Whitebox_Test_Mode_Set_v2(PeakMessage.WHITEBOX_TEST_MODE.ECHO);
                            if (_link.sendMessage(setMessage, _charger)) {
                                logString("Attempting to enable ECHO test mode...");
                            }
                            break;
                        }
                        // Reached for CommTestAction_None as well; its title is "<undefined>", so
                        // the log reads "\"<undefined>\" is not yet implemented".
                        default: {
                            logString(String.format("\"%s\" is not yet implemented", titleForActionTest(_currentActionTest)));
                            break;
                        }
                    }
                } else {
                    switch (_currentEchoTest) {
                        // Asks the charger to leave test mode; the WHITEBOX_TEST_MODE_RESULT
                        // reply, handled in the ECHO branch of handleMessage, logs the new mode
                        // and rebuilds the list.
                        case CommTestEcho_DisableEchoMode: {
                            PeakMessage_Whitebox_Test_Mode_Set_v2 setMessage = new PeakMessage_Whitebox_Test_Mode_Set_v2(PeakMessage.WHITEBOX_TEST_MODE.NONE);
                            if (_charger.sendMessage(setMessage)) {
                                logString("Attempting to disable ECHO test mode...");
                            }
                            break;
                        }
                        case CommTestEcho_EchoProtocolTest: {
                            logString(String.format(Locale.US, "Starting echo test (remote protocol version: %d)...", _charger.peakLinkVersion));

                            // Both buttons stay disabled until echoTimeout or handleMessage
                            // finishes the run, or updateTimeout reports a timeout.
                            _executeButton.setEnabled(false);
                            _selectButton.setEnabled(false);

                            // Clearing both maps makes echoTimeout treat every eligible id as
                            // unsent again.
                            _inDataDict.clear();
                            _outDataDict.clear();

                            _totalCount = 0;
                            // Counts, across every id from 0 to 255, those that map to a
                            // MessageId, are not mode or whitebox control messages, and have a
                            // non-zero length or CRC for this protocol version.
                            for (int i = 0; i <= 255; i++) {
                                PeakMessage.MessageId msgId = PeakMessage.MessageId.fromVal(i);
                                if (msgId != null) {
                                    if (msgId == PeakMessage.MessageId.CHARGER_DEVICE_MODE_SET ||
                                            msgId == PeakMessage.MessageId.WHITEBOX_TEST_MODE_SET ||
                                            msgId == PeakMessage.MessageId.WHITEBOX_TEST_MODE_READ ||
                                            msgId == PeakMessage.MessageId.WHITEBOX_TEST_MODE_RESULT) {
                                        continue;
                                    }
                                } else { continue; }

                                // Table rows are indexed by peakLinkVersion - 1, so version 1
                                // reads row 0 and the version must be at least 1 and within the
                                // table.
                                int msgLen = PeakMessage.PEAKLINK_MESSAGE_LENGTHS[_charger.peakLinkVersion - 1][i];
                                int msgCrc = PeakMessage.PEAKLINK_MESSAGE_CRCS[_charger.peakLinkVersion - 1][i];

                                // An id is counted when it has a length or a CRC, so an id with
                                // zero length but a CRC is still counted.
                                if (msgLen > 0 || msgCrc > 0) {
                                    _totalCount++;
                                }
                            }

                            _failCount = 0;
                            _successCount = 0;
                            _sendCount = 0;
                            // echoTimeout rescans from 0 on every tick and does not use this
                            // field.
                            _currentMessageId = 0;

                            if (_echoTimer != null) {
                                _echoTimer.cancel();
                                _echoTimerTask.cancel();

                                _echoTimer = null;
                                _echoTimerTask = null;
                            }

                            _echoTimerTask = new echoTimerTask();
                            _echoTimer = new Timer(false);
                            // The first echo message goes out one second after Execute.
                            _echoTimer.schedule(_echoTimerTask, 1000, 1000);
                            break;
                        }
                        default: {
                            logString(String.format("\"%s\" is not yet implemented", titleForEchoTest(_currentEchoTest)));
                            break;
                        }
                    }
                }
            });
        }
        
        // Output textview
        _outputTextView = (TextView)view.findViewById(R.id.fragment_charger_test_output_textview);
        if (_outputTextView != null) {
            _outputTextView.setTypeface(MainActivity.typeface);
            // Lets the log scroll inside the view; logString sets the scroll position after each
            // append.
            _outputTextView.setMovementMethod(new ScrollingMovementMethod());
        }

        // Listview
        _listView = (ListView)view.findViewById(R.id.fragment_charger_test_listview);
        if (_listView != null) {

            // Items are built later in reloadData; the adapter shares _listItems.
            _listItemAdapter = new ItemAdapter(_activity, _listItems);
            _listView.setAdapter(_listItemAdapter);

            // OnItemClick handler
            _listView.setOnItemClickListener((parent, view1, position, id) -> {
                // Picking a row hides the list and enables Execute even when the row type does not
                // match the current mode, in which case the earlier selection stays in effect.
                Item item = (Item)parent.getItemAtPosition(position);

                _listView.setVisibility(View.GONE);
                _executeButton.setEnabled(true);

                // Matching the item type against the mode ensures only an action is stored in NONE
                // mode and only an echo test in ECHO mode.
                if (_currentTestMode == PeakMessage.WHITEBOX_TEST_MODE.NONE && item instanceof ItemAction) {
                    _currentActionTest = ((ItemAction) item).action;
                    _executeButton.setText(String.format("Execute \"%s\"", titleForActionTest(_currentActionTest)));
                } else if (_currentTestMode == PeakMessage.WHITEBOX_TEST_MODE.ECHO && item instanceof ItemEcho) {
                    _currentEchoTest = ((ItemEcho) item).action;
                    _executeButton.setText(String.format("Execute \"%s\"", titleForEchoTest(_currentEchoTest)));
                }
            });
        }
        
        // Set last so the first list build, in onResume, shows the action tests until the charger
        // reports a mode.
        _currentTestMode = PeakMessage.WHITEBOX_TEST_MODE.NONE;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The echo, all-messages and spam timers are not stopped in onStop, so a run started
        // before the fragment is stopped keeps ticking until it finishes or the fragment is
        // destroyed.
        if (_echoTimer != null) {
            _echoTimer.cancel();
            _echoTimerTask.cancel();

            _echoTimer = null;
            _echoTimerTask = null;
        }

        if (_allMessageTimer != null) {
            _allMessageTimer.cancel();
            _allMessageTimerTask.cancel();

            _allMessageTimer = null;
            _allMessageTimerTask = null;
        }

        if (_spamTimer != null) {
            _spamTimer.cancel();
            _spamTimerTask.cancel();

            _spamTimer = null;
            _spamTimerTask = null;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Cancels any leftover timer before creating a new one, because a cancelled
        // java.util.Timer cannot schedule again.
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            
            _updateTimer = null;
            _updateTimerTask = null;
        }
        
        // Non-daemon timer ticking each second from one second after resume.
        _updateTimerTask = new updateTimerTask();
        _updateTimer = new Timer(false);
        _updateTimer.schedule(_updateTimerTask, 1000, 1000);
        
        // Rebuilds the list for the mode now stored; updateUI currently has no body.
        reloadData();
        updateUI();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Stops the update ticks while the fragment is not in the foreground; onResume creates a
        // fresh timer.
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            
            _updateTimer = null;
            _updateTimerTask = null;
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // Clears both selections, so Execute does nothing useful until a row is picked.
        _currentActionTest = CommTestAction_e.CommTestAction_None;
        _currentEchoTest = CommTestEcho_e.CommTestEcho_None;

        // Drops payloads left from an earlier echo run.
        _inDataDict.clear();
        _outDataDict.clear();

        _executeButton.setEnabled(true);

        // Hides the list and scrolls it to the top; the select button shows it again.
        _listView.setVisibility(View.GONE);
        _listView.scrollTo(0, 0);

        // Both notifications go to handleNotification, which filters by charger.
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerReadyChanged");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerAvailabilityChanged");
        
        // Registered before the mode request below so that the reply is received; it sets
        // _currentTestMode and rebuilds the list.
        _charger.addHandler(this, PeakMessage.MessageId.WHITEBOX_TEST_MODE_RESULT);

        // The send result is ignored; if nothing arrives, _currentTestMode keeps its earlier
        // value.
        PeakMessage_Whitebox_Test_Mode_Set_v2 setMessage = new PeakMessage_Whitebox_Test_Mode_Set_v2(PeakMessage.WHITEBOX_TEST_MODE.NONE);
        _charger.sendMessage(setMessage);
    }
    
    @Override
    public void onStop() {
        super.onStop();

        // Asks the charger to leave test mode before this fragment stops listening for the reply.
        PeakMessage_Whitebox_Test_Mode_Set_v2 setMessage = new PeakMessage_Whitebox_Test_Mode_Set_v2(PeakMessage.WHITEBOX_TEST_MODE.NONE);
        _charger.sendMessage(setMessage);
        
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            
            _updateTimer = null;
            _updateTimerTask = null;
        }
        
        // Unregisters this fragment from every notification name it observes.
        _mainViewModel.notificationCenter.removeObserver(this);
        
        // Detaches this fragment from the charger's message routing; onStart registers it again.
        _charger.removeHandler(this);
    }
    
    @Override
    public boolean shouldShowBackButton() {
        // Always shows the back button for this screen.
        return true;
    }
    
    @Override
    public void backButtonTouched() {
        // No extra work beyond the parent's back handling.
        super.backButtonTouched();
    }
    
    // =============================================================================================
    // Utility functions
    private void reloadData() {
        
        // Because the adapter and _listItems are the same list, clear() here already empties it;
        // the next clear covers the case where no adapter exists yet.
        if (_listItemAdapter != null) {
            _listItemAdapter.clear();
        }

        _listItems.clear();

        if (_currentTestMode == PeakMessage.WHITEBOX_TEST_MODE.NONE) {
            // NONE mode lists the 10 action tests before CommTestAction_Count; ECHO mode lists the
            // two echo tests before CommTestEcho_Count; any other mode leaves the list empty.
            for (int i = 0; i < CommTestAction_e.CommTestAction_Count.ordinal(); i++) {
                CommTestAction_e test = CommTestAction_e.values()[i];
                _listItems.add(new ItemAction(_activity, test));
            }
        } else if (_currentTestMode == PeakMessage.WHITEBOX_TEST_MODE.ECHO) {
            for (int i = 0; i < CommTestEcho_e.CommTestEcho_Count.ordinal(); i++) {
                CommTestEcho_e test = CommTestEcho_e.values()[i];
                _listItems.add(new ItemEcho(_activity, test));
            }
        }

        // The items were added straight to the shared list, bypassing the adapter, so the ListView
        // is told to refresh here.
        if (_listItemAdapter != null) {
            _listItemAdapter.notifyDataSetChanged();
        }
    }
    
    private void updateUI() {

    }

    // Echo test step: send the next message that has not been echoed back yet
    private void echoTimeout() {
        // Declared outside the loop so the completion check after it can read the final index.
        int i;
        // Scans from id 0 on every tick, so an id that was sent but not yet echoed is sent again
        // and counted again in _sendCount.
        for (i = 0; i <= 255; i++) {
            PeakMessage.MessageId msgId = PeakMessage.MessageId.fromVal(i);
            if (msgId == null) { continue; }
            // Skips the same control ids that Execute leaves out of _totalCount, keeping the
            // expected count and the sent set aligned.
            if (!Arrays.asList(PeakMessage.MessageId.CHARGER_DEVICE_MODE_SET,
                    PeakMessage.MessageId.WHITEBOX_TEST_MODE_SET, PeakMessage.MessageId.WHITEBOX_TEST_MODE_READ,
                    PeakMessage.MessageId.WHITEBOX_TEST_MODE_RESULT).contains(msgId)) {

                // An id with an entry in _inDataDict has already been echoed and is not sent
                // again.
                Payload rxPayload = _inDataDict.get(msgId);
                if (rxPayload == null) {

                    // Rows are indexed by peakLinkVersion - 1, the same lookup Execute uses to
                    // build _totalCount.
                    int msgLen = PeakMessage.PEAKLINK_MESSAGE_LENGTHS[_charger.peakLinkVersion - 1][i];
                    int msgCrc = PeakMessage.PEAKLINK_MESSAGE_CRCS[_charger.peakLinkVersion - 1][i];

                    if (msgLen > 0 || msgCrc > 0) {
                        _charger.addHandler(ChargerTestFragment.this, msgId);

                        // A bare message whose pack and unpack do nothing, so the payload filled
                        // in below is sent as it stands.
                        PeakMessage message = new PeakMessage() {
                            @Override
                            public void unpack() {

                            }

                            @Override
                            public void pack() {

                            }
                        };
                        // Empties the payload before filling, so it holds exactly msgLen bytes.
                        message.msgPayload.reset();

                        // Each payload byte is the fixed value 0xcc; a length of 0 sends an empty
                        // payload.
                        for (int j = 0; j < msgLen; j++) {
                            message.msgPayload.putByte((byte) 0xcc);
                        }

                        message.msgId = msgId;
                        message.length = msgLen;
                        // The version comes from the charger so the message is framed for its
                        // protocol version.
                        message.version = _charger.peakLinkVersion;

                        if (_charger.sendMessage(message)) {
                            _sendCount++;
                            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Send message %d (0x%02x)", i, i));
                            logString(String.format(Locale.US, "Sent message:%s id: %d (0x%02x) / length: %d bytes",
                                    msgId.name(), i, i, msgLen));

                            // Stores the sent payload object under its id; handleMessage compares
                            // the echo against it.
                            _outDataDict.put(msgId, message.msgPayload);
                            // Sends at most one message per tick; the next tick resumes the scan
                            // from id 0.
                            return;
                        } else {
                            // On a failed send the scan moves to the next eligible id in the same
                            // tick.
                            logString(String.format(Locale.US, "Unable to send message %d (0x%02x)", i, i));
                        }
                    }
                }
            }
        }

        // The loop exits early only through return, so reaching this point means every id up to
        // 255 was scanned with nothing left to send.
        if (i > 255) {
            // A summary is logged only when every expected reply has arrived; the timer is stopped
            // and the buttons re-enabled either way.
            if (_successCount + _failCount >= _totalCount) {
                if (_failCount > 0) {
                    // Example: 40 expected, 40 replies with fail 0 and success 40; if resends
                    // pushed _sendCount to 42, the third branch reports 42 sent but only 40
                    // received back.
                    logString(String.format(Locale.US, "Test failed! %d messages did not match out of %d messages", _failCount, _sendCount));
                } else if (_sendCount == _successCount) {
                    logString(String.format(Locale.US, "Test passed! %d messages tested", _sendCount));
                } else {
                    logString(String.format(Locale.US, "Test failed! %d messages sent, but only %d received back", _sendCount, (_successCount + _failCount)));
                }
            }

            if (_echoTimer != null) {
                _echoTimer.cancel();
                _echoTimerTask.cancel();

                _echoTimer = null;
                _echoTimerTask = null;
            }

            _executeButton.setEnabled(true);
            _selectButton.setEnabled(true);
        }
    }

    // All messages
    private void allMessageTimeout() {
        // Resumes from the id after the last one tried, so each tick moves forward and no id is
        // sent twice.
        for (_currentMessageId++; _currentMessageId <= 255; _currentMessageId++) {

            PeakMessage.MessageId msgId = PeakMessage.MessageId.fromVal(_currentMessageId);
            if (msgId == null) { continue; }
            // STOP and the whitebox control ids are skipped; other ids, including device mode set,
            // are sent.
            if (Arrays.asList(PeakMessage.MessageId.STOP,
                        PeakMessage.MessageId.WHITEBOX_TEST_MODE_SET, PeakMessage.MessageId.WHITEBOX_TEST_MODE_READ,
                        PeakMessage.MessageId.WHITEBOX_TEST_MODE_RESULT).contains(msgId)) { continue; }

            int msgLen = PeakMessage.PEAKLINK_MESSAGE_LENGTHS[_charger.peakLinkVersion - 1][_currentMessageId];
            int msgCrc = PeakMessage.PEAKLINK_MESSAGE_CRCS[_charger.peakLinkVersion - 1][_currentMessageId];

            if (msgLen > 0 || msgCrc > 0) {
                // Registers for the id so any reply for it is routed to handleMessage, which logs
                // or acts on only the ids it has cases for.
                _charger.addHandler(ChargerTestFragment.this, msgId);

                PeakMessage message = new PeakMessage() {
                    @Override
                    public void unpack() {

                    }

                    @Override
                    public void pack() {

                    }
                };
                // Only the id and the table length are set; no payload bytes are added.
                message.msgId = msgId;
                message.length = msgLen;

                if (_charger.sendMessage(message)) {
                    MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Sent message %d (0x%02x)", _currentMessageId, _currentMessageId));
                    logString(String.format(Locale.US, "Sent message:%s id: %d (0x%02x) / length: %d bytes",
                            msgId.name(), _currentMessageId, _currentMessageId, msgLen));
                    // One message per tick; the next tick continues from the following id.
                    return;
                } else {
                    // A failed send does not end the tick, and the loop tries the next eligible id
                    // at once.
                    logString(String.format(Locale.US, "Unable to send message %d (0x%02x)", _currentMessageId, _currentMessageId));
                }
            }
        }

        // Finish off the test
        logString("All messages test completed");

        if (_allMessageTimer != null) {
            _allMessageTimer.cancel();
            _allMessageTimerTask.cancel();

            _allMessageTimer = null;
            _allMessageTimerTask = null;
        }

        // Re-enables the controls once every id up to 255 has been tried.
        _executeButton.setEnabled(true);
        _selectButton.setEnabled(true);
    }
    
    // Spam
    private void spamTimeout() {

    }
    
    private void updateTimeout() {
        // A value of 0 means nothing is being waited on; after a timeout it is reset to 0 so the
        // failure is reported only once.
        if (_lastSendTime != 0.0) {
            double curTime = TimeUtil.elapsedTimeSeconds();
            // Times out after 4 seconds; example: with _lastSendTime 10.0, a check at 14.5 gives
            // 14.0 < 14.5 and reports the failure.
            if (_lastSendTime + 4.0 < curTime) {
                _lastSendTime = 0;
                logString("Test failed! Timed out waiting for response");

                _executeButton.setEnabled(true);
                _selectButton.setEnabled(true);
            }
        }
    }
    
    private String titleForActionTest(CommTestAction_e action) {
        String title = "<undefined>";
        
        // Titles are numbered from ordinal + 1, so the first test reads "#1"; None and Count keep
        // "<undefined>".
        int index = action.ordinal();
        switch (action) {
            case CommTestAction_ConfigureAsNiMH:
                title = String.format(Locale.US, "#%d - Configure as Legacy NiMH", index + 1);
                break;
            case CommTestAction_SetBootloaderMode:
                title = String.format(Locale.US, "#%d - Set bootloader mode", index + 1);
                break;
            case CommTestAction_SpamCharger:
                title = String.format(Locale.US, "#%d - Repeatedly send messages to overload charger", index + 1);
                break;
            case CommTestAction_AllMessagesExceptStop:
                title = String.format(Locale.US, "#%d - Send all messages except stop", index + 1);
                break;
            case CommTestAction_StopCharging:
                title = String.format(Locale.US, "#%d - Stop charging", index + 1);
                break;
            case CommTestAction_OutOfBoundsKVSet:
                title = String.format(Locale.US, "#%d - Out of bounds key / value set", index + 1);
                break;
            case CommTestAction_ConfigureAsLiPo25A:
                title = String.format(Locale.US, "#%d - Configure as Legacy LiPo 25A", index + 1);
                break;
            case CommTestAction_ConfigureAsNiMH25A:
                title = String.format(Locale.US, "#%d - Configure as Legacy NiMH 25A", index + 1);
                break;
            case CommTestAction_ReadConfigRequest:
                title = String.format(Locale.US, "#%d - Request Charge Config", index + 1);
                break;
            case CommTestAction_EnableEchoMode:
                title = String.format(Locale.US, "#%d - Enable ECHO test mode (requires test firmware)", index + 1);
                break;
            default:
                break;
        }
        
        return title;
    }
    
    private String titleForEchoTest(CommTestEcho_e action) {
        String title = "<undefined>";
        
        // Echo titles start at 100, so DisableEchoMode (ordinal 0) reads "#100" and
        // EchoProtocolTest (ordinal 1) reads "#101".
        int index = action.ordinal() + 100;
        switch (action) {
            case CommTestEcho_EchoProtocolTest:
                title = String.format(Locale.US, "#%d - Echo protocol test (requires test firmware)", index);
                break;
            case CommTestEcho_DisableEchoMode:
                title = String.format(Locale.US, "#%d - Disable ECHO test mode (requires test firmware)", index);
                break;
            default:
                break;
        }
        
        return title;
    }
    
    private void logString(String text) {
        // Every log line is appended; the text view is the only place test results appear apart
        // from the two MainViewModel log calls.
        _outputTextView.append(text + "\n");
        // The top of line lineCount is the bottom of the text; example: 900 px of text in a 600 px
        // view gives 300, so the view scrolls to keep the last line visible.
        int scrollAmount = _outputTextView.getLayout().getLineTop(_outputTextView.getLineCount()) - _outputTextView.getHeight();
        // if there is no need to scroll, scrollAmount will be <=0
        if (scrollAmount > 0) {
            _outputTextView.scrollTo(0, scrollAmount);
        } else {
            _outputTextView.scrollTo(0, 0);
        }
    }
    
    // =============================================================================================
    // Link.MessageHandler
    @Override
    public void handleMessage(PeakMessage message, Charger charger) {
        // Replies from any other charger are ignored, since the same handler interface can be
        // shared across chargers.
        if (message == null || _charger != charger) {
            return;
        }
        
        // wbt results
        if (_currentTestMode == PeakMessage.WHITEBOX_TEST_MODE.ECHO) {
            
            // In ECHO mode every id other than the mode result is treated as an echo reply.
            switch (message.msgId) {
                
                // Whitebox test mode result
                case WHITEBOX_TEST_MODE_RESULT: {
                    PeakMessage_Whitebox_Test_Mode_Result_v2 result = (PeakMessage_Whitebox_Test_Mode_Result_v2)message;
                    _currentTestMode = result.get_mode();
                    // Only a reply during the disable test refreshes the screen; otherwise the new
                    // mode is stored without rebuilding the list.
                    if (_currentEchoTest == CommTestEcho_e.CommTestEcho_DisableEchoMode) {
                        if (_currentTestMode == PeakMessage.WHITEBOX_TEST_MODE.ECHO) {
                            logString("ECHO test mode is enabled");
                        } else {
                            logString("ECHO test mode is disabled");
                        }

                        _selectButton.setEnabled(true);
                        _executeButton.setEnabled(true);

                        reloadData();

                        return;
                    }

                    break;
                }
                default: {
                    logString(String.format(Locale.US, "Received message: id: %d (0x%02x) / length: %d bytes",
                            message.msgId.getVal(), message.msgId.getVal(), message.length));

                    // Storing the reply marks this id as done, so echoTimeout stops sending it.
                    _inDataDict.put(message.msgId, message.msgPayload);

                    // Compares the echoed payload with the one stored when the id was sent, using
                    // Payload.equals.
                    if (message.msgPayload.equals(_outDataDict.get(message.msgId))) {
                        logString(String.format(Locale.US, "Message %d (0x%02x) matches!", message.msgId.getVal(), message.msgId.getVal()));
                        _successCount++;
                    } else {
                        logString(String.format(Locale.US, "Message %d (0x%02x) failed to match", message.msgId.getVal(), message.msgId.getVal()));
                        _failCount++;
                    }

                    // Stops routing this id to the fragment after its first reply; echoTimeout
                    // registers it again if it has to resend.
                    _charger.removeHandler(this, message.msgId);

                    // Same summary rules as in echoTimeout; whichever of the two sees the last
                    // expected reply first stops the timer and re-enables the buttons.
                    if (_successCount + _failCount >= _totalCount) {
                        if (_failCount > 0) {
                            logString(String.format(Locale.US, "Test failed! %d messages did not match out of %d messages", _failCount, _sendCount));
                        } else if (_sendCount == _successCount) {
                            logString(String.format(Locale.US, "Test passed! %d messages tested", _sendCount));
                        } else {
                            logString(String.format(Locale.US, "Test failed! %d messages sent, but only %d received back", _sendCount, (_successCount + _failCount)));
                        }

                        if (_echoTimer != null) {
                            _echoTimer.cancel();
                            _echoTimerTask.cancel();

                            _echoTimer = null;
                            _echoTimerTask = null;
                        }

                        _executeButton.setEnabled(true);
                        _selectButton.setEnabled(true);
                    }

                    break;
                }
            }
        } else {
            // Outside ECHO mode only the mode result, overload replies, key/value results and
            // battery config results are acted on.
            switch (message.msgId) {
                case WHITEBOX_TEST_MODE_RESULT: {
                    PeakMessage_Whitebox_Test_Mode_Result_v2 result = (PeakMessage_Whitebox_Test_Mode_Result_v2)message;
                    // The reply from onStart, the enable test or the disable test lands here, so
                    // the list switches to the echo tests when ECHO is reported.
                    _currentTestMode = result.get_mode();
                    if (_currentTestMode == PeakMessage.WHITEBOX_TEST_MODE.ECHO) {
                        logString("ECHO test mode is enabled");
                    } else {
                        logString("ECHO test mode is disabled");
                    }

                    _selectButton.setEnabled(true);
                    _executeButton.setEnabled(true);

                    reloadData();

                    break;
                }
                case CHARGE_HISTORY_RESULT: {

                    // Overload replies are counted only while the overload test is the current
                    // selection.
                    if (_currentActionTest == CommTestAction_e.CommTestAction_SpamCharger) {

                        _spamRecvCount++;
                        // Replies are logged one by one until _spamSendCount reaches 100; the
                        // reply that sees 100 or more ends the test.
                        if (_spamSendCount < 100) {
                            logString(String.format(Locale.US, "Received overload reponse #%d", _spamRecvCount));
                        } else {
                            // Unregisters the reply id and stops the spam timer, so no further
                            // replies are counted.
                            _charger.removeHandler(ChargerTestFragment.this, message.msgId);

                            logString(String.format(Locale.US, "Reached end of overload test with %d of %d received", _spamRecvCount, _spamSendCount));

                            if (_spamTimer != null) {
                                _spamTimer.cancel();
                                _spamTimerTask.cancel();

                                _spamTimer = null;
                                _spamTimerTask = null;
                            }
                        }
                    }

                    break;
                }
                case CHARGER_KEY_VALUE_RESULT: {

                    // Unregistered first, so only the first key/value result after the
                    // out-of-bounds set is reported.
                    _charger.removeHandler(ChargerTestFragment.this, message.msgId);

                    PeakMessage_Charger_Key_Value_Result_v1 result = (PeakMessage_Charger_Key_Value_Result_v1)message;
                    if (result.get_status() == PeakMessage.STATUS.OK) {
                        logString("Charger responded with OK status");
                    } else {
                        logString(String.format(Locale.US, "Charger responded with FAILED(%d) status", result.get_status().getVal()));
                    }

                    break;
                }
                case BATTERY_CONFIG_RESULT: {

                    // Create a local result message and fill it in based off the conversion process
                    PeakMessage_Battery_Config_Result_v3 result = new PeakMessage_Battery_Config_Result_v3();

                    short[] fillArray;
                    // Converts v1 and v2 results into one v3 object so the status checks below
                    // read a single type.
                    if (message instanceof PeakMessage_Battery_Config_Result_v1) {

                        PeakMessage_Battery_Config_Result_v1 oldResult = (PeakMessage_Battery_Config_Result_v1)message;

                        result.set_status(oldResult.get_status());
                        // The older result versions have no port field, so port 0 is filled in.
                        result.set_port_ref(PeakMessage.PORT_REFERENCE.PORT_0);

                        result.set_id_batt(oldResult.get_id_batt());
                        result.set_chemistry(oldResult.get_chemistry());
                        result.set_cell_count(oldResult.get_cell_count());
                        result.set_charge_current(oldResult.get_charge_current());
                        result.set_crating(oldResult.get_crating());
                        // mAh is scaled by 100 to the v3 field, so a value of 25 becomes 2500.
                        result.set_mah_rating(oldResult.get_mah_rating() * 100);
                        result.set_brand(oldResult.get_brand());
                        result.set_max_lipo_cell_voltage(oldResult.get_max_lipo_cell_voltage());

                        fillArray = new short[PeakMessage_Battery_Config_Result_v3.MODEL_NUM_LENGTH];
                        // Copies exactly the v3 lengths; System.arraycopy throws if the older
                        // array is shorter than MODEL_NUM_LENGTH or BATTERY_UID_LENGTH.
                        System.arraycopy(oldResult.get_model_num(), 0, fillArray, 0, PeakMessage_Battery_Config_Result_v3.MODEL_NUM_LENGTH);

                        result.set_model_num(fillArray);

                        result.set_charge_count(oldResult.get_charge_count());
                        result.set_discharge_count(oldResult.get_discharge_count());
                        result.set_charger_error_code(oldResult.get_charger_error_code());
                        result.set_lipo_option(oldResult.get_lipo_option());

                        fillArray = new short[PeakMessage_Battery_Config_Result_v3.BATTERY_UID_LENGTH];
                        System.arraycopy(oldResult.get_battery_uid(), 0, fillArray, 0, PeakMessage_Battery_Config_Result_v3.BATTERY_UID_LENGTH);
                        result.set_battery_uid(fillArray);

                        // Fields the older versions do not carry are set to 0.
                        result.set_battery_id_version((short) 0);
                        result.set_battery_manufacture_date(0);

                    } else if (message instanceof PeakMessage_Battery_Config_Result_v2) {

                        PeakMessage_Battery_Config_Result_v2 oldResult = (PeakMessage_Battery_Config_Result_v2)message;

                        result.set_status(oldResult.get_status());
                        result.set_port_ref(PeakMessage.PORT_REFERENCE.PORT_0);

                        result.set_id_batt(oldResult.get_id_batt());
                        result.set_chemistry(oldResult.get_chemistry());
                        result.set_cell_count(oldResult.get_cell_count());
                        result.set_charge_current(oldResult.get_charge_current());
                        result.set_crating(oldResult.get_crating());
                        // Same x100 scaling as the v1 path.
                        result.set_mah_rating(oldResult.get_mah_rating() * 100);
                        result.set_brand(oldResult.get_brand());
                        result.set_max_lipo_cell_voltage(oldResult.get_max_lipo_cell_voltage());

                        fillArray = new short[PeakMessage_Battery_Config_Result_v3.MODEL_NUM_LENGTH];
                        System.arraycopy(oldResult.get_model_num(), 0, fillArray, 0, PeakMessage_Battery_Config_Result_v3.MODEL_NUM_LENGTH);
                        result.set_model_num(fillArray);

                        result.set_charge_count(oldResult.get_charge_count());
                        result.set_discharge_count(oldResult.get_discharge_count());
                        result.set_charger_error_code(oldResult.get_charger_error_code());
                        result.set_lipo_option(oldResult.get_lipo_option());

                        fillArray = new short[PeakMessage_Battery_Config_Result_v3.BATTERY_UID_LENGTH];
                        System.arraycopy(oldResult.get_battery_uid(), 0, fillArray, 0, PeakMessage_Battery_Config_Result_v3.BATTERY_UID_LENGTH);
                        result.set_battery_uid(fillArray);

                        result.set_battery_id_version((short) 0);
                        result.set_battery_manufacture_date(0);

                    } else if (message instanceof PeakMessage_Battery_Config_Result_v3) {

                        // Same message version as candidate
                       result = (PeakMessage_Battery_Config_Result_v3)message;
                    }

                    // Report the charger's status for the configure tests
                    if (_currentActionTest == CommTestAction_e.CommTestAction_ConfigureAsNiMH) {

                        // Only the three configure tests report here and finish; for any other
                        // selection the converted result is built and not reported.
                        if (result.get_status() == PeakMessage.STATUS.OK) {
                            logString("Charger responded with OK status");
                        } else {
                            logString(String.format(Locale.US, "Charger responded with FAILED(%d) status", result.get_status().getVal()));
                        }

                        // Removes the handler so later config results, such as those from a read
                        // request, are not reported for this test.
                        _charger.removeHandler(this, message.msgId);

                        _executeButton.setEnabled(true);
                        _selectButton.setEnabled(true);
                    } else if (_currentActionTest == CommTestAction_e.CommTestAction_ConfigureAsLiPo25A) {

                        if (result.get_status() == PeakMessage.STATUS.OK) {
                            logString("Charger responded with OK status");
                        } else {
                            logString(String.format(Locale.US, "Charger responded with FAILED(%d) status", result.get_status().getVal()));
                        }

                        _charger.removeHandler(this, message.msgId);

                        _executeButton.setEnabled(true);
                        _selectButton.setEnabled(true);
                    } else if (_currentActionTest == CommTestAction_e.CommTestAction_ConfigureAsNiMH25A) {

                        if (result.get_status() == PeakMessage.STATUS.OK) {
                            logString("Charger responded with OK status");
                        } else {
                            logString(String.format(Locale.US, "Charger responded with FAILED(%d) status", result.get_status().getVal()));
                        }

                        _charger.removeHandler(this, message.msgId);

                        _executeButton.setEnabled(true);
                        _selectButton.setEnabled(true);
                    }
                    break;
                }
            }
        }
    }

    // =============================================================================================
    // NotificationObserver
    @Override
    public void handleNotification(String name, HashMap<String, Object> info) {
        
        // A notification without a "charger" entry leaves charger null, which matches only while
        // _charger is also null.
        Charger charger = null;
        if (info.containsKey("charger")) {
            charger = (Charger)info.get("charger");
        }
        
        // Notifications about other chargers are ignored.
        if (_charger != charger) {
            return;
        }
        
        // Neither notification is acted on here
        switch (name) {
            // Both notification names are accepted here and lead to no action.
            case "NotifyChargerAvailabilityChanged":
            case "NotifyChargerReadyChanged":
                break;
        }
    }
}
