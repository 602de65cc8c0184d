/*
 * Runs a firmware update of one charger over its message link. It reads a firmware image from the
 * firmware folder, computes a CRC over a decrypted copy, and switches the charger into bootloader
 * mode. It then runs a challenge and key exchange, announces the image size and CRC, and streams
 * the raw file block by block as the charger asks for each block, then asks the charger to return
 * to app mode. Progress is held in _state: setState clears the per-state timeout and redraws
 * through updateUI, and the action button's tag decides what a tap does. Charger replies arrive in
 * handleMessage and advance the state, while a one-second timer posted to the main thread drives
 * the UI delay, the per-block resend timeout and the per-state timeout.
 */
package com.garmevel.ezpeaklive.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.ezpeaklive.Charger;
import com.garmevel.ezpeaklive.Link;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.NotificationObserver;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.util.Blowfish;
import com.garmevel.ezpeaklive.util.StringUtil;
import com.garmevel.ezpeaklive.util.TimeUtil;
import com.garmevel.peaklink.CRC;
import com.garmevel.peaklink.PeakMessage;
import com.garmevel.peaklink.PeakMessage_Charger_Device_Mode_Set_v1;
import com.garmevel.peaklink.PeakMessage_Firmware_Response_v1;
import com.garmevel.peaklink.PeakMessage_Firmware_Update_v1;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that both observes charger notifications and receives link messages; charger must be
 * assigned before onActivityCreated and onStart run, since both dereference it without a null
 * check.
 */
public class FirmwareFragment extends GarmevelFragment implements NotificationObserver, Link.MessageHandler {
    /**
     * Command codes written into the command field of each firmware update message; the charger
     * answers with a firmware response carrying the same code with the acknowledgement bit set,
     * and handleMessage matches on the low seven bits.
     */
    private static final short CMD_VERSION_REQUEST = 0x51;
    private static final short CMD_AUTHENTICATION_REQUEST = 0x11;
    private static final short CMD_AUTHENTICATION_COMPLETE = 0x12;
    private static final short CMD_DATA_TRANSFER_SIZE_INDICATION = 0x13;
    private static final short CMD_DATA_TRANSFER_INDICATION = 0x14;
    private static final short CMD_DATA_TRANSFER_COMPLETE = 0x15;
    /**
     * Acknowledgement flag bit in a firmware response command; responses without it are dropped,
     * and masking with 0x7F recovers the command code, e.g. 0x92 becomes 0x12.
     */
    private static final short CMD_ACKNOWLEDGEMENT_IDENTIFIER = (short)0x80;

    /**
     * The single charger being updated; handleMessage ignores messages from any other charger
     * instance.
     */
    public Charger charger;
    /**
     * When non-null, dismiss asks it to close this fragment; when null, dismiss does nothing.
     */
    public ChargerFragment chargerFragment;

    /**
     * Blowfish key for the authentication exchange; encryptData uses it for both the challenge
     * block and the key material sent to the charger.
     */
    private static final byte[] BF_KEY_AUTH = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final int BF_KEY_SIZE = BF_KEY_AUTH.length;               // size, in bytes, of the entire 64-bit key (8 bytes)

    /**
     * The challenge is one 8-byte Blowfish block and the key material two blocks, so both lengths
     * stay multiples of 8 as encryptData requires.
     */
    private static final int kEncryptedChallengeLength = 8;
    private static final int kEncryptedKeyLength = 16;

    /**
     * Blowfish key used by decryptData on the firmware image; sendAuthenticationRequest also
     * copies its first kEncryptedKeyLength bytes as the key material that is encrypted and sent
     * once the challenge checks out.
     */
    private static final byte[] ENCRYPTION_KEY = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Source of the random challenge value drawn in authStateEnter.
     */
    private static final SecureRandom _random = new SecureRandom();

    /**
     * Seconds (timer ticks with the charger ready) that the FILE_LOADED screen shows a spinner
     * after resume before it shows update or charging status.
     */
    private static final int kUpdateUITimeoutInSeconds = 3;
    /**
     * Seconds to wait for the charger to request the next block before the current block is
     * resent.
     */
    private static final int kBlockTimeoutInSeconds = 5;


    /**
     * Selectable firmware file names; list row positions index straight into this list, so
     * reloadData must rebuild _listItems from it in the same order.
     */
    private final ArrayList<String> _fileNames = new ArrayList<String>();
    /**
     * Encrypted challenge block, refilled and re-encrypted in place by authStateEnter on every
     * authentication attempt.
     */
    private final byte[] _encryptedChallenge = new byte[kEncryptedChallengeLength];
    /**
     * Handler bound to the looper of the thread that constructs the fragment; the timer task posts
     * through it so updateTimeout runs on that thread rather than on the Timer's background
     * thread.
     */
    private final Handler _updateTimerHandler = new Handler();

    private ArrayList<Item> _listItems = new ArrayList<Item>();

    private Button _actionButton;
    private ListView _listView;
    private ProgressBar _activityProgressBar;
    private TextView _statusTextView;
    private ProgressBar _progressBar;

    /**
     * Flag field left at false by the code in this class.
     */
    boolean _waitingForResponse = false;


    /**
     * Update states: IDLE, FILE_LOADED, SENT_CHALLENGE, SENT_KEY, SENT_SIZE, then SENT_DATA for
     * each block, RESUME_NORMAL_MODE, COMPLETE on the main-mode heartbeat, CONTINUE on the button
     * tap; RETRY restarts automatically up to a limit, while FAILED waits for a tap.
     */
    private enum FW_STATE { IDLE, FILE_LOADED, SENT_CHALLENGE, SENT_KEY, SENT_SIZE, SENT_DATA, RESUME_NORMAL_MODE, COMPLETE, CONTINUE, FAILED, RETRY }

    private FW_STATE _state;
    /**
     * Random value placed in the challenge; the charger's authentication reply must carry it in
     * bytes 4 to 7 for the key to be sent.
     */
    private int _challengeKey;
    /**
     * Encrypted key material, rebuilt from ENCRYPTION_KEY on each authentication request and sent
     * with CMD_AUTHENTICATION_COMPLETE.
     */
    private byte[] _encryptedKey = new byte[kEncryptedKeyLength];
    private String _currentVersionString;
    private String _latestVersionString;
    private String _failureString;
    /**
     * Both tester flags are only honoured when the view model reports tester mode; this one shows
     * the start button even when no newer version exists.
     */
    private boolean _ignoreFirmwareVersion;
    private boolean _selectionEnabled;
    /**
     * True from startUpdate until the challenge is sent; the bootloader heartbeat proceeds to
     * authentication only while it is true, and the main heartbeat completes the update only while
     * it is false.
     */
    private boolean _startingUpdate;
    /**
     * Firmware file bytes exactly as read from disk; these undecrypted bytes are what is sent to
     * the charger, while the CRC comes from a decrypted copy.
     */
    private byte[] _firmwareData;
    private String _latestFirmwareFilename;
    /**
     * CRC of the decrypted image; only its low 16 bits are sent in the size indication.
     */
    private int _firmwareCRC;
    /**
     * Number of blocks of BLOCK_DATA_LENGTH bytes needed to hold the file, rounded up.
     */
    private int _numBlocks;
    /**
     * Counts entries into RETRY; reset to zero when the retry limit turns into FAILED or when the
     * charger acknowledges the end of the transfer.
     */
    private int _failureRetries;
    /**
     * Seconds until the current block is resent; zero means the resend timer is off, and while it
     * runs the per-state timeout is not counted down.
     */
    private int _sendTimeoutTimeRemaining = 0;
    /**
     * Seconds left for a reply in a waiting state; set by setState and turned into FAILED by
     * updateTimeout when it reaches zero.
     */
    private int _timeoutTimeInterval = 0;
    /**
     * Index of the block the charger most recently asked for; also the progress numerator.
     */
    private int _currentBlock;
    /**
     * Resends of the current block since the charger last answered; reset on each accepted data
     * reply.
     */
    private int _sendRetries;
    /**
     * Elapsed-time reading taken when the first block is sent; updateUI divides the time since
     * then by _currentBlock to estimate time left.
     */
    private double _startTime;
    private double _endTime;

    /**
     * Counts down from kUpdateUITimeoutInSeconds after each resume; the FILE_LOADED screen waits
     * for zero before showing its status.
     */
    private int _updateUITimeoutTimeLeft = kUpdateUITimeoutInSeconds;


    /**
     * Mode the app has asked the charger to enter; a heartbeat from that mode clears it back to
     * NONE and triggers the next step, and with NONE heartbeats change nothing.
     */
    private enum BOOT_TARGET { NONE, MAIN, BOOTLOADER }
    private BOOT_TARGET _bootTarget = BOOT_TARGET.NONE;

    private ItemAdapter _listItemAdapter = null;
    private Timer _updateTimer = null;
    /**
     * Runs once per second on the Timer's thread and posts _runnable to the handler; _runnable
     * posts again, so each tick reaches updateTimeout after two trips through the handler queue,
     * under the fragment's lock.
     */
    private class updateTimerTask extends TimerTask {
        private final Runnable _runnable = () -> _updateTimerHandler.post(() -> {
            synchronized (FirmwareFragment.this) {
                updateTimeout();
            }
        });

        @Override
        public void run() {
            _updateTimerHandler.post(_runnable);
        }
    }
    private updateTimerTask _updateTimerTask = null;


    /**
     * Sets the title used for tracking and the heading shown for this screen.
     */
    public FirmwareFragment() {
        super();
        this._trackingTitle = "firmware";
        this._title = "FIRMWARE INFORMATION";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_firmware, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View rootView = this.getView();

        // Without a root view no view fields are set; updateUI and the message handlers use those
        // fields without null checks.
        if (rootView == null) return;

        _activityProgressBar = rootView.findViewById(R.id.fragment_firmware_activity_progressbar);
        if (_activityProgressBar != null) _activityProgressBar.setVisibility(View.GONE);

        _listView = rootView.findViewById(R.id.fragment_firmware_listview);
        if (_listView != null) {
            _listItemAdapter = new ItemAdapter(_activity, _listItems);
            _listView.setAdapter(_listItemAdapter);
            // A row tap loads the file at the same position in _fileNames, which matches because
            // reloadData builds the rows in that order.
            _listView.setOnItemClickListener((parent, view, position, id) -> loadFile(_fileNames.get(position)));
        }

        _actionButton = rootView.findViewById(R.id.fragment_firmware_action_button);
        if (_actionButton != null) {
            _actionButton.setTypeface(MainActivity.typeface);
            _actionButton.setOnClickListener(v -> actionButtonTouched());
        }

        _statusTextView = rootView.findViewById(R.id.fragment_firmware_status_textview);
        if (_statusTextView != null) {
            _statusTextView.setTypeface(MainActivity.typeface);
            _statusTextView.setText("");
        }

        _progressBar = rootView.findViewById(R.id.fragment_firmware_progressbar);
        if (_progressBar!= null) {
            _progressBar.setVisibility(View.GONE);
        }

        // State starts at IDLE so a missing or unreadable file leaves the screen in file-selection
        // mode; loadFile moves it to FILE_LOADED on success.
        _state = FW_STATE.IDLE;
        _challengeKey = 0;
        _currentVersionString = charger.firmwareVersionString;
        _latestVersionString = this._mainViewModel.latestVersionStringForModel(charger.modelReference);
        _ignoreFirmwareVersion = this._mainViewModel.testerMode() && this._mainViewModel.sharedSettings.getBoolean("kKey_Testing_IgnoreFirmwareVersion", false);
        _selectionEnabled = (this._mainViewModel.testerMode() && this._mainViewModel.sharedSettings.getBoolean("kKey_Testing_FirmwareSelectionEnabled", false));

        if (_selectionEnabled) {
            loadFirmwareFileList();
        } else {
            String filename = null;
            if (charger.modelReference == PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_CHARGER_V1) {
                filename = String.format(Locale.US, "MC80i_Charger_v1HW_%s.bin", _latestVersionString);
            } else if (charger.modelReference == PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_CHARGER_V3) {
                filename = String.format(Locale.US, "MC80i_Charger_v3HW_%s.bin", _latestVersionString);
            } else if (charger.modelReference == PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER) {
                filename = String.format(Locale.US, "MC200d_Charger_%s.bin", _latestVersionString);
            }

            // A model not listed above leaves filename null, so nothing is loaded and the state
            // stays IDLE.
            if (filename != null && filename.length() > 0) {
                loadFile(filename);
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

        charger.firmwareUpdateInProgress = true;

        // Cancels any timer left from an earlier resume so that only one timer ever drives the
        // countdowns.
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            _updateTimer = null;
            _updateTimerTask = null;
        }

        _updateTimerTask = new updateTimerTask();
        _updateTimer = new Timer(false);
        // First tick after one second, then one per second; each tick counts as one second for
        // every countdown in updateTimeout.
        _updateTimer.schedule(_updateTimerTask, 1000, 1000);

        _updateUITimeoutTimeLeft = kUpdateUITimeoutInSeconds;
        reloadData();
        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();

        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerModeChanged");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerAvailabilityChanged");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerChargingChanged");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerNameChanged");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerChargingStopped");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerReadyChanged");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerChargeStateChanged");

        this.charger.addHandler(this, PeakMessage.MessageId.CHARGER_KEY_VALUE_RESULT);
        this.charger.addHandler(this, PeakMessage.MessageId.FIRMWARE_RESPONSE);
        this.charger.addHandler(this, PeakMessage.MessageId.CHARGER_DEVICE_MODE_RESULT);
        this.charger.addHandler(this, PeakMessage.MessageId.HEARTBEAT_CHARGER_MAIN);
        this.charger.addHandler(this, PeakMessage.MessageId.HEARTBEAT_CHARGER_BOOTLOADER);

        // Outside tester mode, when the charger needs an update, the link is limited to this
        // charger until onStop or CONTINUE unblocks it.
        if (!_mainViewModel.testerMode() && this.charger.firmwareUpdateRequired()) this._link.blockAllButCharger(this.charger);

        // Keeps the screen on during the update; onStop restores the user's display timeout
        // setting.
        _activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        charger.firmwareUpdateInProgress = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        _mainViewModel.notificationCenter.removeObserver(this);

        this.charger.removeHandler(this);

        this._link.unblockChargers();

        // Notifies the home view with pause set to false so its scrolling resumes.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("pause", false);
        _mainViewModel.notificationCenter.postNotificationName("NotifyHomeViewPauseScrolling", params);

        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            _updateTimer = null;
            _updateTimerTask = null;
        }

        charger.firmwareUpdateInProgress = false;
        _activity.applyDisplayTimeoutSetting();
    }

    /**
     * Reads the whole file into _firmwareData, then computes the CRC over a decrypted copy and the
     * block count, and enters FILE_LOADED; a missing file, an IO error or an empty file leaves the
     * state unchanged.
     */
    private void loadFile(String filename) {
        boolean result = false;

        // The folder path and file name are joined with no separator, so the folder path must
        // already end in one.
        String filepath = String.format(Locale.getDefault(), "%s%s", this._mainViewModel.getFirmwareFolderPath(), filename);
        File file = new File(filepath);

        if (file.exists()) {
            try {
                RandomAccessFile binFile = new RandomAccessFile(file, "r");
                // The file length is cast to int and the whole image is held in memory at once.
                _firmwareData = new byte[(int) binFile.length()];
                binFile.readFully(_firmwareData);

                if (_firmwareData != null && _firmwareData.length > 0) {
                    result = true;
                }

                binFile.close();
            } catch (IOException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Check the firmwareFile for validity
        if (result) {
            // Decryption works in place, so it runs on a copy to keep _firmwareData in the form
            // that is sent to the charger.
            byte[] decrypted = Arrays.copyOf(_firmwareData, _firmwareData.length);

            // Decrypt the firmware file
            decryptData(decrypted);

            if (decrypted.length > 0) {
                int blocksize = PeakMessage_Firmware_Update_v1.BLOCK_DATA_LENGTH;

                // generate the CRC
                _firmwareCRC = CRC.crc_calculate(decrypted);

                // Ceiling division: with a block length of 128, a 1000-byte file gives (1000 +
                // 127) / 128 = 7 blocks, the last holding 104 bytes.
                _numBlocks = (_firmwareData.length + blocksize - 1) / blocksize;
                _statusTextView.setText(String.format(Locale.getDefault(), StringUtil.loc(R.string.FirmwareView_Status_FileLoaded), filename, _firmwareData.length, _numBlocks));
                MainViewModel.i.log(Log.DEBUG, TAG, String.format("Calculated CRC: 0x%04x", _firmwareCRC));
            }
        }

        if (result) setState(FW_STATE.FILE_LOADED);
    }

    /**
     * Asks the charger for bootloader mode and sets _bootTarget so the bootloader heartbeat
     * continues with authentication; when the charger is not connected or already reports
     * bootloader mode, nothing is sent and _bootTarget stays NONE.
     */
    private void switchToBootloader() {
        if (_firmwareData == null) {
            MainViewModel.i.log(Log.WARN, TAG, "Unable to switch to bootloader because the firmware data is empty");
            return;
        }

        if (_firmwareData.length > 0) {
            // We need to be in bootloader mode to update the firmware.
            // Send a message to the charger requesting bootloader mode
            if (this.charger.bleConnected() && this.charger._deviceMode != PeakMessage.DEVICE_MODE.BOOTLOADER) {
                PeakMessage_Charger_Device_Mode_Set_v1 msg = new PeakMessage_Charger_Device_Mode_Set_v1(PeakMessage.DEVICE_MODE.BOOTLOADER);
                // A failed send goes to RETRY, which calls startUpdate again until the retry limit
                // is passed.
                if (this.charger.sendMessage(msg)) _bootTarget = BOOT_TARGET.BOOTLOADER;
                else {
                    _failureString = StringUtil.loc(R.string.FirmwareView_Failure_UnableToSendBootloaderMessage);
                    setState(FW_STATE.RETRY);
                }
            }
        }
    }

    /**
     * Prepares the encrypted key and a fresh encrypted challenge, then sends the challenge; on
     * success the state becomes SENT_CHALLENGE with its four-second reply timeout.
     */
    private void sendAuthenticationRequest() {
        // Copies only the first 16 bytes of the key, two Blowfish blocks, before encrypting them
        // in place.
        _encryptedKey = Arrays.copyOf(ENCRYPTION_KEY, kEncryptedKeyLength);
        encryptData(_encryptedKey);
        authStateEnter();

        boolean result = sendUpdate(CMD_AUTHENTICATION_REQUEST,0, _encryptedChallenge);
        if (result) {
            _startingUpdate = false;
            setState(FW_STATE.SENT_CHALLENGE);
            _progressBar.setVisibility(View.VISIBLE);
        } else {
            _failureString = StringUtil.loc(R.string.FirmwareView_Failure_UnableToSendChallenge);
            setState(FW_STATE.RETRY);
        }
    }

    private void updateTimeout() {
        // Runs only while the charger is ready, so every countdown pauses while it is not.
        if (this.charger.ready()) {

            if (_updateUITimeoutTimeLeft > 0) {
                _updateUITimeoutTimeLeft -= 1;

                if (_updateUITimeoutTimeLeft <= 0) {
                    _updateUITimeoutTimeLeft = 0;
                    updateUI();
                }
            }

            // The block resend timer takes priority; the per-state timeout below is only counted
            // down while no block resend is pending.
            if (_sendTimeoutTimeRemaining > 0) {
                _sendTimeoutTimeRemaining -= 1;

                if (_sendTimeoutTimeRemaining <= 0) {
                    _sendTimeoutTimeRemaining = 0;
                    // Expiry resends the current block, or fails after too many resends.
                    sendFirmwareDataTimeout();
                }
            }
            else if (_timeoutTimeInterval > 0) {
                _timeoutTimeInterval -= 1;

                if (_timeoutTimeInterval <= 0) {
                    _timeoutTimeInterval = 0;
                    _failureString = StringUtil.loc(R.string.FirmwareView_Failure_TimedOut);
                    setState(FW_STATE.FAILED);
                }
            }
        }
    }

    /**
     * Asks the charger for its version so the new firmware version is read back, then closes this
     * fragment through the charger fragment.
     */
    private void dismiss() {
        if (this.chargerFragment != null) {
            this.charger.requestVersion();
            this.chargerFragment.closeFirmwareFragment();
        }
    }

    /**
     * Rebuilds _fileNames from .bin files in the firmware folder that match the charger model,
     * case-insensitively: V1 and V3 need an mc80i prefix plus _v1hw_ or _v3hw_, the dual charger
     * any mc200d prefix; other models get an empty list.
     */
    private void loadFirmwareFileList() {
        _fileNames.clear();

        File folder = new File(this._mainViewModel.getFirmwareFolderPath());
        if (folder.isDirectory()) {
            // File.listFiles gives no ordering guarantee, so the list order follows whatever the
            // file system returns.
            File[] files = folder.listFiles((dir, filename) -> filename.toLowerCase().endsWith(".bin"));

            if (files != null) {
                for (File file : files) {
                    String filename = file.getName();

                    switch (charger.modelReference) {
                        case EZ_PEAK_LIVE_CHARGER_V1: {
                            if (filename.toLowerCase().startsWith("mc80i") && filename.toLowerCase().contains("_v1hw_") && filename.toLowerCase().endsWith(".bin")) {
                                _fileNames.add(filename);
                            }
                            break;
                        }
                        case EZ_PEAK_LIVE_CHARGER_V3: {
                            if (filename.toLowerCase().startsWith("mc80i") && filename.toLowerCase().contains("_v3hw_") && filename.toLowerCase().endsWith(".bin")) {
                                _fileNames.add(filename);
                            }
                            break;
                        }
                        case EZ_PEAK_LIVE_DUAL_CHARGER: {
                            if (filename.toLowerCase().startsWith("mc200d") && filename.toLowerCase().endsWith(".bin")) {
                                _fileNames.add(filename);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the adapter's rows with one Item per file name, in _fileNames order.
     */
    private void reloadData() {
        if (_listItemAdapter != null) _listItemAdapter.clear();

        _listItems.clear();
        for (String filename : _fileNames) {
            _listItems.add(new Item(_activity, filename));
        }

        if (_listItemAdapter != null) {
            _listItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Resends the current block up to 10 times; with the five-second block timeout, a block that
     * is never acknowledged fails after one send plus ten resends, about 55 seconds of ready time.
     */
    private void sendFirmwareDataTimeout() {
        if (_sendRetries < 10) {
            _sendRetries += 1;
            sendFirmwareDataBlock(_currentBlock);
            _statusTextView.setText(String.format(Locale.getDefault(), StringUtil.loc(R.string.FirmwareView_Status_TimedOut), _sendRetries));
        } else {
            _statusTextView.setText(String.format(Locale.getDefault(), StringUtil.loc(R.string.FirmwareView_Status_RetryLimitReached), _sendRetries));
            _failureString = StringUtil.loc(R.string.FirmwareView_Failure_RetryLimitReached);
            setState(FW_STATE.FAILED);
        }
    }

    /**
     * Sends block number block, from byte block * BLOCK_DATA_LENGTH for up to that many bytes,
     * then enters SENT_DATA and starts the resend timer; it returns false when no data is loaded
     * or the offset is past the end.
     */
    private boolean sendFirmwareDataBlock(int block) {
        boolean result = false;

        if (_firmwareData != null && _firmwareData.length != 0) {
            int blockSize = PeakMessage_Firmware_Update_v1.BLOCK_DATA_LENGTH;

            int totalBytesSent = block * blockSize;
            int maxBytesToSend = (_firmwareData.length - totalBytesSent);
            if (maxBytesToSend > 0) {
                // Only the last block is shorter, e.g. block 7 of a 1000-byte file with a block
                // length of 128 starts at byte 896 and sends 104 bytes.
                int bytesToSend = ((maxBytesToSend > blockSize) ? blockSize : maxBytesToSend);

                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.getDefault(), "Sending firmware chunk starting at byte %d of %d with a buffer size of %d", totalBytesSent, _firmwareData.length, bytesToSend));

                if (bytesToSend > 0) {
                    if (sendUpdate(CMD_DATA_TRANSFER_INDICATION, block, Arrays.copyOfRange(_firmwareData, totalBytesSent, totalBytesSent + bytesToSend))) {
                        // Entering SENT_DATA again when already there changes no state, but
                        // setState still calls updateUI, which refreshes the remaining-time
                        // estimate.
                        setState(FW_STATE.SENT_DATA);
                        _sendTimeoutTimeRemaining = kBlockTimeoutInSeconds;
                    } else {
                        _failureString = StringUtil.loc(R.string.FirmwareView_Failure_UnableToSendFirmwareBlock);
                        setState(FW_STATE.FAILED);
                    }
                }

                if (bytesToSend > 0) {
                    result = true;
                }
            }
        }

        return result;
    }

    // Blowfish crypto is used in Firmware Updating
    private void encryptData(byte[] data) {
        Blowfish crypto = new Blowfish();
        crypto.init(BF_KEY_AUTH);

        for (int i = 0; i < data.length; i += 8) {
            // Each block's halves are read as two little-endian ints and the results are written
            // back little-endian at the same offsets.
            crypto.encrypt(ByteBuffer.wrap(data, i, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), ByteBuffer.wrap(data, i + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());

            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putInt(i, crypto.ctx.resultL);
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putInt(i + 4, crypto.ctx.resultR);
        }
    }

    /**
     * Blowfish-decrypts data in place with the firmware key; the input is first zero-padded to a
     * multiple of 16, and only the original length is copied back, so the decrypted padding is
     * dropped.
     */
    private void decryptData(byte[] data) {
        // Pad the data with zeros to a multiple of 16 bytes
        int normalizedLength = (int)Math.ceil(data.length / 16.0) * 16;

        // For example 1000 bytes gives ceil(62.5) * 16 = 1008, so 8 zero bytes are appended before
        // decryption.
        byte[] data_normalized = new byte[normalizedLength];
        for (int index = 0; index < normalizedLength; index++) {
            if (index < data.length) {
                data_normalized[index] = data[index];
            } else {
                data_normalized[index] = 0;
            }
        }

        Blowfish crypto = new Blowfish();
        crypto.init(ENCRYPTION_KEY);

        for (int i = 0; i < normalizedLength; i += 8) {
            crypto.decrypt(ByteBuffer.wrap(data_normalized, i, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), ByteBuffer.wrap(data_normalized, i + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());

            ByteBuffer.wrap(data_normalized).order(ByteOrder.LITTLE_ENDIAN).putInt(i, crypto.ctx.resultL);
            ByteBuffer.wrap(data_normalized).order(ByteOrder.LITTLE_ENDIAN).putInt(i + 4, crypto.ctx.resultR);
        }

        // Only the first data.length decrypted bytes are copied back into the caller's array.
        System.arraycopy(data_normalized, 0, data, 0, data.length);
    }

    /**
     * Draws a new non-negative random challenge, writes it big-endian into bytes 4 to 7 of a
     * zeroed 8-byte block, e.g. 0x12345678 gives 00 00 00 00 12 34 56 78, and encrypts that block
     * in place.
     */
    private void authStateEnter() {
        _challengeKey = _random.nextInt(Integer.MAX_VALUE);

        for (int i = 0; i < _encryptedChallenge.length; i++) {
            _encryptedChallenge[i] = 0x00;
        }

        _encryptedChallenge[4] = (byte) (_challengeKey >> 24 & 0xFF);
        _encryptedChallenge[5] = (byte) (_challengeKey >> 16 & 0xFF);
        _encryptedChallenge[6] = (byte) (_challengeKey >> 8 & 0xFF);
        _encryptedChallenge[7] = (byte) (_challengeKey & 0xFF);

        encryptData(_encryptedChallenge);

        MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.getDefault(), "ChallengeKey = 0x%08X, encryptedChallengeKey = %02X%02X%02X%02X%02X%02X%02X%02X", _challengeKey, _encryptedChallenge[0], _encryptedChallenge[1], _encryptedChallenge[2], _encryptedChallenge[3], _encryptedChallenge[4], _encryptedChallenge[5], _encryptedChallenge[6], _encryptedChallenge[7]));
    }

    /**
     * On a real change it logs, stores the state, clears the per-state timeout and runs the new
     * state's entry actions; updateUI runs on every call, even when the state is unchanged.
     */
    private void setState(FW_STATE state) {
        if (_state != state) {
            MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Set state from %s to %s", _state.name(), state.name()));

            _state = state;
            _timeoutTimeInterval = 0;

            switch (_state) {
                case SENT_CHALLENGE:
                case SENT_KEY:
                case SENT_SIZE:
                case RESUME_NORMAL_MODE:
                    // Waiting states get four seconds of ready time for the charger's reply before
                    // updateTimeout turns them into FAILED.
                    _timeoutTimeInterval = 4;
                    break;
                case RETRY:
                    // Each entry into RETRY counts; the ninth gives up with FAILED, and the first
                    // eight restart the update at once from inside this call.
                    _failureRetries += 1;
                    if (_failureRetries > 8) {
                        // Assigned directly, so no nested setState runs; the updateUI call at the
                        // end then draws the failure screen.
                        _state = FW_STATE.FAILED;
                        _failureRetries = 0;
                    } else {
                        startUpdate();
                    }
                    break;
                case CONTINUE:
                    // Finishing the update removes the link block, resumes home scrolling and
                    // closes this screen.
                    _link.unblockChargers();

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("pause", false);
                    _mainViewModel.notificationCenter.postNotificationName("NotifyHomeViewPauseScrolling", params);

                    dismiss();
                    break;
                default:
                break;
            }
        }

        updateUI();
    }

    /**
     * Sets the status text and the action button for the current state; the button's tag records
     * the state that a tap acts on, and several branches also stop the block resend timer.
     */
    private void updateUI() {
        String status = "";
        boolean showActionButton = false;

        _activityProgressBar.setVisibility(View.GONE);
        // The file list shows only in tester selection mode and only before a file has loaded.
        _listView.setVisibility(_selectionEnabled && _state == FW_STATE.IDLE ? View.VISIBLE : View.GONE);

        switch (_state) {
            case COMPLETE:
                status = String.format(Locale.getDefault(), StringUtil.loc(R.string.FirmwareView_Status_FirmwareUpdateComplete), _currentVersionString, _latestVersionString, _latestVersionString);
                _actionButton.setText(StringUtil.loc(R.string.FirmwareView_ActionButton_Continue));
                _actionButton.setTag(FW_STATE.COMPLETE);
                showActionButton = true;
                break;
            case CONTINUE:
                _actionButton.setText(StringUtil.loc(R.string.FirmwareView_ActionButton_Continue));
                // CONTINUE shows the same Continue button as COMPLETE, tagged COMPLETE.
                _actionButton.setTag(FW_STATE.COMPLETE);
                showActionButton = true;
                break;
            case IDLE:
                status = StringUtil.loc(R.string.FirmwareView_Status_SelectFile);
                showActionButton = false;
                break;
            case RESUME_NORMAL_MODE:
            {
                status = StringUtil.loc(R.string.FirmwareView_Status_ResumeNormalMode);
                showActionButton = false;
            }
            break;
            case SENT_CHALLENGE:
                _sendTimeoutTimeRemaining = 0;
                status = StringUtil.loc(R.string.FirmwareView_Status_SentChallenge);
                showActionButton = false;
                break;
            case SENT_DATA:
            {
                // Estimates time left as the average seconds per block times the blocks remaining,
                // e.g. 20 s spent reaching block 10 of 50 gives 2 * 40 = 80 s; at block 0 the
                // status stays empty, which avoids dividing by zero.
                double elapsedTime = (TimeUtil.elapsedTimeSeconds() - _startTime);

                if (_currentBlock > 0) {
                    int remainingTime = (int)((elapsedTime / _currentBlock) * Math.max(0, _numBlocks - _currentBlock));
                    String secondSingular = StringUtil.loc(R.string.Time_Second_Singular);
                    String secondPlural = StringUtil.loc(R.string.Time_Second_Plural);
                    String remainingTimeText = String.format(Locale.getDefault(), "%d %s", remainingTime, (remainingTime == 1 ? secondSingular : secondPlural));
                    status = (_sendRetries > 0 ? String.format(Locale.getDefault(), StringUtil.loc(R.string.FirmwareView_Status_SendingFirmwareWithRetry), remainingTimeText, _sendRetries) : String.format(Locale.getDefault(), StringUtil.loc(R.string.FirmwareView_Status_SendingFirmware), remainingTimeText));
                }

                showActionButton = false;
            }
            break;
            case SENT_KEY:
                status = StringUtil.loc(R.string.FirmwareView_Status_SentKey);
                showActionButton = false;
                break;
            case SENT_SIZE:
                status = StringUtil.loc(R.string.FirmwareView_Status_SentSize);
                showActionButton = false;
                break;
            // Chooses the status before starting: recovery mode, charging, update required or up
            // to date, showing the Start button only where an update may begin.
            case FILE_LOADED:
            {
                showActionButton = true;

                _actionButton.setTag(FW_STATE.FILE_LOADED);
                _actionButton.setText(StringUtil.loc(R.string.FirmwareView_ActionButton_Start));
                _sendTimeoutTimeRemaining = 0;

                String chargerName = charger.defaultName();

                // The charger's own name is preferred over its default name when it is not empty.
                if (charger.coreCharger != null && charger.coreCharger.get_name().length() > 0) {
                    chargerName = charger.coreCharger.get_name();
                }

                // A charger already in bootloader mode shows recovery status and keeps the Start
                // button.
                if (charger.deviceMode() == PeakMessage.DEVICE_MODE.BOOTLOADER) {
                    status = StringUtil.loc(R.string.FirmwareView_Status_InRecoveryMode);
                } else {
                    // A positive difference of the converted version numbers means the latest
                    // firmware is newer than the installed one.
                    long compareValue = StringUtil.versionConvert(_latestVersionString) - StringUtil.versionConvert(_currentVersionString);

                    if (compareValue > 0) {
                        // Update status waits for both a ready charger and the UI delay to expire;
                        // until then a spinner shows and the button stays hidden.
                        if (charger.ready() && _updateUITimeoutTimeLeft <= 0) {
                            // Any port charging, or else trickle charging, hides the button so an
                            // update cannot start during a charge.
                            if (charger.anyPortCharging()) {
                                showActionButton = false;
                                status = String.format(Locale.getDefault(), StringUtil.loc(R.string.FirmwareView_Status_Charging), chargerName);
                            } else {
                                if (charger.anyPortTrickleCharging()) {
                                    showActionButton = false;
                                    status = String.format(Locale.getDefault(), StringUtil.loc(R.string.FirmwareView_Status_TrickleCharging), chargerName);
                                } else {
                                    status = String.format(Locale.getDefault(), StringUtil.loc(R.string.FirmwareView_Status_UpdateRequired), chargerName, _currentVersionString, _latestVersionString);
                                }
                            }
                        } else {
                            showActionButton = false;
                            _activityProgressBar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // When already up to date the button appears only with the tester
                        // ignore-version flag.
                        showActionButton = _ignoreFirmwareVersion;
                        status = String.format(Locale.getDefault(), StringUtil.loc(R.string.FirmwareView_Status_UpdateNotNeeded), _currentVersionString);
                    }
                }
            }
            break;
            case FAILED:
            {
                // Shows the failure text in quotes with a Retry button tagged FAILED, stops the
                // resend timer and resets the progress bar.
                showActionButton = true;
                _sendTimeoutTimeRemaining = 0;
                status = (_failureString != null && _failureString.length() > 0 ? String.format("*** \"%s\" ***", _failureString) : "");
                _actionButton.setText(StringUtil.loc(R.string.FirmwareView_ActionButton_Retry));
                _actionButton.setTag(FW_STATE.FAILED);
                _progressBar.setVisibility(View.GONE);
                setProgress(0);
            }
            break;
            case RETRY:
            {
                // RETRY restarts by itself, so no button is shown and a generic message is used
                // when no failure text is set.
                showActionButton = false;
                _sendTimeoutTimeRemaining = 0;
                status = (_failureString != null && _failureString.length() > 0 ? String.format("%s", _failureString) : "Retrying...");
                _actionButton.setText(StringUtil.loc(R.string.FirmwareView_ActionButton_Retry));
                _actionButton.setTag(FW_STATE.FAILED);
            }
            break;
        }

        _statusTextView.setText(status);
        _actionButton.setVisibility(showActionButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Scales a fraction from 0 to 1 onto the int range, e.g. 0.5 becomes 1073741823.
     */
    private void setProgress(double progress) {
        _progressBar.setProgress((int)(progress * Integer.MAX_VALUE));
    }

    /**
     * Clears any pending mode target, hides the button and marks the update as starting; without
     * bootloader mode it only requests the switch and continues on the bootloader heartbeat,
     * otherwise it authenticates at once.
     */
    private void startUpdate() {
        _bootTarget = BOOT_TARGET.NONE;
        _actionButton.setVisibility(View.GONE);
        _statusTextView.setText(StringUtil.loc(R.string.FirmwareView_Status_AttemptingToStart));
        _startingUpdate = true;

        // if the device isn't already in bootloader mode, switch into bootloader mode
        if (this.charger.deviceMode() != PeakMessage.DEVICE_MODE.BOOTLOADER) switchToBootloader();
            // if it's already in bootloader mode, send the authentication request
        else this.sendAuthenticationRequest();
    }

    /**
     * Acts on the button's tag: FILE_LOADED and FAILED start the update, COMPLETE moves to
     * CONTINUE; a missing or other tag does nothing.
     */
    private void actionButtonTouched() {
        Object tag = _actionButton.getTag();
        if (!(tag instanceof FW_STATE)) return;

        FW_STATE tagState = (FW_STATE)tag;

        switch (tagState) {
            case FILE_LOADED:
            case FAILED:
                this.startUpdate();
                break;
            case COMPLETE:
                setState(FW_STATE.CONTINUE);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean shouldShowBackButton() {
        boolean result = false;

        if (_state == FW_STATE.COMPLETE || _state == FW_STATE.CONTINUE) result = true;

        return result;
    }

    @Override
    public void backButtonTouched() {
        if (_state == FW_STATE.COMPLETE || _state == FW_STATE.CONTINUE) super.backButtonTouched();
        else Toast.makeText(_activity, StringUtil.loc(R.string.Android_FirmwareUpdateRequired), Toast.LENGTH_LONG).show();
    }

    /**
     * Wraps a command, an index and an optional payload in a firmware update message and returns
     * whether the charger accepted it for sending; the payload must not exceed BLOCK_DATA_LENGTH
     * bytes or the copy loop throws, and a null payload sends size 0.
     */
    private boolean sendUpdate(short command, int index, byte[] data) {
        PeakMessage_Firmware_Update_v1 message = new PeakMessage_Firmware_Update_v1();

        message.set_command(command);
        message.set_index(index);

        if (data != null) {
            message.set_size((short)data.length);

            short[] block_data = new short[PeakMessage_Firmware_Update_v1.BLOCK_DATA_LENGTH];
            for (int i = 0; i < data.length; i++) {
                // Masking keeps each byte unsigned, e.g. (byte)0xF0 becomes 240 rather than -16.
                block_data[i] = (short)(data[i] & 0xff);
            }

            message.set_block_data(block_data);
        } else {
            message.set_size((short)0);
        }

        return this.charger.sendMessage(message);
    }

    //////// Link.MessageHandler
    @Override
    public void handleMessage(PeakMessage message, Charger sourceCharger) {
        // Heartbeats confirm a requested mode switch and firmware responses advance the exchange;
        // messages from any other charger are ignored.
        if (message != null && this.charger == sourceCharger) {
            switch (message.msgId) {
                case HEARTBEAT_CHARGER_MAIN: {
                    // After app mode was requested at the end of the transfer, the main-mode
                    // heartbeat marks the update complete, unless a new start is under way.
                    if (_bootTarget == BOOT_TARGET.MAIN) {
                        _bootTarget = BOOT_TARGET.NONE;
                        if (!_startingUpdate) {
                            setState(FW_STATE.COMPLETE);
                        }
                    }
                    break;
                }
                case HEARTBEAT_CHARGER_BOOTLOADER: {
                    // After bootloader mode was requested, its heartbeat starts authentication
                    // while an update is starting.
                    if (_bootTarget == BOOT_TARGET.BOOTLOADER) {
                        _bootTarget = BOOT_TARGET.NONE;
                        if (_startingUpdate) {
                            // we're in bootloader mode now. Begin authenticating this firmware update
                            this.sendAuthenticationRequest();
                        }
                    }
                    break;
                }
                case FIRMWARE_RESPONSE: {
                    PeakMessage_Firmware_Response_v1 fwResponse = (PeakMessage_Firmware_Response_v1) message;
                    // Firmware responses without the acknowledgement bit are ignored.
                    if ((fwResponse.get_command() & CMD_ACKNOWLEDGEMENT_IDENTIFIER) == 0) break;

                    MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Received firmware response: 0x%02x", (fwResponse.get_command() & 0x7F)));
                    switch (fwResponse.get_command() & 0x7F) {
                        case CMD_AUTHENTICATION_REQUEST: {
                            MainViewModel.i.log(Log.VERBOSE, TAG, "Handling CMD_AUTHENTICATION_REQUEST...");
                            // send key response
                            if (_state == FW_STATE.SENT_CHALLENGE && fwResponse.get_size() == 8) {
                                _statusTextView.setText(StringUtil.loc(R.string.FirmwareView_Status_Verifying));
                                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.getDefault(), "Number of blocks: %d", _numBlocks));

                                short[] data = fwResponse.get_block_data();
                                // Reassembles the echoed challenge big-endian from bytes 4 to 7,
                                // the same layout authStateEnter wrote, e.g. 12 34 56 78 gives
                                // 0x12345678.
                                int challengeKey = ((data[4] & 0xFF) << 24) + ((data[5] & 0xFF) << 16) + ((data[6] & 0xFF) << 8) + (data[7] & 0xFF);

                                // Only a matching challenge sends the encrypted key; a mismatch, a
                                // wrong state or a reply size other than 8 all lead to RETRY.
                                if (challengeKey == _challengeKey) {
                                    MainViewModel.i.log(Log.INFO, TAG, "Module detected. Beginning authentication procedure.");
                                    if (sendUpdate(CMD_AUTHENTICATION_COMPLETE, 0, _encryptedKey)) {
                                        setState(FW_STATE.SENT_KEY);
                                    } else {
                                        _failureString = StringUtil.loc(R.string.FirmwareView_Failure_UnableToSendKey);
                                        setState(FW_STATE.RETRY);
                                    }
                                } else {
                                    _failureString = StringUtil.loc(R.string.FirmwareView_Failure_ChallangeMismatch);
                                    setState(FW_STATE.RETRY);
                                }
                            } else {
                                _failureString = StringUtil.loc(R.string.FirmwareView_Failure_UnableToVerify);
                                setState(FW_STATE.RETRY);
                            }
                            break;
                        }
                        case CMD_AUTHENTICATION_COMPLETE: {
                            MainViewModel.i.log(Log.VERBOSE, TAG, "Handling CMD_AUTHENTICATION_COMPLETE...");
                            if (_state == FW_STATE.SENT_KEY) {
                                // The key acknowledgement must carry exactly 2 bytes; any other
                                // size, or arriving outside SENT_KEY, leads to RETRY.
                                if (fwResponse.get_size() == 2) {
                                    _statusTextView.setText(StringUtil.loc(R.string.FirmwareView_Status_AuthenticationComplete));

                                    short[] data = fwResponse.get_block_data();
                                    int responseBlock = (int) data[1] << 8 | (int) data[0];

                                    MainViewModel.i.log(Log.INFO, TAG, "Firmware file requested. Beginning firmware file transfer");

                                    // first 4 bytes is firmware file size (in bytes). Last 2 bytes are the firmware CRC
                                    byte[] size_bytes = new byte[6];

                                    // Both values go big-endian, e.g. a 1000-byte file with CRC
                                    // 0xABCD gives 00 00 03 E8 AB CD.
                                    size_bytes[0] = ((byte) (_firmwareData.length >> 24 & 0xFF));
                                    size_bytes[1] = ((byte) (_firmwareData.length >> 16 & 0xFF));
                                    size_bytes[2] = ((byte) (_firmwareData.length >> 8 & 0xFF));
                                    size_bytes[3] = ((byte) (_firmwareData.length & 0xFF));
                                    size_bytes[4] = ((byte) (_firmwareCRC >> 8 & 0xFF));
                                    size_bytes[5] = ((byte) (_firmwareCRC & 0xFF));

                                    // On success SENT_SIZE waits four seconds for the charger to
                                    // accept the size.
                                    if (sendUpdate(CMD_DATA_TRANSFER_SIZE_INDICATION, 0, size_bytes)) {
                                        setState(FW_STATE.SENT_SIZE);
                                    } else {
                                        _failureString = StringUtil.loc(R.string.FirmwareView_Failure_);
                                        setState(FW_STATE.RETRY);
                                    }
                                } else {
                                    _failureString = StringUtil.loc(R.string.FirmwareView_Failure_UnableToAuthenticate);
                                    setState(FW_STATE.RETRY);
                                }
                            } else {
                                _failureString = StringUtil.loc(R.string.FirmwareView_Failure_UnableToAuthenticate);
                                setState(FW_STATE.RETRY);
                            }
                            break;
                        }
                        case CMD_DATA_TRANSFER_SIZE_INDICATION: {
                            MainViewModel.i.log(Log.VERBOSE, TAG, "Handling CMD_DATA_TRANSFER_SIZE_INDICATION...");
                            // With the size accepted, the transfer starts at block 0 with cleared
                            // resend count and a fresh start time; later blocks are sent only when
                            // the charger asks for them.
                            if (_state == FW_STATE.SENT_SIZE) {
                                MainViewModel.i.log(Log.INFO, TAG, "The charger accepted our firmware size. Now we send the first chunk of firmware and wait for the charger to ask for more.");

                                _statusTextView.setText(StringUtil.loc(R.string.FirmwareView_Status_FirmwareSizeAccepted));

                                // now we can send the first chunk of firmware and wait for the charger to ask for more
                                _currentBlock = 0;
                                _sendRetries = 0;
                                _startTime = TimeUtil.elapsedTimeSeconds();
                                sendFirmwareDataBlock(_currentBlock);

                                double progress = _currentBlock / (double) _numBlocks;
                                setProgress(progress);

                                _progressBar.setVisibility(View.VISIBLE);
                            } else {
                                _failureString = StringUtil.loc(R.string.FirmwareView_Failure_UnableToVerifySize);
                                setState(FW_STATE.RETRY);
                            }
                            break;
                        }
                        case CMD_DATA_TRANSFER_INDICATION: {
                            MainViewModel.i.log(Log.VERBOSE, TAG, "Handling CMD_DATA_TRANSFER_INDICATION...");
                            if (_state == FW_STATE.SENT_DATA) {
                                // A data reply has 3 bytes: a status and the big-endian number of
                                // the block the charger wants next; whatever block is named is
                                // sent, so a repeated number resends that block.
                                if (fwResponse.get_size() == 3) {
                                    // The charger answered, so the resend timer stops and the
                                    // resend count restarts.
                                    _sendTimeoutTimeRemaining = 0;
                                    _sendRetries = 0;

                                    short[] data = fwResponse.get_block_data();

                                    int dataTransferStatus = (int)data[0] & 0xFF;
                                    int blockHigh = ((int)data[1] & 0xFF) << 8;
                                    int blockLow = (int)data[2] & 0xFF;
                                    // For example a high byte of 0x01 and a low byte of 0x02 give
                                    // block 258.
                                    _currentBlock = blockHigh | blockLow;

                                    MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.getDefault(), "*** Need to send firmware data. Incoming message data status of %d with block of %d ***", dataTransferStatus, _currentBlock));

                                    // A request at or past the last block means all data is
                                    // delivered: send DATA_TRANSFER_COMPLETE, enter
                                    // RESUME_NORMAL_MODE with its timeout, then request app mode
                                    // and wait for the main-mode heartbeat.
                                    if (_currentBlock >= _numBlocks) {
                                        _statusTextView.setText(R.string.FirmwareView_Status_AllFirmwareDataSent);
                                        if (sendUpdate(CMD_DATA_TRANSFER_COMPLETE, 0, null)) {
                                            setState(FW_STATE.RESUME_NORMAL_MODE);

                                            if (this.charger.sendMessage(new PeakMessage_Charger_Device_Mode_Set_v1(PeakMessage.DEVICE_MODE.APP))) {
                                                _bootTarget = BOOT_TARGET.MAIN;
                                            } else {
                                                _failureString = StringUtil.loc(R.string.FirmwareView_Failure_UnableToSendAppModeMessage);
                                                setState(FW_STATE.FAILED);
                                            }
                                        } else {
                                            _failureString = StringUtil.loc(R.string.FirmwareView_Failure_UnableToSetAppMode);
                                            setState(FW_STATE.FAILED);
                                        }
                                    } else {
                                        if (_sendRetries > 0)
                                            _statusTextView.setText(String.format(Locale.getDefault(), StringUtil.loc(R.string.FirmwareView_Status_SendingUpdateWithRetry), _currentBlock, _numBlocks, _sendRetries));
                                        else
                                            _statusTextView.setText(String.format(Locale.getDefault(), StringUtil.loc(R.string.FirmwareView_Status_SendingUpdate), _currentBlock, _numBlocks));

                                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.getDefault(), "Firmware transfer block %d of %d", _currentBlock, _numBlocks));
                                        sendFirmwareDataBlock(_currentBlock);
                                    }
                                } else {
                                    // A reply of another size is only logged; the state is
                                    // unchanged and the resend timer still running will resend the
                                    // block.
                                    MainViewModel.i.log(Log.WARN, TAG, String.format("Unexpected size of %d", fwResponse.get_size()));
                                }

                                // Progress is the requested block over the total, e.g. block 25 of
                                // 50 gives 0.5.
                                double progress = (double) _currentBlock / (double) _numBlocks;
                                setProgress(progress);
                            } else {
                                // A data reply outside SENT_DATA leads to RETRY.
                                _failureString = StringUtil.loc(R.string.FirmwareView_Failure_FirmwareUpdateMismatched);
                                setState(FW_STATE.RETRY);
                            }
                            break;
                        }
                        case CMD_DATA_TRANSFER_COMPLETE: {
                            MainViewModel.i.log(Log.VERBOSE, TAG, "Handling CMD_DATA_TRANSFER_COMPLETE...");
                            MainViewModel.i.log(Log.INFO, TAG, "Data transfer complete!");

                            // Records the end time and clears the retry count; the move to
                            // COMPLETE waits for the main-mode heartbeat instead.
                            _endTime = TimeUtil.elapsedTimeSeconds();

                            _statusTextView.setText(StringUtil.loc(R.string.FirmwareView_Status_FirwareUpdateCompleted));

                            // Firmware update complete
                            _failureRetries = 0;
                            break;
                        }
                        default: {
                            MainViewModel.i.log(Log.VERBOSE, TAG, "Unhandled command...");
                            break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }


    //////// NotificationObserver
    @Override
    public void handleNotification(String name, HashMap<String, Object> params) {
        Charger notifiedCharger = null;
        // params must be non-null; the charger entry is optional and is compared by reference
        // below.
        if (params.containsKey("charger")) notifiedCharger = (Charger)params.get("charger");

        switch (name) {
            case "NotifyChargerModeChanged":
            case "NotifyChargerChargingChanged":
            case "NotifyChargerChargingStopped":
            case "NotifyChargerReadyChanged":
            case "NotifyChargerChargeStateChanged":
                updateUI();
                break;
            case "NotifyChargerAvailabilityChanged":
                if (notifiedCharger == this.charger && !this.charger.bleConnected()) {
                    _failureString = StringUtil.loc(R.string.FirmwareView_Failure_LostConnection);
                    _progressBar.setVisibility(View.GONE);
                    setProgress(0);
                    setState(FW_STATE.FAILED);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Adapter that draws each Item's title in a plain list row.
     */
    public class ItemAdapter extends ArrayAdapter<Item> {
        private final Context context;
        private final ArrayList<Item> items;
        private final LayoutInflater vi;

        public ItemAdapter(Context context, ArrayList<Item> items) {
            super(context, 0, items);

            this.context = context;
            this.items = items;

            vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every non-null item; convertView is returned unchanged
            // only when the item is null.
            View v = convertView;

            final Item item = items.get(position);
            if (item != null) {
                v = vi.inflate(R.layout.list_item, parent, false);

                if (v != null) {
                    // The row itself is made non-clickable so taps reach the list's item click
                    // listener in onActivityCreated.
                    v.setLongClickable(false);
                    v.setClickable(false);

                    TextView titleTextView = (TextView) v.findViewById((R.id.list_item_title));
                    if (titleTextView != null) {
                        titleTextView.setTypeface(MainActivity.typeface);
                        titleTextView.setText(item.title);
                    }
                }
            }

            return v;
        }
    } // FirmwareFragment.ItemAdapter


    /**
     * A list row model holding a firmware file name as its title.
     */
    public class Item {
        final String title;
        final Context context;

        public Item(Context _context, String _title) {
            context = _context;
            title = _title;
        }
    }
}
