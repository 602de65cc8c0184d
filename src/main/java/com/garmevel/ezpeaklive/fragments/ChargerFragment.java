/*
 * Shows one charger's live state and lets the user act on one focused port at a time. onCreateView
 * builds and wires the views, resolving the charger from `chargerId` when the fragment is
 * recreated. onStart registers for named notifications and heartbeat messages, and onStop removes
 * them. Three java.util.Timer tasks post work back to main-thread handlers: a 1 s refresh
 * (updateTimeout), a 100 ms LED status animation and a 500 ms start-image blink. updateUI
 * recomputes the right-hand buttons (purpose stored as an ActionTag view tag), the indicator
 * state, the per-port LED views and the info pages. Wizard, setup and firmware child fragments are
 * swapped into two overlay layouts that hide the base container while they are shown.
 */
package com.garmevel.ezpeaklive.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.ezpeaklive.Charger;
import com.garmevel.ezpeaklive.ChargerPort;
import com.garmevel.ezpeaklive.Link;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.NotificationObserver;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.customviews.ChargeLevelView;
import com.garmevel.ezpeaklive.customviews.ChargerView;
import com.garmevel.ezpeaklive.customviews.StatusbarView;
import com.garmevel.ezpeaklive.extentions.PagingScrollView;
import com.garmevel.ezpeaklive.traxxasdb.CoreProfile;
import com.garmevel.ezpeaklive.util.StringUtil;
import com.garmevel.ezpeaklive.util.TimeUtil;
import com.garmevel.peaklink.CRC;
import com.garmevel.peaklink.PeakMessage;
import com.garmevel.peaklink.PeakMessage.PORT_REFERENCE;
import com.garmevel.peaklink.PeakMessage_Heartbeat_Charger_Main_v1;
import com.garmevel.peaklink.PeakMessage_Heartbeat_Charger_Main_v2;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import me.grantland.widget.AutofitTextView;

/**
 * As a NotificationObserver it receives named events through handleNotification. As a
 * Link.MessageHandler it receives heartbeat messages through handleMessage. Both registrations are
 * made in onStart and removed in onStop, so the fragment reacts to the charger only while it is
 * started.
 */
public class ChargerFragment extends GarmevelFragment implements NotificationObserver, Link.MessageHandler {
    /**
     * Per-port LED animation mode. updateStatusUI picks it from the port's uiStatus, and
     * statusAnimateTimeoutForPort maps each mode other than None to one LedAnimate pattern in that
     * port's LedAnimation. With None the timer leaves the LEDs as updateStatusUI drew them.
     */
    private enum StatusAnimationMode {
        None,
        Charging,
        ConfigureRequired,
        PlugInBattery,
        Error,
        HighTemperature,
        PowerSupplyVoltageError,
        BatteryChemistryError,
        BatteryVoltageError,
        ChargeTimeoutError,
        TagError,
        TagErrorNoV,
        OtherError,
        NoCalibration,
        Bootloader
    }
    /**
     * Stored with setTag on the right-hand buttons. updateUI reassigns the tags on each pass, and
     * _rightButtonOnClickListener switches on them at click time. A button left at None is hidden,
     * so the tag decides both what a button does and whether it appears.
     */
    private enum ActionTag { None, Start, Stop, Configure, ChargerSetup, Voltage, SavedProfiles, QCTest }
    /**
     * Drives the tint and rotation of the three indicator circles. updateUI writes
     * _currentIndicatorState, and updateTimeout turns it into a colour and rotate flag only when
     * it differs from _lastIndicatorState.
     */
    private enum IndicatorState { Invalid, Disconnected, NoBattery, Battery, Charging, ChargeComplete, Failure };
    // unsaved variables
    public Charger charger;
    public String chargerId;
    /**
     * Which port the screen is focused on. onStart resets it to PORT_0, the focus arrows and the
     * centre button switch it, and updateFocusPort makes _focusPort follow it.
     */
    public PeakMessage.PORT_REFERENCE portRef;
    /**
     * The ChargerPort that every pane, button and handler reads. It keeps its previous value when
     * portRef names a port the charger does not have, and it is null until a port has been found.
     */
    private ChargerPort _focusPort;
    /**
     * _currentIndicatorState is rewritten by each updateUI call. _lastIndicatorState remembers
     * what updateTimeout last applied, so the tint switch runs only on a change.
     */
    private IndicatorState _currentIndicatorState;
    private IndicatorState _lastIndicatorState;
    /**
     * Multiply filter colour applied to the three circles on every update tick, chosen from the
     * indicator state.
     */
    private int _indicatorTintColor;
    /**
     * The current/last pair lets updateTimeout start the rotation animations once when the flag
     * turns on and clear them once when it turns off, instead of restarting them every second.
     */
    private boolean _currentIndicatorRotate;
    private boolean _lastIndicatorRotate;
    private boolean _indicatorToggle;
    private boolean _portChanged;
    /**
     * Flipped every 500 ms by startAnimateTimeout. The green start image switches between alpha
     * 255 and 0, so a ready non-iD port blinks once per second.
     */
    private boolean _startAnimationToggle;
    /**
     * Guard for startUpdateTimer and stopUpdateTimer so that repeated calls to either are no-ops.
     */
    private boolean _animating;
    /**
     * Charging flag of the focused port as seen by the last heartbeat. A change triggers a full
     * updateUI, and otherwise only the charge pane is refreshed.
     */
    private boolean _lastCharging;
    /**
     * One LedAnimation per port so the step counters of the two sides advance on their own. The
     * port 1 copy is built in onStart only when the charger view has a right-hand view state.
     */
    private LedAnimation _ledAnimationPort0;
    private LedAnimation _ledAnimationPort1;
    /**
     * Mode each port is animating, written only through setStatusAnimationMode so that a change
     * resets the new pattern's step.
     */
    private StatusAnimationMode _statusAnimationModePort0;
    private StatusAnimationMode _statusAnimationModePort1;
    /**
     * Base text size in dp for the detail panes. It is derived once from the pager height after
     * the first layout, and the update methods multiply it by a per-content scale.
     */
    private float _heightDpRatio;
    /**
     * Elapsed seconds of the last updateUI call. updateTimeout forces an updateUI when more than
     * kUpdateUITimeInterval has passed since then.
     */
    double _lastUpdateUITime;
    private AlertDialog _alertDialog;
    // view-related unsaved state variables
    private LinearLayout _firmwareFragmentLayout;
    private LinearLayout _fragmentLayout;
    /**
     * Main content of the screen, hidden while either overlay is shown. shouldShowBackButton reads
     * its visibility.
     */
    PercentRelativeLayout _baseContainer;
    private ChargerView _chargerView;
    private LinearLayout _chargerPortActionBarContainer;
    private ImageButton _chargerPortFocusLeftImageButton;
    private ImageButton _chargerPortFocusRightImageButton;
    private ImageView _chargerPortMaxxChargeImageView;
    private ImageButton _pagingArrowUpImageButton;
    private ImageButton _pagingArrowDownImageButton;
    private ScrollView _zoomInfoScrollView;
    private TextView _zoomInfoTextView;
    private PagingScrollView _pagingScrollView;
    private ImageView _circleInnerImageView;
    private ImageView _circleMiddleImageView;
    private ImageView _circleOuterImageView;
    private RelativeLayout _sectionBatteryInfoContainerLayout;
    private TextView _sectionBatteryInfoTitleTextView;
    private RelativeLayout _sectionChargerInfoContainerLayout;
    private RelativeLayout _sectionTesterInfoContainer;
    private TextView _sectionChargerInfoTitleTextView;
    private TextView _sectionTesterInfoTitleTextView;
    private LinearLayout _nameContainer;
    private TextView _nameHeaderTextView;
    private TextView _nameLabelTextView;
    private TextView _nameTextView;
    private TextView _chargerStatusLabelTextView;
    private TextView _chargerStatusTextView;
    private Button _updateFirmwareButton;
    private TextView _chargerStartInstructionTextView;
    private ImageView _chargerStartInstructionImageView;
    private TextView _chargerVoltageTextView;
    private PercentRelativeLayout _chargerCenterLayout;
    private Button _chargerCenterButton;
    private PercentFrameLayout _rightInstructionsContainer;
    private AutofitTextView _rightInstructionsTextView;
    private LinearLayout _rightButtonContainer;
    private Button _rightTopButton;
    private Button _rightMiddleButton;
    private Button _rightBottomButton;
    private Button _rightStopButton;
    private Button _rightQCButton;
    private TextView _chargingInfoDetailTextView;
    private TextView _batteryInfoDetailTextView;
    private ImageView _batteryInfoIDLogoImageView;
    private RelativeLayout _zoomContainer;
    private TextView _zoomTitleTextView;
    private TextView _testerInfoDetailTextView;
    private int _updateCount;
    private LinearLayout _rightChargeIndicatorContainer;
    private ChargeLevelView _rightChargeIndicatorChargeLevelView;
    private TextView _rightChargeIndicatorEstRemainingTitleTextView;
    private TextView _rightChargeIndicatorEstRemainingValueTextView;
    private TextView _rightChargeIndicatorChargeProgressTitleTextView;
    private TextView _rightChargeIndicatorChargeProgressValueTextView;
    private TextView _rightChargeIndicatorMAHInputTitleTextView;
    private TextView _rightChargeIndicatorMAHInputValueTextView;
    /**
     * Shared text scaling for the three detail panes. Counted lines are clamped to 6..12 and
     * mapped linearly from scale 1.2 at 6 lines down to 0.8 at 12 lines; for example 9 lines gives
     * ratio 0.5 and scale 1.0. A line longer than 18 characters counts as extra lines.
     */
    public static final int kMinTextLines = 6;
    public static final int kMaxTextLines = 12;
    public static final int kWrapTextLength = 18;
    public static final float kMinTextScale = 0.8f;
    public static final float kMaxTextScale = 1.2f;

    /**
     * Bit flags for one frame of an LED pattern, one bit per LED image, so a frame is the OR of
     * the LEDs that should be lit and 0 means all off. For example 16|8|4 lights bars one to
     * three.
     */
    private final int kLedChargeNoneFlag = 0;
    private final int kLedChargeCompletedFlag = 1;
    private final int kLedChargeStatus4of4Flag = 2;
    private final int kLedChargeStatus3of4Flag = 4;
    private final int kLedChargeStatus2of4Flag = 8;
    private final int kLedChargeStatus1of4Flag = 16;

    /**
     * Maximum age of the last full updateUI before the one-second tick forces another one.
     */
    private static final double kUpdateUITimeInterval = 5.0;   // seconds
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment. The
     * timer tasks run on Timer threads and post through these handlers so their view work runs on
     * that looper.
     */
    private final Handler _updateTimerHandler = new Handler();
    private Timer _updateTimer = null;
    private updateTimerTask _updateTimerTask = null;
    private final Handler _statusAnimateTimerHandler = new Handler();
    private Timer _statusAnimateTimer = null;
    private statusAnimateTimerTask _statusAnimateTimerTask = null;
    private final Handler _startAnimateTimerHandler = new Handler();
    private Timer _startAnimateTimer = null;
    private startAnimateTimerTask _startAnimateTimerTask = null;

    /**
     * Only fills the title fields inherited from the base fragment class. The charger and its id
     * are set by the creator afterwards.
     */
    public ChargerFragment() {
        _trackingTitle = "charger";
        _title = "CHARGER";
    }

    /**
     * Resolves the charger first and then finds, styles and wires every view. Views missing from
     * the layout are skipped by the null checks. It returns null when inflation gives no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // dump state
        MainViewModel.i.log(Log.VERBOSE, TAG, String.format("ChargerFragment state change: onCreateView (savedInstanceState = %s)", savedInstanceState != null ? "true" : "false"));
        if (_activity == null) { _activity = MainActivity.i; }
        if (_mainViewModel == null) { _mainViewModel = MainViewModel.i; }
        // setup base view
        View view = inflater.inflate(R.layout.fragment_charger, container, false);
        // An id already set on the fragment wins over the saved one. The bundle is read only when
        // the field is null or empty.
        if (savedInstanceState != null) {
            if (chargerId != null && chargerId.length() != 0) {
            } else {
                chargerId = savedInstanceState.getString("chargerId");
            }
        }
        // Lookup by connection id. If no charger matches, `charger` stays null and the later
        // update methods return early.
        if (charger == null && chargerId != null) {
            charger = _mainViewModel.link.existingChargerForConnectionId(chargerId);
        }
        if (view == null) { return null; }
        // configure by charger type
        _baseContainer = view.findViewById(R.id.fragment_charger_base_container);
        if (_baseContainer != null) {
            _baseContainer.setVisibility(View.VISIBLE);
        }
        // configure paging controls
        _pagingArrowUpImageButton = view.findViewById(R.id.fragment_charger_paging_arrow_up_imagebutton);
        if (_pagingArrowUpImageButton != null) {
            // Both arrows lock the fragment, the same monitor the timer callbacks and dialog
            // actions use, so paging never interleaves with an update pass.
            _pagingArrowUpImageButton.setOnClickListener((v) -> {
                synchronized (ChargerFragment.this) {
                    _pagingScrollView.scrollUp();
                }
            });
        }
        _pagingArrowDownImageButton = view.findViewById(R.id.fragment_charger_paging_arrow_down_imagebutton);
        if (_pagingArrowDownImageButton != null) {
            _pagingArrowDownImageButton.setOnClickListener((v) -> {
                synchronized (ChargerFragment.this) {
                    _pagingScrollView.scrollDown();
                }
            });
        }
        _pagingScrollView = view.findViewById(R.id.fragment_charger_pagingscrollview);
        if (_pagingScrollView != null) {
            // The pager height is known only after layout, so this listener does the sizing on the
            // first layout pass. It is never removed; the runOnce flag makes later passes return
            // at once.
            _pagingScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean runOnce = false;
                int getPx(int dp_size) {
                    float scale = MainActivity.i.getResources().getDisplayMetrics().density;
                    int px = (int)((dp_size * scale) + 0.5f);
                    return px;
                }
                // Pixels to dp using densityDpi/160, for example 800 px at 320 dpi gives 800 / 2.0
                // = 400 dp.
                float getDp(int px_size) {
                    return px_size / (MainActivity.i.getResources().getDisplayMetrics().densityDpi / 160f);
                }
                @Override
                public void onGlobalLayout() {
                    if (runOnce) { return; }
                    // calculate container sizing
                    int heightRaw = _pagingScrollView.getHeight();
                    float heightDp = getDp(heightRaw);
                    // resize containers to real size
                    _sectionBatteryInfoContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightRaw));
                    _sectionChargerInfoContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightRaw));
                    _sectionTesterInfoContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightRaw));
                    // configure font sizing based on container size
                    float sizeFactor = 0.76f;               // how much total height we want to use
                    // With a 400 dp pager: 400 × 0.76 / 12 ≈ 25.3 dp per line, the size at which
                    // twelve lines fill 76% of a page.
                    _heightDpRatio = (heightDp * sizeFactor) / (float)kMaxTextLines;
                    // set as if at max line length
                    _chargingInfoDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _heightDpRatio);
                    _batteryInfoDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _heightDpRatio);
                    _testerInfoDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _heightDpRatio);
                    runOnce = true;
                }
            });
        }
        _sectionBatteryInfoContainerLayout = view.findViewById(R.id.fragment_charger_section_battery_info_container);
        _sectionChargerInfoContainerLayout = view.findViewById(R.id.fragment_charger_section_charger_info_container);
        _sectionTesterInfoContainer = view.findViewById(R.id.fragment_charger_section_tester_info_container);
        _sectionBatteryInfoTitleTextView = view.findViewById(R.id.fragment_charger_section_battery_info_title_textview);
        if (_sectionBatteryInfoTitleTextView != null) {
            _sectionBatteryInfoTitleTextView.setTypeface(MainActivity.typeface);
        }
        _sectionChargerInfoTitleTextView = view.findViewById(R.id.fragment_charger_section_charger_info_title_textview);
        if (_sectionChargerInfoTitleTextView != null) {
            _sectionChargerInfoTitleTextView.setTypeface(MainActivity.typeface);
        }
        // The tester page exists only in tester mode. Hiding it with GONE removes a page from the
        // pager, which the paging arrows take into account.
        _sectionTesterInfoContainer = view.findViewById(R.id.fragment_charger_section_tester_info_container);
        if (_sectionTesterInfoContainer != null) {
            if (_mainViewModel.testerMode()) {
                _sectionTesterInfoContainer.setVisibility(View.VISIBLE);
            } else {
                _sectionTesterInfoContainer.setVisibility(View.GONE);
            }
        }
        _sectionTesterInfoTitleTextView = view.findViewById(R.id.fragment_charger_section_tester_info_title_textview);
        if (_sectionTesterInfoTitleTextView != null) {
            _sectionTesterInfoTitleTextView.setTypeface(MainActivity.typeface);
        }
        _nameContainer = view.findViewById(R.id.fragment_charger_name_container);
        if (_nameContainer != null) {
            _nameContainer.setClickable(true);
            // Renaming is allowed only while the charger is ready and no port is charging. The
            // hint shows the current name, and input is capped at 64 characters by the filter.
            _nameContainer.setOnClickListener((v) -> {
                if (charger == null || charger.ready() == false) { return; }
                if (charger == null || charger.anyPortCharging()) { return; }
                MainActivity activity = MainActivity.i;
                if (activity == null) { return; }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.ChargerView_Alert_EditChargerName_Title);
                final EditText input = new EditText(activity);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                input.setHint(charger.name());
                input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(64) });
                builder.setView(input);
                builder.setPositiveButton(R.string.Alert_Button_Save, (dialog, which) -> {
                    Editable editable = input.getText();
                    if (editable != null) {
                        String name = editable.toString();
                        // Empty input leaves the existing name unchanged, while the pane is still
                        // refreshed.
                        if (name.length() > 0 && name.length() <= 64) {
                            charger.setName(name);
                        }
                    }
                    // update UI
                    synchronized (this) {
                        updateUI();
                    }
                });
                builder.setNegativeButton(R.string.Alert_Button_Cancel, (dialog, which) -> {

                });
                builder.show();
            });
        }
        _nameHeaderTextView = view.findViewById(R.id.fragment_charger_name_header_textview);
        if (_nameHeaderTextView != null) {
            _nameHeaderTextView.setTypeface(MainActivity.typeface);
            _nameHeaderTextView.setVisibility(View.GONE);
        }
        _nameLabelTextView = view.findViewById(R.id.fragment_charger_name_label_textview);
        if (_nameLabelTextView != null) {
            _nameLabelTextView.setTypeface(MainActivity.typeface);
        }
        _nameTextView = view.findViewById(R.id.fragment_charger_name_textview);
        if (_nameTextView != null) {
            _nameTextView.setTypeface(MainActivity.typeface);
        }
        _chargerStatusLabelTextView = view.findViewById(R.id.fragment_charger_battery_config_charger_status_label_textview);
        if (_chargerStatusLabelTextView != null) {
            _chargerStatusLabelTextView.setTypeface(MainActivity.typeface);
        }
        _chargerStatusTextView = view.findViewById(R.id.fragment_charger_battery_config_charger_status_textview);
        if (_chargerStatusTextView != null) {
            _chargerStatusTextView.setTypeface(MainActivity.typeface);
        }
        _updateFirmwareButton = view.findViewById(R.id.fragment_charger_firmware_button);
        if (_updateFirmwareButton != null) {
            _updateFirmwareButton.setTypeface(MainActivity.typeface);
            // The button is shown only in tester mode by updateUI. presentFirmwareFragment does
            // nothing unless port 0 is focused or when the firmware overlay is already showing.
            _updateFirmwareButton.setOnClickListener((v) -> {
                presentFirmwareFragment();
            });
        }
        _rightInstructionsContainer = view.findViewById(R.id.fragment_charger_right_instructions_container);
        if (_rightInstructionsContainer != null) {
            _rightInstructionsContainer.setVisibility(View.GONE);
            _rightInstructionsTextView = view.findViewById(R.id.fragment_charger_right_instructions_textview);
            if (_rightInstructionsTextView != null) {
                _rightInstructionsTextView.setTypeface(MainActivity.typeface);
            }
        }
        _rightButtonContainer = view.findViewById(R.id.fragment_charger_right_button_container);
        if (_rightButtonContainer != null) {
            // The three position buttons share one listener. What a click does is read from the
            // button's tag at click time, so updateUI can give the same button a new purpose on
            // each pass.
            _rightTopButton = view.findViewById(R.id.fragment_charger_right_top_button);
            if (_rightTopButton != null) {
                _rightTopButton.setTypeface(MainActivity.typeface);
                _rightTopButton.setOnClickListener(_rightButtonOnClickListener);
            }
            _rightMiddleButton = view.findViewById(R.id.fragment_charger_right_middle_button);
            if (_rightMiddleButton != null) {
                _rightMiddleButton.setTypeface(MainActivity.typeface);
                _rightMiddleButton.setOnClickListener(_rightButtonOnClickListener);
            }
            _rightBottomButton = view.findViewById(R.id.fragment_charger_right_bottom_button);
            if (_rightBottomButton != null) {
                _rightBottomButton.setTypeface(MainActivity.typeface);
                _rightBottomButton.setOnClickListener(_rightButtonOnClickListener);
            }
            _rightStopButton = view.findViewById(R.id.fragment_charger_right_stop_button);
            if (_rightStopButton != null) {
                _rightStopButton.setTypeface(MainActivity.typeface);
                _rightStopButton.setOnClickListener(_rightButtonOnClickListener);
                // Stop and QC keep fixed tags, and updateUI sets Stop again on each ready pass.
                _rightStopButton.setTag(ActionTag.Stop);
            }
            _rightQCButton = view.findViewById(R.id.fragment_charger_right_qc_button);
            if (_rightQCButton != null) {
                _rightQCButton.setTypeface(MainActivity.typeface);
                _rightQCButton.setOnClickListener(_rightButtonOnClickListener);
                _rightQCButton.setTag(ActionTag.QCTest);
                _rightQCButton.setVisibility(_mainViewModel.testerMode() ? View.VISIBLE : View.GONE);
            }
        }
        _rightChargeIndicatorContainer = view.findViewById(R.id.fragment_charger_right_charge_indicator_container);
        if (_rightChargeIndicatorContainer != null) {
            _rightChargeIndicatorContainer.setVisibility(View.GONE);
            _rightChargeIndicatorChargeLevelView = view.findViewById(R.id.fragment_charger_right_charge_indicator_chargelevelview);
            if (_rightChargeIndicatorChargeLevelView != null) {
                // Starts empty. chargerChargingStarted resets it to zero, and updateTimeout fills
                // it from chargingProgressPct.
                _rightChargeIndicatorChargeLevelView.setLevel(0.0f);
            }
            _rightChargeIndicatorEstRemainingTitleTextView = view.findViewById(R.id.fragment_charger_right_charge_indicator_hightlight_estremaining_title_textview);
            if (_rightChargeIndicatorEstRemainingTitleTextView != null) {
                _rightChargeIndicatorEstRemainingTitleTextView.setTypeface(MainActivity.typeface);
            }
            _rightChargeIndicatorEstRemainingValueTextView = view.findViewById(R.id.fragment_charger_right_charge_indicator_hightlight_estremaining_value_textview);
            if (_rightChargeIndicatorEstRemainingValueTextView != null) {
                _rightChargeIndicatorEstRemainingValueTextView.setTypeface(MainActivity.typeface);
            }
            _rightChargeIndicatorChargeProgressTitleTextView = view.findViewById(R.id.fragment_charger_right_charge_indicator_hightlight_chargeprogress_title_textview);
            if (_rightChargeIndicatorChargeProgressTitleTextView != null) {
                _rightChargeIndicatorChargeProgressTitleTextView.setTypeface(MainActivity.typeface);
            }
            _rightChargeIndicatorChargeProgressValueTextView = view.findViewById(R.id.fragment_charger_right_charge_indicator_hightlight_chargeprogress_value_textview);
            if (_rightChargeIndicatorChargeProgressValueTextView != null) {
                _rightChargeIndicatorChargeProgressValueTextView.setTypeface(MainActivity.typeface);
            }
            _rightChargeIndicatorMAHInputTitleTextView = view.findViewById(R.id.fragment_charger_right_charge_indicator_hightlight_mahinput_title_textview);
            if (_rightChargeIndicatorMAHInputTitleTextView != null) {
                _rightChargeIndicatorMAHInputTitleTextView.setTypeface(MainActivity.typeface);
            }
            _rightChargeIndicatorMAHInputValueTextView = view.findViewById(R.id.fragment_charger_right_charge_indicator_hightlight_mahinput_value_textview);
            if (_rightChargeIndicatorMAHInputValueTextView != null) {
                _rightChargeIndicatorMAHInputValueTextView.setTypeface(MainActivity.typeface);
            }
        }
        _zoomContainer = view.findViewById(R.id.fragment_charger_zoom_container);
        if (_zoomContainer != null) {
            // A tap anywhere on the zoom overlay, or on its text, hides it again.
            _zoomContainer.setOnClickListener((v) -> {
                _zoomContainer.setVisibility(View.GONE);
            });
            _zoomTitleTextView = view.findViewById(R.id.fragment_charger_zoom_title_textview);
            if (_zoomTitleTextView != null) {
                _zoomTitleTextView.setTypeface(MainActivity.typeface);
            }
            _zoomInfoScrollView = view.findViewById(R.id.fragment_charger_zoom_info_scrollview);
            _zoomInfoTextView = view.findViewById(R.id.fragment_charger_zoom_info_textview);
            if (_zoomInfoTextView != null) {
                _zoomInfoTextView.setTypeface(MainActivity.typeface);
                _zoomInfoTextView.setOnClickListener((v) -> {
                    _zoomContainer.setVisibility(View.GONE);
                });
            }
        }
        _testerInfoDetailTextView = view.findViewById(R.id.fragment_charger_section_tester_info_content_textview);
        if (_testerInfoDetailTextView != null) {
            _testerInfoDetailTextView.setTypeface(MainActivity.typeface);
            // Each detail pane opens the zoom overlay. zoomButtonTouched shows the pane of the
            // current page, not necessarily the one tapped.
            _testerInfoDetailTextView.setOnClickListener((v) -> {
                zoomButtonTouched();
            });
        }
        _chargingInfoDetailTextView = view.findViewById(R.id.fragment_charger_section_charger_info_content_textview);
        if (_chargingInfoDetailTextView != null) {
            _chargingInfoDetailTextView.setTypeface(MainActivity.typeface);
            _chargingInfoDetailTextView.setOnClickListener((v) -> {
                zoomButtonTouched();
            });
        }
        _batteryInfoIDLogoImageView = view.findViewById(R.id.fragment_charger_section_battery_info_id_logo_imageview);
        _batteryInfoDetailTextView = view.findViewById(R.id.fragment_charger_section_battery_info_content_textview);
        if (_batteryInfoDetailTextView != null) {
            _batteryInfoDetailTextView.setTypeface(MainActivity.typeface);
            _batteryInfoDetailTextView.setOnClickListener((v) -> {
                zoomButtonTouched();
            });
        }
        _chargerCenterLayout = view.findViewById(R.id.fragment_charger_center_layout);
        if (_chargerCenterLayout != null) {
            // The charger drawing depends on the charger's model reference. Without a charger no
            // ChargerView is created and the case is reported to Crashlytics, and the port-view
            // code afterwards tests _chargerView for null.
            if (charger != null) {
                // add a charger view to the base container
                _chargerView = new ChargerView(MainActivity.i, charger.modelReference);
                _chargerCenterLayout.addView(_chargerView);
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("ChargerFragment created with null charger reference"));
            }
            _chargerPortActionBarContainer = view.findViewById(R.id.fragment_charger_port_action_bar_container);
            if (_chargerPortActionBarContainer != null) {
                _chargerPortFocusLeftImageButton = view.findViewById(R.id.fragment_charger_port_action_focus_left_imagebutton);
                if (_chargerPortFocusLeftImageButton != null) {
                    // Moves focus only from port 1 to port 0. On port 0 the click does nothing.
                    _chargerPortFocusLeftImageButton.setOnClickListener((v) -> {
                        if (portRef != null && portRef == PORT_REFERENCE.PORT_1) {
                            portRef = PORT_REFERENCE.PORT_0;
                            _focusPort = charger.port0;
                            if (_focusPort != null) {
                                _focusPort.setFocused(true);
                                updateUI();
                            }
                        }
                    });
                }
                _chargerPortFocusRightImageButton = view.findViewById(R.id.fragment_charger_port_action_focus_right_imagebutton);
                if (_chargerPortFocusRightImageButton != null) {
                    // Moves focus to port 1 only from port 0 and only on a dual-port charger.
                    _chargerPortFocusRightImageButton.setOnClickListener((v) -> {
                        if (portRef != null && portRef == PORT_REFERENCE.PORT_0 && charger.isDualPort()) {
                            portRef = PORT_REFERENCE.PORT_1;
                            _focusPort = charger.port1;
                            if (_focusPort != null) {
                                _focusPort.setFocused(true);
                                updateUI();
                            }
                        }
                    });
                }
                _chargerPortMaxxChargeImageView = view.findViewById(R.id.fragment_charger_port_action_maxx_charge_imageview);
            }
        }
        _chargerStartInstructionImageView = view.findViewById(R.id.fragment_charger_start_instruction_imageview);
        if (_chargerStartInstructionImageView != null) {
            _chargerStartInstructionImageView.setVisibility(View.GONE);
        }
        _chargerStartInstructionTextView = view.findViewById(R.id.fragment_charger_start_instruction_textview);
        if (_chargerStartInstructionTextView != null) {
            _chargerStartInstructionTextView.setTypeface(MainActivity.typeface);
            _chargerStartInstructionTextView.setVisibility(View.GONE);
        }
        _chargerVoltageTextView = view.findViewById(R.id.fragment_charger_voltage_textview);
        if (_chargerVoltageTextView != null) {
            _chargerVoltageTextView.setTypeface(MainActivity.typeface);
            _chargerVoltageTextView.setVisibility(View.GONE);
        }
        _chargerCenterButton = view.findViewById(R.id.fragment_charger_center_button);
        if (_chargerCenterButton != null) {
            // Toggles focus between the two ports of a dual-port charger and swaps the shadow
            // overlays to mark the focused side. On a single-port charger focused on port 0
            // neither branch runs, so portRef stays unchanged.
            _chargerCenterButton.setOnClickListener((v) -> {
                PeakMessage.PORT_REFERENCE portRefState = portRef;
                if (portRef == PORT_REFERENCE.PORT_0 && charger.isDualPort()) {
                    // switch button to port 1 (right side)
                    portRef = PORT_REFERENCE.PORT_1;
                    _focusPort = charger.port1;
                    if (_chargerView != null) {
                        _chargerView.chargerBaseImageView.setImageResource(R.drawable.ui_charger_2973_2973_circle_shadow_right);
                        _chargerView.leftViewState.chargerBalancePortImageView.setImageResource(R.drawable.ui_charger_2973_2973_ezp_live_dual_main_legacy_left_overlay_shadow);
                        _chargerView.rightViewState.chargerBalancePortImageView.setImageResource(R.drawable.ui_charger_2973_2973_ezp_live_dual_main_legacy_right_overlay);
                    }
                } else if (portRef == PORT_REFERENCE.PORT_1) {
                    // switch button to port 0 (left side)
                    portRef = PORT_REFERENCE.PORT_0;
                    _focusPort = charger.port0;
                    if (_chargerView != null) {
                        _chargerView.chargerBaseImageView.setImageResource(R.drawable.ui_charger_2973_2973_circle_shadow_left);
                        _chargerView.leftViewState.chargerBalancePortImageView.setImageResource(R.drawable.ui_charger_2973_2973_ezp_live_dual_main_legacy_left_overlay);
                        _chargerView.rightViewState.chargerBalancePortImageView.setImageResource(R.drawable.ui_charger_2973_2973_ezp_live_dual_main_legacy_right_overlay_shadow);
                    }
                }
                if (_focusPort != null) {
                    _focusPort.setFocused(true);
                }
                // Only a real port switch hides the voltage and start-instruction overlays and
                // refreshes, because those overlays showed data of the port that lost focus.
                if (portRef != portRefState) {
                    _chargerVoltageTextView.setVisibility(View.GONE);
                    _chargerStartInstructionImageView.setVisibility(View.GONE);
                    _chargerStartInstructionTextView.setVisibility(View.GONE);
                    _chargerCenterLayout.setVisibility(View.VISIBLE);
                    // do ui update
                    updateUI();
                }
            });
        }
        _circleInnerImageView = view.findViewById(R.id.fragment_charger_circle_inner_imageview);
        _circleMiddleImageView = view.findViewById(R.id.fragment_charger_circle_middle_imageview);
        if (_circleMiddleImageView != null) {
            // Multiplying by white leaves the image unchanged until updateTimeout applies the
            // indicator tint.
            _circleMiddleImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        _circleOuterImageView = view.findViewById(R.id.fragment_charger_circle_outer_imageview);
        // create a fragment view if not initialized
        if (_fragmentLayout == null && view instanceof RelativeLayout) {
            RelativeLayout layout = (RelativeLayout)view;
            _fragmentLayout = new LinearLayout(MainActivity.i);
            // The generated id is the container id that the fragment transactions replace into and
            // that closeFragment searches.
            _fragmentLayout.setId(View.generateViewId());
            _fragmentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            _fragmentLayout.setVisibility(View.GONE);
            _fragmentLayout.setClickable(true);
            _fragmentLayout.setSoundEffectsEnabled(false);
            _fragmentLayout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(_fragmentLayout);
        }
        // create a firmware fragment view if not initialized
        if (_firmwareFragmentLayout == null && view instanceof RelativeLayout) {
            RelativeLayout layout = (RelativeLayout)view;
            _firmwareFragmentLayout = new LinearLayout(MainActivity.i);
            _firmwareFragmentLayout.setId(View.generateViewId());
            _firmwareFragmentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            _firmwareFragmentLayout.setVisibility(View.GONE);
            _firmwareFragmentLayout.setClickable(true);
            _firmwareFragmentLayout.setSoundEffectsEnabled(false);
            _firmwareFragmentLayout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(_firmwareFragmentLayout);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (_activity == null) { _activity = MainActivity.i; }
        if (_mainViewModel == null) { _mainViewModel = MainViewModel.i; }
        if (savedInstanceState != null) {
            if (chargerId != null && chargerId.length() != 0) {
            } else {
                chargerId = savedInstanceState.getString("chargerId");
            }
        }
        if (charger == null && chargerId != null) {
            charger = _mainViewModel.link.existingChargerForConnectionId(chargerId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (StatusbarView.i != null) {
            StatusbarView.i.showLogo(true);
        }
        // restart charge start animation timer
        if (_startAnimateTimer != null) {
            _startAnimateTimer.cancel();
            _startAnimateTimerTask.cancel();
            _startAnimateTimer = null;
            _startAnimateTimerTask = null;
        }
        _startAnimateTimerTask = new startAnimateTimerTask();
        // A non-daemon Timer thread. The first tick comes 500 ms after resume and then every 500
        // ms.
        _startAnimateTimer = new Timer(false);
        _startAnimateTimer.schedule(_startAnimateTimerTask, 500, 500);
        // make sure port focus is appropriate
        if (portRef != null) {
            updateFocusPort();
        }
        if (charger != null && charger.ready()) {
            // A required firmware update takes priority: the battery config request is skipped and
            // the firmware overlay is shown instead.
            if (charger.firmwareUpdateRequired()) {
                presentFirmwareFragment();
            } else {
                if (_focusPort != null) {
                    _focusPort.requestBatteryConfig();
                }
            }
            startStatusAnimation();
        }
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id is saved, because the Charger object is looked up again from the link.
        super.onSaveInstanceState(outState);
        outState.putString("chargerId", chargerId);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_startAnimateTimer != null) {
            _startAnimateTimer.cancel();
            _startAnimateTimerTask.cancel();
            _startAnimateTimer = null;
            _startAnimateTimerTask = null;
        }
        stopStatusAnimation();
    }

    @Override
    public void onStart() {
        super.onStart();
        portRef = PORT_REFERENCE.PORT_0;
        updateFocusPort();
        // build led animations for port view states
        LedAnimation ledAnimation = new LedAnimation();

        // charging
        ledAnimation.ledAnimationCharging = new LedAnimate();
        // The charging pattern toggles only the completed bit. In Charging mode
        // statusAnimateTimeoutForPort drives just that LED, leaving the bar LEDs as updateStatusUI
        // set them.
        ledAnimation.ledAnimationCharging.pattern = new int[] { kLedChargeCompletedFlag, 0 };
        ledAnimation.ledAnimationCharging.stepInterval = 0.5;
        // plug in battery
        ledAnimation.ledAnimationPlugInBattery = new LedAnimate();
        // Ten frames at 0.1 s: bars fill one by one, all LEDs light, then five dark frames, giving
        // a cycle of about one second.
        ledAnimation.ledAnimationPlugInBattery.pattern = new int[] { kLedChargeStatus1of4Flag, kLedChargeStatus1of4Flag|kLedChargeStatus2of4Flag, kLedChargeStatus1of4Flag|kLedChargeStatus2of4Flag|kLedChargeStatus3of4Flag, kLedChargeStatus1of4Flag|kLedChargeStatus2of4Flag|kLedChargeStatus3of4Flag|kLedChargeStatus4of4Flag, kLedChargeCompletedFlag|kLedChargeStatus4of4Flag|kLedChargeStatus3of4Flag|kLedChargeStatus2of4Flag|kLedChargeStatus1of4Flag, 0, 0, 0, 0, 0 };
        ledAnimation.ledAnimationPlugInBattery.stepInterval = 0.1;
        // user configuration required
        ledAnimation.ledAnimationConfigurationRequired = new LedAnimate();
        ledAnimation.ledAnimationConfigurationRequired.pattern = new int[] { kLedChargeStatus1of4Flag, kLedChargeStatus2of4Flag, kLedChargeStatus3of4Flag, kLedChargeStatus4of4Flag, kLedChargeStatus3of4Flag, kLedChargeStatus2of4Flag };
        ledAnimation.ledAnimationConfigurationRequired.stepInterval = 0.2;
        // high temperature error
        ledAnimation.ledAnimationHighTempError = new LedAnimate();
        ledAnimation.ledAnimationHighTempError.pattern = new int[] { kLedChargeStatus2of4Flag|kLedChargeStatus3of4Flag|kLedChargeStatus4of4Flag, 0, kLedChargeStatus2of4Flag|kLedChargeStatus3of4Flag|kLedChargeStatus4of4Flag, 0, kLedChargeStatus2of4Flag|kLedChargeStatus3of4Flag|kLedChargeStatus4of4Flag, 0, 0 };
        ledAnimation.ledAnimationHighTempError.stepInterval = 0.2;
        // power supply voltage error
        ledAnimation.ledAnimationPowerSupplyVoltageError = new LedAnimate();
        ledAnimation.ledAnimationPowerSupplyVoltageError.pattern = new int[] { kLedChargeStatus1of4Flag|kLedChargeStatus4of4Flag, 0, kLedChargeStatus1of4Flag|kLedChargeStatus4of4Flag, 0, 0 };
        ledAnimation.ledAnimationPowerSupplyVoltageError.stepInterval = 0.2;
        // battery voltage error
        ledAnimation.ledAnimationBatteryVoltageError = new LedAnimate();
        ledAnimation.ledAnimationBatteryVoltageError.pattern = new int[] { kLedChargeStatus3of4Flag, 0 };
        ledAnimation.ledAnimationBatteryVoltageError.stepInterval = 0.2;
        // battery chemistry error
        ledAnimation.ledAnimationBatteryChemistryError = new LedAnimate();
        ledAnimation.ledAnimationBatteryChemistryError.pattern = new int[] { kLedChargeStatus4of4Flag, 0 };
        ledAnimation.ledAnimationBatteryChemistryError.stepInterval = 0.2;
        // charge time out error
        ledAnimation.ledAnimationChargeTimeoutError = new LedAnimate();
        ledAnimation.ledAnimationChargeTimeoutError.pattern = new int[] { kLedChargeStatus2of4Flag, 0 };
        ledAnimation.ledAnimationChargeTimeoutError.stepInterval = 0.2;
        // tag reader error
        ledAnimation.ledAnimationTagError = new LedAnimate();
        ledAnimation.ledAnimationTagError.pattern = new int[] { kLedChargeStatus1of4Flag, 0 };
        ledAnimation.ledAnimationTagError.stepInterval = 0.2;
        // tag reader no V error
        ledAnimation.ledAnimationTagNoVError = new LedAnimate();
        ledAnimation.ledAnimationTagNoVError.pattern = new int[] { kLedChargeStatus3of4Flag, 0 };
        ledAnimation.ledAnimationTagNoVError.stepInterval = 0.2;
        // other error
        ledAnimation.ledAnimationOtherError = new LedAnimate();
        ledAnimation.ledAnimationOtherError.pattern = new int[] { kLedChargeStatus1of4Flag|kLedChargeStatus4of4Flag, 0, kLedChargeStatus1of4Flag|kLedChargeStatus4of4Flag, 0, kLedChargeStatus1of4Flag|kLedChargeStatus4of4Flag, 0, 0 };
        ledAnimation.ledAnimationOtherError.stepInterval = 0.2;
        // firmware update
        ledAnimation.ledAnimationFirmware = new LedAnimate();
        ledAnimation.ledAnimationFirmware.pattern = new int[] { kLedChargeStatus1of4Flag|kLedChargeStatus2of4Flag|kLedChargeStatus4of4Flag, kLedChargeStatus1of4Flag|kLedChargeStatus2of4Flag };
        ledAnimation.ledAnimationFirmware.stepInterval = 0.2;
        // bootloader mode
        ledAnimation.ledAnimationBootloader = new LedAnimate();
        ledAnimation.ledAnimationBootloader.pattern = new int[] { kLedChargeStatus1of4Flag|kLedChargeStatus2of4Flag|kLedChargeStatus3of4Flag, 0 };
        ledAnimation.ledAnimationBootloader.stepInterval = 0.2;
        // no calibration mode
        ledAnimation.ledAnimationNoCalibration = new LedAnimate();
        ledAnimation.ledAnimationNoCalibration.pattern = new int[] { kLedChargeCompletedFlag|kLedChargeStatus4of4Flag|kLedChargeStatus3of4Flag|kLedChargeStatus2of4Flag|kLedChargeStatus1of4Flag, 0 };
        ledAnimation.ledAnimationNoCalibration.stepInterval = 0.2;
        // generic error
        ledAnimation.ledAnimationError = new LedAnimate();
        ledAnimation.ledAnimationError.pattern = new int[] { kLedChargeStatus4of4Flag, 0 };
        ledAnimation.ledAnimationError.stepInterval = 0.25;

        // Each port gets its own copy so that step and lastUpdated advance separately while the
        // frame arrays are shared.
        _ledAnimationPort0 = new LedAnimation(ledAnimation);
        if (_chargerView != null && _chargerView.rightViewState != null) {
            _ledAnimationPort1 = new LedAnimation(ledAnimation);
        }
        // Every name registered here is dispatched in handleNotification, and onStop removes the
        // fragment from the notification center in one call.
        if (_mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.addObserver(this, "NotifyFirmwareVersionUpdated");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyBluetoothStateChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerAvailabilityChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerReadyChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerModelReferenceUpdated");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerModeChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerLockCodeChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerNameChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerPortStateChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerChargeStateChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerUIStateChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerBatteryConfigChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerBatteryConnected");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerBatteryDisconnected");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerChargingChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerChargingStarted");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerChargingStopped");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerUIStatusChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerPortUIStatusChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerPriorityModeChanged");
        }
        // The mode fields are cleared to None before the heartbeat handlers are registered. Port
        // 1's mode is touched only when the charger has a second port.
        startUpdateTimer();
        setStatusAnimationMode(StatusAnimationMode.None, PORT_REFERENCE.PORT_0);
        if (charger != null) {
            charger.addHandler(this, PeakMessage.MessageId.HEARTBEAT_CHARGER_BOOTLOADER);
            charger.addHandler(this, PeakMessage.MessageId.HEARTBEAT_CHARGER_MAIN);
            if (charger.port1 != null) {
                setStatusAnimationMode(StatusAnimationMode.None, PORT_REFERENCE.PORT_1);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.removeObserver(this);
        }
        if (charger != null) {
            charger.removeHandler(this);
        }
        // stop status animation timer
        if (_statusAnimateTimer != null) {
            _statusAnimateTimer.cancel();
            _statusAnimateTimerTask.cancel();
            _statusAnimateTimer = null;
            _statusAnimateTimerTask = null;
        }
        stopUpdateTimer();
        closeFragment();
        closeFirmwareFragment();
    }

    private void updateChargeInfoUI() {
        // Builds the charging pane and the live voltage text. The charge state text goes first,
        // then current and voltages. Tester mode prints three decimals and normal mode one. Each
        // cell line appears only for cells above 0 V.
        if (charger == null || _focusPort == null) { return; }
        String info = String.format(Locale.getDefault(), "%s\n", _focusPort.chargeStateString);
        // charging current
        if (_focusPort.batteryAmps > 0.0 && _focusPort.chargeState() != PeakMessage.CHARGE_STATE.CHRGING_BATT_EXTREME_LOW) {
            info += String.format(Locale.getDefault(), "%s: %1.1fA\n", StringUtil.loc(R.string.ChargerView_ChargingCurrent_Title), _focusPort.batteryAmps);
        }
        if (_focusPort.batteryVoltage > 0.0) {
            String voltageLivePaneInfo;
            if (_mainViewModel.testerMode()) {
                // For a detected LiPo the voltage view shows only a cell-voltage heading followed
                // by the cell lines. Otherwise it shows the pack voltage.
                if (_focusPort.isLiPoDetected()) {
                    voltageLivePaneInfo = String.format(Locale.getDefault(), "%s\n", StringUtil.loc(R.string.ChargerView_CellVoltage_Title));
                } else {
                    voltageLivePaneInfo = String.format(Locale.getDefault(), "%s:\n%1.3fv\n", StringUtil.loc(R.string.ChargerView_Voltage_Title_Uppercase), _focusPort.batteryVoltage);
                }
                info += String.format(Locale.getDefault(), "%s: %1.3fv\n", StringUtil.loc(R.string.ChargerView_Voltage_Title), _focusPort.batteryVoltage);
                if (_focusPort.batteryVoltageCell1 > 0.0) {
                    info += String.format(Locale.getDefault(), "%s: %1.3fv\n", StringUtil.loc(R.string.ChargerView_Cell1Voltage), _focusPort.batteryVoltageCell1);
                    voltageLivePaneInfo += String.format(Locale.getDefault(), "%s: %1.3fv\n", StringUtil.loc(R.string.ChargerView_Cell1), _focusPort.batteryVoltageCell1);
                }
                if (_focusPort.batteryVoltageCell2 > 0.0) {
                    info += String.format(Locale.getDefault(), "%s: %1.3fv\n", StringUtil.loc(R.string.ChargerView_Cell2Voltage), _focusPort.batteryVoltageCell2);
                    voltageLivePaneInfo += String.format(Locale.getDefault(), "%s: %1.3fv\n",StringUtil.loc(R.string.ChargerView_Cell2), _focusPort.batteryVoltageCell2);
                }
                if (_focusPort.batteryVoltageCell3 > 0.0) {
                    info += String.format(Locale.getDefault(), "%s: %1.3fv\n", StringUtil.loc(R.string.ChargerView_Cell3Voltage), _focusPort.batteryVoltageCell3);
                    voltageLivePaneInfo += String.format(Locale.getDefault(), "%s: %1.3fv\n", StringUtil.loc(R.string.ChargerView_Cell3), _focusPort.batteryVoltageCell3);
                }
                if (_focusPort.batteryVoltageCell4 > 0.0) {
                    info += String.format(Locale.getDefault(), "%s: %1.3fv\n", StringUtil.loc(R.string.ChargerView_Cell4Voltage), _focusPort.batteryVoltageCell4);
                    voltageLivePaneInfo += String.format(Locale.getDefault(), "%s: %1.3fv\n", StringUtil.loc(R.string.ChargerView_Cell4), _focusPort.batteryVoltageCell4);
                }
            } else {
                if (_focusPort.isLiPoDetected()) {
                    voltageLivePaneInfo = String.format(Locale.getDefault(), "%s\n", StringUtil.loc(R.string.ChargerView_CellVoltage_Title));
                } else {
                    voltageLivePaneInfo = String.format(Locale.getDefault(), "%s:\n%1.1fv\n", StringUtil.loc(R.string.ChargerView_Voltage_Title_Uppercase), _focusPort.batteryVoltage);
                }
                info += String.format(Locale.getDefault(), "%s: %1.1fv\n", StringUtil.loc(R.string.ChargerView_Voltage_Title), _focusPort.batteryVoltage);
                if (_focusPort.batteryVoltageCell1 > 0.0) {
                    info += String.format(Locale.getDefault(), "%s: %1.1fv\n", StringUtil.loc(R.string.ChargerView_Cell1Voltage), _focusPort.batteryVoltageCell1);
                    voltageLivePaneInfo += String.format(Locale.getDefault(), "%s: %1.1fv\n", StringUtil.loc(R.string.ChargerView_Cell1), _focusPort.batteryVoltageCell1);
                }
                if (_focusPort.batteryVoltageCell2 > 0.0) {
                    info += String.format(Locale.getDefault(), "%s: %1.1fv\n", StringUtil.loc(R.string.ChargerView_Cell2Voltage), _focusPort.batteryVoltageCell2);
                    voltageLivePaneInfo += String.format(Locale.getDefault(), "%s: %1.1fv\n", StringUtil.loc(R.string.ChargerView_Cell2), _focusPort.batteryVoltageCell2);
                }
                if (_focusPort.batteryVoltageCell3 > 0.0) {
                    info += String.format(Locale.getDefault(), "%s: %1.1fv\n", StringUtil.loc(R.string.ChargerView_Cell3Voltage), _focusPort.batteryVoltageCell3);
                    voltageLivePaneInfo += String.format(Locale.getDefault(), "%s: %1.1fv\n", StringUtil.loc(R.string.ChargerView_Cell3), _focusPort.batteryVoltageCell3);
                }
                if (_focusPort.batteryVoltageCell4 > 0.0) {
                    info += String.format(Locale.getDefault(), "%s: %1.1fv\n", StringUtil.loc(R.string.ChargerView_Cell4Voltage), _focusPort.batteryVoltageCell4);
                    voltageLivePaneInfo += String.format(Locale.getDefault(), "%s: %1.1fv\n", StringUtil.loc(R.string.ChargerView_Cell4), _focusPort.batteryVoltageCell4);
                }
            }
            // The voltage view is updated only when a pack voltage is reported, so with no voltage
            // it keeps its previous text.
            _chargerVoltageTextView.setText(voltageLivePaneInfo);
        }
        if (info.length() > 0) {
            // Counting example: three lines of 10, 22 and 40 characters give 3 + 22/18 + 40/18 = 3
            // + 1 + 2 = 6 lines. Trailing empty strings after the last newline are dropped by
            // split.
            String[] segments = info.split("\\r?\\n");
            int totalLines = segments.length;
            for (String segment : segments) {
                if (segment.length() > kWrapTextLength) {
                    totalLines += (segment.length() / kWrapTextLength);
                }
            }
            // With 8 counted lines: ratio = 1 − 2/6 ≈ 0.667, scale = 0.8 + 0.667 × 0.4 ≈ 1.067, so
            // the text is set to _heightDpRatio × 1.067 dp.
            int clampedTotalLines = Math.min(kMaxTextLines, Math.max(kMinTextLines, totalLines));
            float ratio = 1.0f - ((float) (clampedTotalLines - kMinTextLines) / (float)kMinTextLines);
            float scale = kMinTextScale + (ratio * (kMaxTextScale - kMinTextScale));
            _chargingInfoDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _heightDpRatio * scale);
            _chargingInfoDetailTextView.setText(info);
            // Keeps an open zoom overlay in step with whichever page is current.
            updateZoomViewUI();
        }
    }

    private void updateBatteryInfoUI() {
        // Builds the battery page from the focused port's battery config and returns before
        // touching any view when that config is null. With no battery connected the page shows a
        // single "no battery" line.
        if (charger == null || _focusPort == null || _focusPort.batteryConfig == null) { return; }
        String info;
        if (_focusPort.batteryConnected()) {
            // An INVALID chemistry falls back to what the port detected. Chemistries not listed
            // leave `type` null, which the format prints as null.
            String type = StringUtil.loc(R.string.ChargerView_LiPo);
            String liPoStr = StringUtil.loc(R.string.ChargerView_LiPo);
            String niMHStr = StringUtil.loc(R.string.ChargerView_NiMH);
            switch (_focusPort.batteryConfig.get_chemistry()) {
                case ID_LIPO:
                case LEGACY_LIPO: {
                    type = liPoStr;
                }
                break;
                case ID_NIMH:
                case LEGACY_NIMH: {
                    type = niMHStr;
                }
                break;
                case INVALID: {
                    if (_focusPort.isLiPoDetected()) {
                        type = liPoStr;
                    } else {
                        type = niMHStr;
                    }
                }
                break;
                case LOW_V_NIMH: {
                    type = StringUtil.loc(R.string.ChargerView_NoVoltageNiMH);
                }
                break;
                default: {
                    type = null;
                }
                break;
            }
            // The model number arrives as shorts holding one byte each. Copying stops at the first
            // zero and keeps the low 8 bits, so three non-zero entries followed by a zero give a
            // three-byte UTF-8 string.
            byte[] modelNumBytes = new byte[_focusPort.batteryConfig.get_model_num().length];
            short[] modelNumShorts = _focusPort.batteryConfig.get_model_num();
            int counter = 0;
            for (short s: modelNumShorts) {
                if (s == 0) { break; }
                modelNumBytes[counter] = (byte)(s & 0xFF);
                counter += 1;
            }
            String model_num_string = new String(modelNumBytes, 0, counter, StandardCharsets.UTF_8);
            info = "";
            if (_focusPort.isId()) {
                info += String.format(Locale.getDefault(), "%s: %s\n", StringUtil.loc(R.string.ChargerView_InfoString_GarmevelPartNo), model_num_string);
                // Counts, brand, error code and UID are shown only for an iD battery in tester
                // mode.
                if (_mainViewModel.testerMode()) {
                    info += String.format(Locale.getDefault(), StringUtil.loc(R.string.ChargerView_InfoString_ChargeCount), _focusPort.batteryConfig.get_charge_count());
                    info += String.format(Locale.getDefault(), StringUtil.loc(R.string.ChargerView_InfoString_DischargeCount), _focusPort.batteryConfig.get_discharge_count());
                    info += String.format(Locale.getDefault(), StringUtil.loc(R.string.ChargerView_InfoString_Brand), _focusPort.batteryConfig.get_brand());
                    info += String.format(Locale.getDefault(), StringUtil.loc(R.string.ChargerView_InfoString_ErrorCode), _focusPort.batteryConfig.get_charger_error_code());
                    short[] uid = _focusPort.batteryConfig.get_battery_uid();
                    // The first eight UID entries are masked to a byte and printed as two hex
                    // digits each, 16 characters in all.
                    info += String.format("UID: %s\n", String.format("%02X%02X%02X%02X%02X%02X%02X%02X", (uid[0] & 0xff), (uid[1] & 0xff), (uid[2] & 0xff), (uid[3] & 0xff), (uid[4] & 0xff), (uid[5] & 0xff), (uid[6] & 0xff), (uid[7] & 0xff)));
                }
            }
            // The iD line reads Yes when id_batt is greater than zero, otherwise No.
            info += String.format(Locale.getDefault(), "iD: %s\n", StringUtil.loc((_focusPort.batteryConfig.get_id_batt() > 0) ? R.string.ChargerView_InfoString_Yes : R.string.ChargerView_InfoString_No));
            info += String.format(Locale.getDefault(), StringUtil.loc(R.string.ChargerView_InfoString_Chemistry), type);
            // chargeRateMax
            double capacity = _focusPort.isId() ? (_focusPort.batteryConfig.get_mah_rating() / 10.0) : _focusPort.enteredCapacity;
            // An iD battery's capacity comes from its rating in units of 100 mAh divided by 10 (50
            // becomes 5.0 Ah). Other batteries use the capacity the user entered.
            short cellCount = _focusPort.batteryConfig.get_cell_count();
            // The port's computed maximum is capped by the battery's own charge current in tenths
            // of an amp when one is given. For example 45 becomes 4.5 A and the smaller value is
            // shown. Nothing is printed when the result is zero.
            double chargeRateMax = _focusPort.chargeRateMax(capacity, cellCount);
            if (_focusPort.batteryConfig.get_charge_current() > 0) {
                chargeRateMax = Math.min((_focusPort.batteryConfig.get_charge_current() / 10.0), chargeRateMax);
            }
            if (chargeRateMax > 0.0) {
                info += String.format(Locale.getDefault(), StringUtil.loc(R.string.ChargerView_InfoString_ChargeCurrent), chargeRateMax);
            }
            // Balance, fast or storage is shown only when the port detected a LiPo.
            if (_focusPort.isLiPoDetected()) {
                String liPoOptionString = null;
                PeakMessage.LIPO_OPTION option = _focusPort.batteryConfig.get_lipo_option();
                switch (option) {
                    case BALANCE: liPoOptionString = StringUtil.loc(R.string.ChargerView_LiPoOption_Balance); break;
                    case FAST: liPoOptionString = StringUtil.loc(R.string.ChargerView_LiPoOption_Fast); break;
                    case STORAGE: liPoOptionString = StringUtil.loc(R.string.ChargerView_LiPoOption_Storage); break;
                    case INVALID: liPoOptionString = StringUtil.loc(R.string.ChargerView_LiPoOption_Invalid); break;
                }
                info += String.format(Locale.getDefault(), StringUtil.loc(R.string.ChargerView_InfoString_LiPoOption), liPoOptionString);
            }
            if (_focusPort.isId()) {
                info += String.format(Locale.getDefault(), StringUtil.loc(R.string.ChargerView_InfoString_Capacity), _focusPort.batteryConfig.get_mah_rating());
            }
            // The cell count line appears only for a count above zero, and the C rating only for
            // an iD LiPo with a positive rating.
            if (_focusPort.batteryConfig.get_cell_count() > 0) {
                info += String.format(Locale.getDefault(), StringUtil.loc(R.string.ChargerView_InfoString_CellCount), _focusPort.batteryConfig.get_cell_count());
            }
            if (_focusPort.isLiPoDetected() && _focusPort.isId()) {
                if (_focusPort.batteryConfig.get_crating() > 0) {
                    info += String.format(Locale.getDefault(), StringUtil.loc(R.string.ChargerView_InfoString_CRating), _focusPort.batteryConfig.get_crating());
                }
            }
        } else {
            info = StringUtil.loc(R.string.ChargerView_InfoString_NoBatteryConnected);
        }
        if (info.length() > 0) {
            // calculate best scale for line limit
            String[] segments = info.split("\\r?\\n");
            int totalLines = segments.length;
            for (String segment : segments) {
                if (segment.length() > kWrapTextLength) {
                    totalLines += (segment.length() / kWrapTextLength);
                }
            }
            int clampedTotalLines = Math.min(kMaxTextLines, Math.max(kMinTextLines, totalLines));
            float ratio = 1.0f - ((float) (clampedTotalLines - kMinTextLines) / (float)kMinTextLines);
            float scale = kMinTextScale + (ratio * (kMaxTextScale - kMinTextScale));
            _batteryInfoDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _heightDpRatio * scale);
            _batteryInfoDetailTextView.setText(info, TextView.BufferType.SPANNABLE);
            updateZoomViewUI();
        }
        // The logo is shown only for a connected iD battery. INVISIBLE keeps its space in the
        // layout.
        boolean hasGarmevelId = _focusPort.batteryConnected() && _focusPort.isId();
        _batteryInfoIDLogoImageView.setVisibility(hasGarmevelId ? View.VISIBLE: View.INVISIBLE);
    }

    /**
     * Chooses one port's LED animation mode and, for idle or charging, draws its bar LEDs
     * directly. While the charger is not ready the mode stays None. At the end it shows the green
     * start image for non-iD batteries or the blue one for iD batteries when the port is
     * completed, ready to charge or charging.
     */
    public void updateStatusUI(PeakMessage.PORT_REFERENCE _portRef) {
        ChargerPort port = (_portRef == PORT_REFERENCE.PORT_1) ? charger.port1 : charger.port0;
        if (port == null) { return; }
        ChargerView.PortViewState portViewState = (_chargerView != null) ? ((_portRef == PORT_REFERENCE.PORT_1) ? _chargerView.rightViewState : _chargerView.leftViewState) : null;
        if (portViewState == null) { return; }
        StatusAnimationMode statusAnimationMode = StatusAnimationMode.None;
        // check if charger is ready before we continue
        if (charger.ready()) {
            // check if there is a port level UI status error to determine what to show on status cog
            if (port.uiStatus != ChargerPort.ChargerPortUIStatus.Invalid) {
                // check if port ui status is something critical to show for the status cog animation
                switch (port.uiStatus) {
                    case PlugInBattery: statusAnimationMode = StatusAnimationMode.PlugInBattery; break;
                    case UserConfigurationRequired: statusAnimationMode = StatusAnimationMode.ConfigureRequired; break;
                    case Charging1of4: case Charging2of4: case Charging3of4: case Charging4of4: statusAnimationMode = StatusAnimationMode.Charging; break;
                    case ChargingError: statusAnimationMode = StatusAnimationMode.Error; break;
                    case HighTempError: statusAnimationMode = StatusAnimationMode.HighTemperature; break;
                    case PowerSupplyVoltageError: statusAnimationMode = StatusAnimationMode.PowerSupplyVoltageError; break;
                    case BatteryChemistryError: statusAnimationMode = StatusAnimationMode.BatteryChemistryError; break;
                    case BatteryVoltageError: statusAnimationMode = StatusAnimationMode.BatteryVoltageError; break;
                    case ChargeTimeoutError: statusAnimationMode = StatusAnimationMode.ChargeTimeoutError; break;
                    case TagError: statusAnimationMode = StatusAnimationMode.TagError; break;
                    case TagErrorNoV: statusAnimationMode = StatusAnimationMode.TagErrorNoV; break;
                    case NoCalibration: statusAnimationMode = StatusAnimationMode.NoCalibration; break;
                    case OtherError: statusAnimationMode = StatusAnimationMode.OtherError; break;
                    default: break;
                }
            } else {
                // With no port UI status, a battery error charge state still plays the chemistry
                // error animation.
                if (port.chargeState() == PeakMessage.CHARGE_STATE.ERROR_BATT) {
                    statusAnimationMode = StatusAnimationMode.BatteryChemistryError;
                } else {
                    // stop animating if needed
                    statusAnimationMode = StatusAnimationMode.None;
                }
            }
        }
        // update led states if needed
        if (statusAnimationMode == StatusAnimationMode.None || statusAnimationMode == StatusAnimationMode.Charging) {
            // The bars are cumulative: Charging3of4 lights bars one, two and three, and
            // Charging4of4 lights all four. The completed LED is lit only for ChargingCompleted.
            boolean showCompleted = (port.uiStatus == ChargerPort.ChargerPortUIStatus.ChargingCompleted);
            boolean show4of4 = (port.uiStatus == ChargerPort.ChargerPortUIStatus.Charging4of4);
            boolean show3of4 = show4of4 || (port.uiStatus == ChargerPort.ChargerPortUIStatus.Charging3of4);
            boolean show2of4 = show3of4 || (port.uiStatus == ChargerPort.ChargerPortUIStatus.Charging2of4);
            boolean show1of4 = show2of4 || (port.uiStatus == ChargerPort.ChargerPortUIStatus.Charging1of4);
            portViewState.chargerLedStatusChargeCompletedImageView.setVisibility(showCompleted ? View.VISIBLE: View.INVISIBLE);
            portViewState.chargerLedStatus4of4ImageView.setVisibility(show4of4 ? View.VISIBLE: View.INVISIBLE);
            portViewState.chargerLedStatus3of4ImageView.setVisibility(show3of4 ? View.VISIBLE: View.INVISIBLE);
            portViewState.chargerLedStatus2of4ImageView.setVisibility(show2of4 ? View.VISIBLE: View.INVISIBLE);
            portViewState.chargerLedStatus1of4ImageView.setVisibility(show1of4 ? View.VISIBLE: View.INVISIBLE);
        }
        // The static bars are drawn before the mode is stored. In None mode the animation then
        // leaves them alone, and in Charging mode it only blinks the completed LED.
        setStatusAnimationMode(statusAnimationMode, _portRef);
        if (port.uiStatus == ChargerPort.ChargerPortUIStatus.ChargingCompleted || port.uiStatus == ChargerPort.ChargerPortUIStatus.ReadyToCharge || port.portState == PeakMessage.PORT_STATE.CHARGING) {
            portViewState.chargerStartGreenImageView.setVisibility(port.isId() ? View.INVISIBLE : View.VISIBLE);
            portViewState.chargerStartBlueImageView.setVisibility(port.isId() ? View.VISIBLE : View.INVISIBLE);
        } else {
            portViewState.chargerStartGreenImageView.setVisibility(View.INVISIBLE);
            portViewState.chargerStartBlueImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates the status line for the focused port and then the LEDs of both ports. A null or
     * empty status keeps the previous text and the stored status string.
     */
    private void updateStatusUI() {
        if (charger == null || _focusPort == null) { return; }
        String status = charger.statusForPort(_focusPort.portReference);
        if (status != null && status.length() > 0) {
            _chargerStatusTextView.setText(status);
            charger.statusString = status;
        }
        // update led states for both ports
        updateStatusUI(PeakMessage.PORT_REFERENCE.PORT_0);
        if (charger.port1 != null) {
            updateStatusUI(PeakMessage.PORT_REFERENCE.PORT_1);
        }
    }

    /**
     * Draws one port's chemistry and option LEDs, balance-port overlays and plug image from its
     * battery config and state.
     */
    private void updateUIForPortReference(PeakMessage.PORT_REFERENCE _portRef) {
        ChargerPort port = (_portRef == PORT_REFERENCE.PORT_1) ? charger.port1 : charger.port0;
        if (port == null) { return; }
        ChargerView.PortViewState portViewState = (_chargerView != null) ? ((_portRef == PORT_REFERENCE.PORT_1) ? _chargerView.rightViewState : _chargerView.leftViewState) : null;
        if (portViewState == null) { return; }
        // A port in the error state hides both chemistry LEDs, and with them the option LEDs.
        boolean hasError = port.portState == PeakMessage.PORT_STATE.ERROR;
        // hideBalancePort is true when no battery is connected or the battery is iD. In both cases the
        // balance-port graphics stay hidden, and only a non-iD LiPo shows its 2S/3S/4S overlay.
        boolean hideBalancePort = !port.batteryConnected() || port.isId();
        boolean show2s = !hideBalancePort && port.isLiPoDetected() && port.batteryConfig != null && port.batteryConfig.get_cell_count() == 2;
        boolean show3s = !hideBalancePort && port.isLiPoDetected() && port.batteryConfig != null && port.batteryConfig.get_cell_count() == 3;
        boolean show4s = !hideBalancePort && port.isLiPoDetected() && port.batteryConfig != null && port.batteryConfig.get_cell_count() == 4;

        if (port.batteryConfig != null) {
            // chemistry/option indicator LEDs
            portViewState.chargerLedChemistryLiPoImageView.setVisibility(((port.batteryConfig.get_chemistry() == PeakMessage.CHEMISTRY.LEGACY_LIPO ||
                    port.batteryConfig.get_chemistry() == PeakMessage.CHEMISTRY.ID_LIPO) && !hasError) ? View.VISIBLE : View.GONE);
            portViewState.chargerLedChemistryNiMHImageView.setVisibility(((port.batteryConfig.get_chemistry() == PeakMessage.CHEMISTRY.LEGACY_NIMH
                    || port.batteryConfig.get_chemistry() == PeakMessage.CHEMISTRY.ID_NIMH) && !hasError) ? View.VISIBLE : View.GONE);
            // The option LEDs test the LiPo LED's visibility that was set just above, so the
            // chemistry LEDs must be updated first.
            portViewState.chargerLedOptionBalanceImageView.setVisibility(port.batteryConfig.get_lipo_option() == PeakMessage.LIPO_OPTION.BALANCE && portViewState.chargerLedChemistryLiPoImageView.getVisibility() == View.VISIBLE && !hasError ? View.VISIBLE : View.GONE);
            portViewState.chargerLedOptionFastImageView.setVisibility(port.batteryConfig.get_lipo_option() == PeakMessage.LIPO_OPTION.FAST && portViewState.chargerLedChemistryLiPoImageView.getVisibility() == View.VISIBLE && !hasError ? View.VISIBLE : View.GONE);
            portViewState.chargerLedOptionStoreImageView.setVisibility(port.batteryConfig.get_lipo_option() == PeakMessage.LIPO_OPTION.STORAGE && portViewState.chargerLedChemistryLiPoImageView.getVisibility() == View.VISIBLE && !hasError ? View.VISIBLE : View.GONE);
        }
        portViewState.chargerBalancePortImageView.setVisibility(hideBalancePort ? View.INVISIBLE : View.VISIBLE);
        portViewState.chargerBalancePort2SImageView.setVisibility(show2s ? View.VISIBLE : View.INVISIBLE);
        portViewState.chargerBalancePort3SImageView.setVisibility(show3s ? View.VISIBLE : View.INVISIBLE);
        portViewState.chargerBalancePort4SImageView.setVisibility(show4s ? View.VISIBLE : View.INVISIBLE);

        // show plug configured for detected battery and turn off when removed
        portViewState.chargerPlugImageView.setVisibility(port.batteryConnected() ? View.VISIBLE : View.INVISIBLE);
        // iD NiMH, iD LiPo by cell count (2, 3, and 4 for any other count) or the legacy plug. An
        // iD LiPo without a config keeps whatever image was set before.
        if (port.batteryConnected()) {
            if (port.isId()) {
                if (!port.isLiPoDetected()) {
                    // niMh
                    portViewState.chargerPlugImageView.setImageResource(portViewState.chargerPlugIDNiMHImageResource);
                } else {
                    if (port.batteryConfig != null) {
                        // liPo
                        if (port.batteryConfig.get_cell_count() == 2) {
                            portViewState.chargerPlugImageView.setImageResource(portViewState.chargerPlugID2sImageResource);
                        } else if (port.batteryConfig.get_cell_count() == 3) {
                            portViewState.chargerPlugImageView.setImageResource(portViewState.chargerPlugID3sImageResource);
                        } else {
                            portViewState.chargerPlugImageView.setImageResource(portViewState.chargerPlugID4sImageResource);
                        }
                    }
                }
            } else {
                portViewState.chargerPlugImageView.setImageResource(portViewState.chargerPlugLegacyImageResource);
            }
        }
    }

    /** update the ui for the current charger and focus port state */
    private void updateUI() {
        if (charger == null || _focusPort == null) { return; }
        // Resetting the timestamp postpones the forced refresh in updateTimeout by another five
        // seconds.
        _lastUpdateUITime = TimeUtil.elapsedTimeSeconds();
        // make sure the title name is correct
        String name;
        // Tester mode shows the core charger name with its hash, and otherwise the charger's own
        // name.
        if (_mainViewModel.testerMode() && charger.coreCharger != null) {
            name = String.format("%s (%s)", charger.coreCharger.get_name(), charger.coreCharger.hashString());
        } else {
            name = charger.name();
        }
        _nameTextView.setText(name);
        boolean showExtraHeaderStatus = false;
        // The extra header shows only while the name equals this fixed default, and it is turned
        // off again below while the port charges.
        if (name.compareTo("EZ-Peak Live") == 0) {
            showExtraHeaderStatus = true;
        }
        // update UI
        if (charger.ready() == true) {
            // paging scrollview should be visible when ready
            _pagingScrollView.setVisibility(View.VISIBLE);
            // The charge indicator is shown while charging, or after a completed or trickle charge
            // that took in some mAh.
            if (_focusPort.charging() || ((_focusPort.portState == PeakMessage.PORT_STATE.CHARGING_COMPLETED || _focusPort.trickleCharging()) && _focusPort.chargingInputMAH > 0.0)) {
                _rightChargeIndicatorContainer.setVisibility(View.VISIBLE);
            } else {
                _rightChargeIndicatorContainer.setVisibility(View.GONE);
            }
            // While the indicator is showing, the three position buttons are made invisible
            // whatever their tags.
            boolean showChargeInfoZone = (_rightChargeIndicatorContainer.getVisibility() == View.VISIBLE);
            // The QC toggle is shown in tester mode only while the port cannot be stopped, so it
            // does not sit beside the stop button.
            _rightQCButton.setVisibility(_mainViewModel.testerMode() && ! _focusPort.canStopCharging() ? View.VISIBLE : View.GONE);
            if (_mainViewModel.testerMode()) {
                if (_focusPort.qcTestMode) {
                    _rightQCButton.setText("QC Test Enabled");
                } else {
                    _rightQCButton.setText("QC Test Disabled");
                }
            }
            _rightStopButton.setVisibility(_focusPort.canStopCharging() ? View.VISIBLE : View.GONE);
            _rightStopButton.setText(StringUtil.loc(R.string.ChargerView_RightButton_StopCharging));
            _rightStopButton.setTag(ActionTag.Stop);
            String centerButtonTopText = "";
            String centerButtonMiddleText = "";
            String centerButtonBottomText = "";
            // customize button styles
            _rightTopButton.setTag(ActionTag.None);
            _rightMiddleButton.setTag(ActionTag.None);
            _rightBottomButton.setTag(ActionTag.None);
            _rightInstructionsContainer.setVisibility(View.GONE);
            _updateFirmwareButton.setVisibility((_mainViewModel.testerMode() ? View.VISIBLE : View.GONE));
            _updateFirmwareButton.setText(String.format(Locale.getDefault(), "FW: v%s", charger.firmwareVersionString));
            // A completed or trickling port takes precedence and tags no buttons, leaving only the
            // indicator and the stop button when stopping is allowed.
            if (_focusPort.portState == PeakMessage.PORT_STATE.CHARGING_COMPLETED || _focusPort.trickleCharging()) {
                _currentIndicatorState = IndicatorState.ChargeComplete;
            } else {
                // where we don't have to already show charge state info
                boolean chargeActive = _focusPort.canStopCharging();
                if (chargeActive == false) {
                    if (_focusPort.batteryReadyToCharge() || _focusPort.batteryReady()) {
                        // battery is ready. allow post charging setup or user wants to configure again
                        if (charger.coreCharger.get_iDOnlyValue() == true && _focusPort.isId() == false) {
                            centerButtonBottomText = StringUtil.loc(R.string.ChargerView_RightButton_ChargerSetup);
                            _rightBottomButton.setTag(ActionTag.ChargerSetup);
                            // lets make our configuration requirements clear if they try and start charging
                            if (_focusPort.batteryReadyToCharge() == false) {
                                _rightInstructionsTextView.setText(StringUtil.loc(R.string.ChargerView_RightInfo_iDNotFound));
                                _rightInstructionsContainer.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // look up saved legacy profiles for the detected battery
                            CoreProfile[] profiles = null;
                            // Saved profiles are looked up only for non-iD batteries: LiPo
                            // profiles matching the cell count (none when the count is 0) or all
                            // NiMH profiles.
                            if (_focusPort.isId() == false) {
                                if (_focusPort.isLiPoDetected()) {
                                    short batt_cell = (_focusPort.batteryConfig != null) ? _focusPort.batteryConfig.get_cell_count() : 0;
                                    if (batt_cell > 0) { profiles = CoreProfile.allActiveLegacyLiPoInstancesWithCells(batt_cell); }
                                } else {
                                    profiles = CoreProfile.allActiveLegacyNiMHInstances();
                                }
                            }
                            // With no profiles, or when the battery is already ready to charge,
                            // voltage goes in the middle and settings at the bottom. This leaves
                            // the top button free for Start.
                            if ((profiles == null || profiles.length == 0) || _focusPort.batteryReadyToCharge()) {
                                // show voltage and configure
                                centerButtonMiddleText = ((_focusPort.isLiPoDetected()) ? StringUtil.loc(R.string.ChargerView_RightButton_CellVoltage) : StringUtil.loc(R.string.ChargerView_RightButton_BatteryVoltage));
                                _rightMiddleButton.setTag(ActionTag.Voltage);
                                centerButtonBottomText = StringUtil.loc(R.string.ChargerView_RightButton_EnterSettings);
                                _rightBottomButton.setTag(ActionTag.Configure);
                            } else {
                                // show voltage and optionally also saved profiles (user settings)
                                centerButtonTopText = ((_focusPort.isLiPoDetected()) ? StringUtil.loc(R.string.ChargerView_RightButton_CellVoltage) : StringUtil.loc(R.string.ChargerView_RightButton_BatteryVoltage));
                                _rightTopButton.setTag(ActionTag.Voltage);
                                centerButtonMiddleText = StringUtil.loc(R.string.ChargerView_RightButton_EnterSettings);
                                _rightMiddleButton.setTag(ActionTag.Configure);
                                centerButtonBottomText = StringUtil.loc(R.string.ChargerView_RightButton_SavedProfiles);
                                _rightBottomButton.setTag(ActionTag.SavedProfiles);
                            }
                        }
                        _currentIndicatorState = IndicatorState.Battery;
                    } else {
                        // No battery offers only charger setup. A NiMH with no voltage offers
                        // settings only for iD batteries and shows as a failure. Any other state
                        // is a failure with no buttons.
                        if (_focusPort.portState == PeakMessage.PORT_STATE.BATTERY_NOT_DETECTED) {
                            // we only have charger configuration to perform
                            centerButtonBottomText = StringUtil.loc(R.string.ChargerView_RightButton_ChargerSetup);
                            _rightBottomButton.setTag(ActionTag.ChargerSetup);
                            _currentIndicatorState = IndicatorState.NoBattery;
                        } else if (_focusPort.portState == PeakMessage.PORT_STATE.NIMH_NO_VOLTAGE_BATTERY_DETECTED) {
                            // we only have battery configuration to perform if we can detect battery
                            if (_focusPort.isId()) {
                                centerButtonBottomText = StringUtil.loc(R.string.ChargerView_RightButton_EnterSettings);
                                _rightBottomButton.setTag(ActionTag.Configure);
                            }
                            _currentIndicatorState = IndicatorState.Failure;
                        } else {
                            // error
                            _currentIndicatorState = IndicatorState.Failure;
                        }
                    }
                } else {
                    // indicate charging is taking place
                    _currentIndicatorState = IndicatorState.Charging;
                }
            }
            _rightTopButton.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            // customize text and button colors based on charging state
            if (_focusPort.batteryReadyToCharge() == true) {
                if (_focusPort.isId()) {
                    centerButtonTopText = StringUtil.loc(R.string.ChargerView_RightButton_Start);
                    // padRight gets 35 minus the label length, at least 1; a 5-character label
                    // gives 30.
                    int spaceForText = 35;
                    int probableAdditionalSpace = Math.max(1, (spaceForText - centerButtonTopText.length()));
                    centerButtonTopText = StringUtil.padRight(centerButtonTopText, probableAdditionalSpace);
                    _rightTopButton.setBackgroundResource(R.drawable.ui_charger_button_right_top_blue_id_glow);
                } else {
                    centerButtonTopText = StringUtil.loc(R.string.ChargerView_RightButton_Start);
                    // set button background green here
                    _rightTopButton.setBackgroundResource(R.drawable.ui_charger_button_right_top_green);
                }
                _rightTopButton.setTag(ActionTag.Start);
            } else {
                // When not ready, the blue glow still marks an iD battery except in the NiMH
                // no-voltage state.
                if (_focusPort.isId() == true && _focusPort.portState != PeakMessage.PORT_STATE.NIMH_NO_VOLTAGE_BATTERY_DETECTED) {
                    _rightTopButton.setBackgroundResource(R.drawable.ui_charger_button_right_top_blue_id_glow);
                } else {
                    _rightTopButton.setBackgroundResource(R.drawable.ui_charger_button_right_top_blue);
                }
            }
            // The fixed leading spaces offset the labels within the button artwork, with seven
            // spaces for the middle button and three for the others.
            centerButtonTopText = "   " + centerButtonTopText;
            centerButtonMiddleText = "       " + centerButtonMiddleText;
            centerButtonBottomText = "   " + centerButtonBottomText;
            _rightTopButton.setText(centerButtonTopText);
            _rightMiddleButton.setText(centerButtonMiddleText);
            _rightBottomButton.setText(centerButtonBottomText);
            // A button is visible only when the charge indicator is hidden and its tag is not
            // None. INVISIBLE keeps the button's layout space.
            _rightTopButton.setVisibility((showChargeInfoZone == false && _rightTopButton.getTag() != ActionTag.None) ? View.VISIBLE: View.INVISIBLE);
            _rightMiddleButton.setVisibility((showChargeInfoZone == false && _rightMiddleButton.getTag() != ActionTag.None) ? View.VISIBLE: View.INVISIBLE);
            _rightBottomButton.setVisibility((showChargeInfoZone == false && _rightBottomButton.getTag() != ActionTag.None) ? View.VISIBLE: View.INVISIBLE);
            // update header text
            showExtraHeaderStatus = (showExtraHeaderStatus) ? !(_focusPort.charging() || _focusPort.trickleCharging()) : showExtraHeaderStatus;
            // update port views
            if (_chargerView != null && _chargerView.leftViewState != null && charger.port0 != null) {
                updateUIForPortReference(PeakMessage.PORT_REFERENCE.PORT_0);
                _chargerView.leftViewState.chargerLedFocusImageView.setVisibility((portRef == PORT_REFERENCE.PORT_0) ? View.VISIBLE: View.INVISIBLE);
            }
            if (_chargerView != null && _chargerView.rightViewState != null && charger.port1 != null) {
                updateUIForPortReference(PeakMessage.PORT_REFERENCE.PORT_1);
                _chargerView.rightViewState.chargerLedFocusImageView.setVisibility((portRef == PORT_REFERENCE.PORT_1) ? View.VISIBLE: View.INVISIBLE);
                // show if maxxcharge is enabled
                _chargerView.rightViewState.chargerLedMaxxChargeImageView.setVisibility((true == charger.priorityMode()) ? View.VISIBLE: View.INVISIBLE);
                // focus action bar
                _chargerPortActionBarContainer.setVisibility(View.VISIBLE);
                _chargerPortFocusLeftImageButton.setImageResource((portRef == PORT_REFERENCE.PORT_1) ? R.drawable.ui_charger_2973_2973_arrow_indicator_left_gray : R.drawable.ui_charger_2973_2973_arrow_indicator_left_green);
                _chargerPortFocusRightImageButton.setImageResource((portRef == PORT_REFERENCE.PORT_0) ? R.drawable.ui_charger_2973_2973_arrow_indicator_right_gray : R.drawable.ui_charger_2973_2973_arrow_indicator_right_green);
                _chargerPortMaxxChargeImageView.setImageResource((charger.priorityMode()) ? R.drawable.ui_charger_2973_2973_maxx_charge_logo_color : R.drawable.ui_charger_2973_2973_maxx_charge_logo_bw);
            } else {
                // focus action bar
                _chargerPortActionBarContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            // While the charger is not ready, everything is reset: no buttons, pages hidden, white
            // circles, and every port LED and plug image hidden.
            _currentIndicatorState = IndicatorState.Disconnected;
            _rightChargeIndicatorContainer.setVisibility(View.GONE);
            _rightStopButton.setVisibility(View.GONE);
            _circleInnerImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            _circleMiddleImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            _circleOuterImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            _rightTopButton.setText("");
            _rightMiddleButton.setText("");
            _rightBottomButton.setText("");
            _rightTopButton.setTag(ActionTag.None);
            _rightMiddleButton.setTag(ActionTag.None);
            _rightBottomButton.setTag(ActionTag.None);
            _rightTopButton.setVisibility(View.GONE);
            _rightMiddleButton.setVisibility(View.GONE);
            _rightBottomButton.setVisibility(View.GONE);
            _rightInstructionsContainer.setVisibility(View.GONE);
            // disabled status to paged information
            _pagingScrollView.setVisibility(View.INVISIBLE);
            _updateFirmwareButton.setVisibility(View.GONE);
            // disabled port status
            if (charger.port0 != null && _chargerView != null) {
                _chargerView.leftViewState.chargerBalancePortImageView.setVisibility(View.INVISIBLE);
                _chargerView.leftViewState.chargerLedFocusImageView.setVisibility(View.INVISIBLE);
                _chargerView.leftViewState.chargerLedOptionBalanceImageView.setVisibility(View.INVISIBLE);
                _chargerView.leftViewState.chargerLedOptionFastImageView.setVisibility(View.INVISIBLE);
                _chargerView.leftViewState.chargerLedOptionStoreImageView.setVisibility(View.INVISIBLE);
                _chargerView.leftViewState.chargerLedChemistryLiPoImageView.setVisibility(View.INVISIBLE);
                _chargerView.leftViewState.chargerLedChemistryNiMHImageView.setVisibility(View.INVISIBLE);
                _chargerView.leftViewState.chargerPlugImageView.setVisibility(View.INVISIBLE);
                _chargerView.leftViewState.chargerBalancePort2SImageView.setVisibility(View.INVISIBLE);
                _chargerView.leftViewState.chargerBalancePort3SImageView.setVisibility(View.INVISIBLE);
                _chargerView.leftViewState.chargerBalancePort4SImageView.setVisibility(View.INVISIBLE);
            }
            if (charger.port1 != null & _chargerView != null) {
                _chargerView.rightViewState.chargerBalancePortImageView.setVisibility(View.INVISIBLE);
                _chargerView.rightViewState.chargerLedFocusImageView.setVisibility(View.INVISIBLE);
                _chargerView.rightViewState.chargerLedOptionBalanceImageView.setVisibility(View.INVISIBLE);
                _chargerView.rightViewState.chargerLedOptionFastImageView.setVisibility(View.INVISIBLE);
                _chargerView.rightViewState.chargerLedOptionStoreImageView.setVisibility(View.INVISIBLE);
                _chargerView.rightViewState.chargerLedChemistryLiPoImageView.setVisibility(View.INVISIBLE);
                _chargerView.rightViewState.chargerLedChemistryNiMHImageView.setVisibility(View.INVISIBLE);
                _chargerView.rightViewState.chargerPlugImageView.setVisibility(View.INVISIBLE);
                _chargerView.rightViewState.chargerBalancePort2SImageView.setVisibility(View.INVISIBLE);
                _chargerView.rightViewState.chargerBalancePort3SImageView.setVisibility(View.INVISIBLE);
                _chargerView.rightViewState.chargerBalancePort4SImageView.setVisibility(View.INVISIBLE);
                _chargerView.rightViewState.chargerLedMaxxChargeImageView.setVisibility(View.INVISIBLE);
            }
            // focus action bar
            _chargerPortActionBarContainer.setVisibility(View.INVISIBLE);
        }
        // Set in both branches above. In the not-ready branch the header keeps the default-name
        // test alone.
        _nameHeaderTextView.setVisibility((showExtraHeaderStatus) ? View.VISIBLE: View.GONE);
        // update battery info pane
        updateBatteryInfoUI();
        // update charger info pane
        updateChargeInfoUI();
        // update status
        updateStatusUI();
    }

    /**
     * Copies the title and text of the current page into the zoom overlay. Page 0 is battery, 1 is
     * charging and 2 is tester. It returns false for any other page, and then the overlay stays
     * hidden.
     */
    private boolean updateZoomViewUI() {
        int page = _pagingScrollView.currentPage();
        switch (page) {
            default:
                return false;
            case 0: {
                _zoomTitleTextView.setText(_sectionBatteryInfoTitleTextView.getText());
                _zoomInfoTextView.setText(_batteryInfoDetailTextView.getText());
                return true;
            }
            case 1: {
                _zoomTitleTextView.setText(_sectionChargerInfoTitleTextView.getText());
                _zoomInfoTextView.setText(_chargingInfoDetailTextView.getText());
                return true;
            }
            case 2: {
                _zoomTitleTextView.setText(_sectionTesterInfoTitleTextView.getText());
                _zoomInfoTextView.setText(_testerInfoDetailTextView.getText());
                return true;
            }
        }
    }

    /**
     * The overlay is shown only when updateZoomViewUI found a page to copy.
     */
    private void zoomButtonTouched() {
        if (updateZoomViewUI() == true) {
            // do common UI setup
            _zoomContainer.setVisibility(View.VISIBLE);
        }
    }

    // start/stop updating the ui
    private void startUpdateTimer() {
        if (_animating == true) { return; }
        // stop timer if already started
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            _updateTimer = null;
            _updateTimerTask = null;
        }
        _updateTimerTask = new updateTimerTask();
        _updateTimer = new Timer(false);
        _updateTimer.schedule(_updateTimerTask, 1000, 1000);
        _animating = true;
    }
    /**
     * Clears _animating so that startUpdateTimer works again on the next onStart.
     */
    private void stopUpdateTimer() {
        if (_animating == false) { return; }
        // stop timer if already started
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            _updateTimer = null;
            _updateTimerTask = null;
        }
        _animating = false;
    }
    /**
     * run executes on the Timer thread and posts _runnable, which posts once more to the same
     * handler. updateTimeout therefore runs on the handler's looper, under the fragment lock.
     */
    class updateTimerTask extends TimerTask {
        private final Runnable _runnable = () -> _updateTimerHandler.post(() -> {
            synchronized (ChargerFragment.this) { updateTimeout(); }
        });
        @Override
        public void run() { _updateTimerHandler.post(_runnable); }
    }

    class statusAnimateTimerTask extends TimerTask {
        private final Runnable _runnable = () -> _statusAnimateTimerHandler.post(() -> {
            synchronized (ChargerFragment.this) { statusAnimateTimeout(); }
        });
        @Override
        public void run() { _statusAnimateTimerHandler.post(_runnable); }
    }
    class startAnimateTimerTask extends TimerTask {
        private final Runnable _runnable = () -> _startAnimateTimerHandler.post(() -> {
            synchronized (ChargerFragment.this) { startAnimateTimeout(); }
        });
        @Override
        public void run() { _startAnimateTimerHandler.post(_runnable); }
    }

    /**
     * Does nothing while a status timer exists. Otherwise it ticks every 100 ms, and each
     * pattern's stepInterval decides how often a tick advances a frame.
     */
    private void startStatusAnimation() {
        if (_statusAnimateTimer != null) { return; }
        // start status animation timer
        _statusAnimateTimerTask = new statusAnimateTimerTask();
        _statusAnimateTimer = new Timer(false);
        _statusAnimateTimer.schedule(_statusAnimateTimerTask, 100, 100);
    }
    /**
     * Called from onPause and when the charger stops being connected and ready.
     */
    private void stopStatusAnimation() {
        // stop status animation timer
        if (_statusAnimateTimer != null) {
            _statusAnimateTimer.cancel();
            _statusAnimateTimerTask.cancel();
            _statusAnimateTimer = null;
            _statusAnimateTimerTask = null;
        }
    }
    /**
     * Stores a port's mode. When the mode changes to anything but None, the new pattern's step is
     * reset to 0 so it starts from its first frame. lastUpdated is kept, so the first frame can
     * show on the next tick.
     */
    private void setStatusAnimationMode(StatusAnimationMode mode, PeakMessage.PORT_REFERENCE _portRef) {
        MainViewModel.i.log(Log.DEBUG, TAG, String.format("Setting portStatus animation mode to %s", mode.name()));
        StatusAnimationMode mode_prev = (_portRef == PORT_REFERENCE.PORT_1) ? _statusAnimationModePort1 : _statusAnimationModePort0;
        LedAnimation ledAnimation = (_portRef == PORT_REFERENCE.PORT_1) ? _ledAnimationPort1 : _ledAnimationPort0;
        if (mode_prev != mode && mode != StatusAnimationMode.None) {
            // reset current status animation
            switch (mode) {
                case None: break;
                case Charging: ledAnimation.ledAnimationCharging.step = 0; break;
                case ConfigureRequired: ledAnimation.ledAnimationConfigurationRequired.step = 0; break;
                case PlugInBattery: ledAnimation.ledAnimationPlugInBattery.step = 0; break;
                case Error: ledAnimation.ledAnimationError.step = 0; break;
                case HighTemperature: ledAnimation.ledAnimationHighTempError.step = 0; break;
                case PowerSupplyVoltageError: ledAnimation.ledAnimationPowerSupplyVoltageError.step = 0; break;
                case BatteryChemistryError: ledAnimation.ledAnimationBatteryChemistryError.step = 0; break;
                case BatteryVoltageError: ledAnimation.ledAnimationBatteryVoltageError.step = 0; break;
                case ChargeTimeoutError: ledAnimation.ledAnimationChargeTimeoutError.step = 0; break;
                case TagError: ledAnimation.ledAnimationTagError.step = 0; break;
                case TagErrorNoV: ledAnimation.ledAnimationTagNoVError.step = 0; break;
                case OtherError: ledAnimation.ledAnimationOtherError.step = 0; break;
                case NoCalibration: ledAnimation.ledAnimationNoCalibration.step = 0; break;
                case Bootloader: ledAnimation.ledAnimationBootloader.step = 0; break;
            }
        }
        if (_portRef == PORT_REFERENCE.PORT_1) {
            _statusAnimationModePort1 = mode;
        } else {
            _statusAnimationModePort0 = mode;
        }
    }
    /**
     * Advances one port's current pattern by one frame once its stepInterval has elapsed. With
     * None or null it returns and leaves the LEDs as updateStatusUI drew them.
     */
    private void statusAnimateTimeoutForPort(PeakMessage.PORT_REFERENCE _portRef) {
        StatusAnimationMode statusAnimationMode = (_portRef == PORT_REFERENCE.PORT_1) ? _statusAnimationModePort1 : _statusAnimationModePort0;
        LedAnimation ledAnimation = (_portRef == PORT_REFERENCE.PORT_1) ? _ledAnimationPort1 : _ledAnimationPort0;

        LedAnimate ledAnimate = null;
        if (statusAnimationMode == null || statusAnimationMode == StatusAnimationMode.None) { return; }
        switch (statusAnimationMode) {
            case None: break;
            case Charging: ledAnimate = ledAnimation.ledAnimationCharging; break;
            case ConfigureRequired: ledAnimate = ledAnimation.ledAnimationConfigurationRequired; break;
            case Error: ledAnimate = ledAnimation.ledAnimationError; break;
            case PlugInBattery: ledAnimate = ledAnimation.ledAnimationPlugInBattery; break;
            case HighTemperature: ledAnimate = ledAnimation.ledAnimationHighTempError; break;
            case PowerSupplyVoltageError: ledAnimate = ledAnimation.ledAnimationPowerSupplyVoltageError; break;
            case BatteryChemistryError: ledAnimate = ledAnimation.ledAnimationBatteryChemistryError; break;
            case BatteryVoltageError: ledAnimate = ledAnimation.ledAnimationBatteryVoltageError; break;
            case ChargeTimeoutError: ledAnimate = ledAnimation.ledAnimationChargeTimeoutError; break;
            case TagError: ledAnimate = ledAnimation.ledAnimationTagError; break;
            case TagErrorNoV: ledAnimate = ledAnimation.ledAnimationTagNoVError; break;
            case OtherError: ledAnimate = ledAnimation.ledAnimationOtherError; break;
            case NoCalibration: ledAnimate = ledAnimation.ledAnimationNoCalibration; break;
            case Bootloader: ledAnimate = ledAnimation.ledAnimationBootloader; break;
        }
        if (ledAnimate == null) { return; }
        // Recorded so statusAnimateTimeout can keep port 1 in phase with port 0.
        ledAnimation.currentLedAnimation = ledAnimate;
        double time_curr = TimeUtil.elapsedTimeSeconds();
        if ((time_curr - ledAnimate.lastUpdated) >= ledAnimate.stepInterval) {
            ChargerView.PortViewState portViewState = null;
            if (_chargerView != null) {
                portViewState = (_portRef == PORT_REFERENCE.PORT_1) ? _chargerView.rightViewState : _chargerView.leftViewState;
            }
            if (portViewState == null) { return; }
            // The step wraps through the pattern length; for a 7-frame pattern, step 9 shows frame
            // 2.
            int ledStatusFlag = ledAnimate.pattern[(ledAnimate.step % ledAnimate.pattern.length)];
            int visibleCompleted = ((ledStatusFlag & kLedChargeCompletedFlag) != 0) ? View.VISIBLE: View.INVISIBLE;
            // Visibility is set only when it changes, which avoids redundant view updates at ten
            // ticks a second.
            if (portViewState.chargerLedStatusChargeCompletedImageView.getVisibility() != visibleCompleted) { portViewState.chargerLedStatusChargeCompletedImageView.setVisibility(visibleCompleted); }
            // In Charging mode the bar LEDs are left as updateStatusUI drew them, and only the
            // completed LED blinks.
            if (statusAnimationMode != StatusAnimationMode.Charging) {
                int visible4of4 = ((ledStatusFlag & kLedChargeStatus4of4Flag) != 0) ? View.VISIBLE: View.INVISIBLE;
                int visible3of4 = ((ledStatusFlag & kLedChargeStatus3of4Flag) != 0) ? View.VISIBLE: View.INVISIBLE;
                int visible2of4 = ((ledStatusFlag & kLedChargeStatus2of4Flag) != 0) ? View.VISIBLE: View.INVISIBLE;
                int visible1of4 = ((ledStatusFlag & kLedChargeStatus1of4Flag) != 0) ? View.VISIBLE: View.INVISIBLE;
                if (portViewState.chargerLedStatus4of4ImageView.getVisibility() != visible4of4) { portViewState.chargerLedStatus4of4ImageView.setVisibility(visible4of4); }
                if (portViewState.chargerLedStatus3of4ImageView.getVisibility() != visible3of4) { portViewState.chargerLedStatus3of4ImageView.setVisibility(visible3of4); }
                if (portViewState.chargerLedStatus2of4ImageView.getVisibility() != visible2of4) { portViewState.chargerLedStatus2of4ImageView.setVisibility(visible2of4); }
                if (portViewState.chargerLedStatus1of4ImageView.getVisibility() != visible1of4) { portViewState.chargerLedStatus1of4ImageView.setVisibility(visible1of4); }
            }
            ledAnimate.step += 1;
            // Resetting before the counter can overflow keeps step non-negative, because a
            // negative step would give a negative index from the modulo.
            if (ledAnimate.step == Integer.MAX_VALUE) {
                ledAnimate.step = 0;
            }
            ledAnimate.lastUpdated = time_curr;

        }
    }
    /**
     * Runs each 100 ms tick only while the charger is ready. When both ports of a dual-port
     * charger share a mode, port 1's current pattern takes port 0's interval, step and timestamp
     * so both sides blink in phase.
     */
    private void statusAnimateTimeout() {
        if (charger == null || charger.ready() == false) { return; }
        if (charger.isDualPort() == true && _statusAnimationModePort0 == _statusAnimationModePort1) {
            // synchronize port1 to port0 animation timer if applicable
            LedAnimation port0Animation = _ledAnimationPort0;
            LedAnimation port1Animation = _ledAnimationPort1;
            if (port0Animation.currentLedAnimation != null && port1Animation.currentLedAnimation != null) {
                port1Animation.currentLedAnimation.stepInterval = port0Animation.currentLedAnimation.stepInterval;
                port1Animation.currentLedAnimation.step = port0Animation.currentLedAnimation.step;
                port1Animation.currentLedAnimation.lastUpdated = port0Animation.currentLedAnimation.lastUpdated;
            }
        }
        // process port0 animations
        statusAnimateTimeoutForPort(PORT_REFERENCE.PORT_0);
        // process port1 animations (if applicable)
        if (_chargerView != null && _chargerView.leftViewState != null) {
            statusAnimateTimeoutForPort(PORT_REFERENCE.PORT_1);
        }
    }
    /**
     * Blinks the green start image of each port that is ready to charge with a non-iD battery. Any
     * other port gets full opacity, so a stopped blink never leaves the image hidden.
     */
    private void startAnimateTimeout() {
        if (charger == null || charger.ready() == false) { return; }
        // alternate between two images
        _startAnimationToggle = !_startAnimationToggle;
        if (charger.port0 != null && _chargerView != null && _chargerView.leftViewState != null) {
            if (charger.port0.uiStatus == ChargerPort.ChargerPortUIStatus.ReadyToCharge && charger.port0.isId() == false) {
                // blink the start image
                _chargerView.leftViewState.chargerStartGreenImageView.setImageAlpha((_startAnimationToggle ? 255 : 0));
            } else {
                _chargerView.leftViewState.chargerStartGreenImageView.setImageAlpha(255);
            }
        }
        if (charger.port1 != null && _chargerView != null && _chargerView.rightViewState != null) {
            if (charger.port1.uiStatus == ChargerPort.ChargerPortUIStatus.ReadyToCharge && charger.port1.isId() == false) {
                // blink the start image
                _chargerView.rightViewState.chargerStartGreenImageView.setImageAlpha((_startAnimationToggle ? 255 : 0));
            } else {
                _chargerView.rightViewState.chargerStartGreenImageView.setImageAlpha(255);
            }
        }
    }
    /**
     * One-second tick: re-resolves the focused port, shows the firmware overlay when required, and
     * applies the indicator tint and rotation. It then refreshes the charge indicator and paging
     * arrows, and forces updateUI when the last one is older than five seconds.
     */
    private void updateTimeout() {
        if (charger == null) { return; }
        updateFocusPort();
        if (_focusPort == null) { return; }
        // present firmware update if required
        if (charger.ready() && charger.firmwareUpdateRequired()) {
            presentFirmwareFragment();
        }
        // update visual indicator state
        // The tint and the rotate flag are recomputed only when the indicator state changes.
        // States other than those listed tint magenta.
        if (_currentIndicatorState != _lastIndicatorState) {
            switch (_currentIndicatorState) {
                case Charging: {
                    _indicatorTintColor = Color.GREEN;
                    _currentIndicatorRotate = true;
                }
                break;
                case ChargeComplete: {
                    _indicatorTintColor = Color.GREEN;
                    _currentIndicatorRotate = false;
                }
                break;
                case Failure: {
                    _indicatorTintColor = Color.RED;
                    _currentIndicatorRotate = false;
                }
                break;
                case Disconnected:
                case NoBattery:
                case Battery: {
                    _indicatorTintColor = Color.GRAY;
                    _currentIndicatorRotate = false;
                }
                break;
                default: {
                    _indicatorTintColor = (Color.MAGENTA);
                    _currentIndicatorRotate = false;
                }
                break;
            }
            _lastIndicatorState = _currentIndicatorState;
        }
        // Rotation is started once per change: the inner circle turns counter-clockwise every 30
        // s, the middle clockwise every 20 s while its alpha pulses between 0.5 and 1.0 each
        // second, and the outer counter-clockwise every 10 s.
        if (_currentIndicatorRotate != _lastIndicatorRotate) {
            if (_currentIndicatorRotate) {
                Animation innerCircleRotation = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                innerCircleRotation.setRepeatCount(Animation.INFINITE);
                innerCircleRotation.setDuration((30 * 1000));
                innerCircleRotation.setInterpolator(new LinearInterpolator());
                _circleInnerImageView.startAnimation(innerCircleRotation);

                AnimationSet middleCircleSet = new AnimationSet(false);
                Animation middleCircleRotation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                middleCircleRotation.setRepeatCount(Animation.INFINITE);
                middleCircleRotation.setDuration((20 * 1000));
                middleCircleRotation.setInterpolator(new LinearInterpolator());
                Animation middleCircleAlpha = new AlphaAnimation(0.5f, 1.0f);
                middleCircleAlpha.setRepeatCount(Animation.INFINITE);
                middleCircleAlpha.setRepeatMode(Animation.REVERSE);
                middleCircleAlpha.setDuration(1000);
                middleCircleSet.addAnimation(middleCircleRotation);
                middleCircleSet.addAnimation(middleCircleAlpha);
                _circleMiddleImageView.startAnimation(middleCircleSet);

                Animation outerCircleRotation = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                outerCircleRotation.setRepeatCount(Animation.INFINITE);
                outerCircleRotation.setDuration((10 * 1000));
                outerCircleRotation.setInterpolator(new LinearInterpolator());
                _circleOuterImageView.startAnimation(outerCircleRotation);
            } else {
                _circleInnerImageView.clearAnimation();
                _circleMiddleImageView.clearAnimation();
                _circleOuterImageView.clearAnimation();
            }
            _lastIndicatorRotate = _currentIndicatorRotate;
        }
        // The tint is applied on every tick, so it also covers the white filter that updateUI sets
        // while disconnected.
        _circleInnerImageView.setColorFilter(_indicatorTintColor, PorterDuff.Mode.MULTIPLY);
        _circleMiddleImageView.setColorFilter(_indicatorTintColor, PorterDuff.Mode.MULTIPLY);
        _circleOuterImageView.setColorFilter(_indicatorTintColor, PorterDuff.Mode.MULTIPLY);
        _indicatorToggle = !_indicatorToggle;
        // update charge indicator while charging or after a completed charge
        boolean showChargeInfoZone = ((_focusPort.portState == PeakMessage.PORT_STATE.CHARGING_COMPLETED || _focusPort.trickleCharging()) && _focusPort.chargingInputMAH > 0.0);
        if (_focusPort.charging() || showChargeInfoZone) {
            // update UI with charging information
            _rightChargeIndicatorChargeLevelView.setLevel((float) _focusPort.chargingProgressPct);
            _rightChargeIndicatorChargeProgressTitleTextView.setVisibility(((_focusPort.charging() && _focusPort.estimatedOriginalChargeTime > 0.0 && _focusPort.isStorageCharge()) ? View.INVISIBLE : View.VISIBLE));
            if (_focusPort.estimatedOriginalChargeTime > 0.0 || _focusPort.chargingProgressPct > 0.0) {
                // Seconds to whole minutes, at least one. 150 s gives 2.5, which rounds to 3, and
                // 20 s rounds to 0 and becomes 1.
                double minutesRemaining = Math.max(1.0, Math.round((_focusPort.chargingTimeRemaining / 60.0)));
                _rightChargeIndicatorEstRemainingTitleTextView.setVisibility((_focusPort.charging() && _focusPort.estimatedOriginalChargeTime > 0.0) ? View.VISIBLE : View.INVISIBLE);
                _rightChargeIndicatorEstRemainingValueTextView.setVisibility((_focusPort.charging() && _focusPort.estimatedOriginalChargeTime > 0.0) ? View.VISIBLE : View.INVISIBLE);
                _rightChargeIndicatorEstRemainingValueTextView.setText(String.format(Locale.getDefault(), "%1.0f MIN", minutesRemaining));
                // Progress is stored as a fraction, so 0.456 is shown as 46%.
                _rightChargeIndicatorChargeProgressValueTextView.setText(String.format(Locale.getDefault(), "%1.0f%%", (_focusPort.chargingProgressPct * 100.0)));
                _rightChargeIndicatorMAHInputTitleTextView.setVisibility((_focusPort.charging() && _focusPort.estimatedOriginalChargeTime > 0.0 && _focusPort.chargingInputMAH > 0.0) ? View.VISIBLE : View.INVISIBLE);
                _rightChargeIndicatorMAHInputValueTextView.setVisibility((_focusPort.charging() && _focusPort.estimatedOriginalChargeTime > 0.0 && _focusPort.chargingInputMAH > 0.0) ? View.VISIBLE : View.INVISIBLE);
                _rightChargeIndicatorMAHInputValueTextView.setText(String.format(Locale.getDefault(), "%1.0f", _focusPort.chargingInputMAH));
            } else {
                _rightChargeIndicatorEstRemainingTitleTextView.setVisibility(View.VISIBLE);
                _rightChargeIndicatorEstRemainingValueTextView.setVisibility(View.VISIBLE);
                _rightChargeIndicatorChargeProgressValueTextView.setVisibility(View.VISIBLE);
                _rightChargeIndicatorMAHInputTitleTextView.setVisibility(View.VISIBLE);
                _rightChargeIndicatorMAHInputValueTextView.setVisibility(View.VISIBLE);
                // let the user know we aren't ready
                switch (_updateCount % 2) {
                    case 0: {
                        _rightChargeIndicatorEstRemainingValueTextView.setText("---");
                        _rightChargeIndicatorChargeProgressValueTextView.setText("---");
                        _rightChargeIndicatorMAHInputValueTextView.setText("---");
                    }
                    break;
                    case 1: {
                        _rightChargeIndicatorEstRemainingValueTextView.setText("");
                        _rightChargeIndicatorChargeProgressValueTextView.setText("");
                        _rightChargeIndicatorMAHInputValueTextView.setText("");
                    }
                    break;
                }
            }
        }
        // update scroll view page controls if need be
        int currentPage = _pagingScrollView.currentPage();
        int pageCount = _pagingScrollView.pages();
        // dim up arrow if we are on page 0
        if (currentPage == 0) {
            _pagingArrowUpImageButton.setImageAlpha(127);
        } else {
            _pagingArrowUpImageButton.setImageAlpha(255);
        }
        // dim down arrow if we are at bottom page
        if (currentPage >= (pageCount - 1)) {
            _pagingArrowDownImageButton.setImageAlpha(127);
        } else {
            _pagingArrowDownImageButton.setImageAlpha(255);
        }
        _updateCount++;
        double timeNow = TimeUtil.elapsedTimeSeconds();
        if ((timeNow - _lastUpdateUITime) > kUpdateUITimeInterval) {
            updateUI();
        }
    }

    /**
     * Maps portRef to the charger's port. When that port is missing, for example PORT_1 on a
     * single-port charger, _focusPort keeps its previous value. Returns _focusPort, which is null
     * while there is no charger or no port has been found.
     */
    private ChargerPort updateFocusPort() {
        if (charger != null) {
            ChargerPort port = null;
            if (portRef == PORT_REFERENCE.PORT_0) {
                port = charger.port0;
            } else if (portRef == PORT_REFERENCE.PORT_1) {
                port = charger.port1;
            }
            if (port != null) {
                if (port != _focusPort) {
                    _focusPort = port;
                }
            }
        }
        return _focusPort;
    }

    /**
     * A tag that is not an ActionTag is treated as None, and the click does nothing.
     */
    private final View.OnClickListener _rightButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // handle button click (use a switch on the button tag)
            Object tag = v.getTag();
            ActionTag actionTag = null;
            if (tag instanceof ActionTag) { actionTag = (ActionTag) tag; }
            if (actionTag == null) { actionTag = ActionTag.None; }
            switch (actionTag) {
                default: {

                }
                break;
                // Start does not start charging. It toggles an instruction overlay for the focused
                // side, using a left or right picture on dual-port chargers and a single picture
                // otherwise.
                case Start: {
                    if (_chargerStartInstructionImageView.getVisibility() != View.VISIBLE) {
                        // show start instructions for the focused port
                        int instructionImageResource = charger.isDualPort()
                                ? (portRef == PeakMessage.PORT_REFERENCE.PORT_1
                                        ? R.drawable.ui_charger_2973_2973_start_instruction_right
                                        : R.drawable.ui_charger_2973_2973_start_instruction_left)
                                : R.drawable.ui_charger_2971_2971_start_instruction;
                        _chargerStartInstructionImageView.setImageResource(instructionImageResource);
                        _chargerStartInstructionImageView.setVisibility(View.VISIBLE);
                        _chargerStartInstructionTextView.setVisibility(View.VISIBLE);
                        _chargerVoltageTextView.setVisibility(View.INVISIBLE);
                        _chargerCenterLayout.setVisibility(View.INVISIBLE);
                    } else {
                        _chargerStartInstructionImageView.setVisibility(View.INVISIBLE);
                        _chargerStartInstructionTextView.setVisibility(View.INVISIBLE);
                        _chargerCenterLayout.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case Stop: {
                    // Stop is sent only while the port still allows stopping, so a late tap after
                    // the charge ends is ignored.
                    if (_focusPort != null && _focusPort.canStopCharging() == true) {
                        _focusPort.stopCharging();
                    }
                }
                break;
                case Configure: {
                    presentWizardFragment();
                }
                break;
                case ChargerSetup: {
                    presentChargerSetupFragment();
                }
                break;
                // Toggles the live voltage overlay, which replaces the start instructions and the
                // centre drawing.
                case Voltage: {
                    if (_chargerVoltageTextView.getVisibility() != View.VISIBLE) {
                        _chargerVoltageTextView.setVisibility(View.VISIBLE);
                        _chargerStartInstructionImageView.setVisibility(View.INVISIBLE);
                        _chargerStartInstructionTextView.setVisibility(View.INVISIBLE);
                        _chargerCenterLayout.setVisibility(View.INVISIBLE);
                    } else {
                        _chargerVoltageTextView.setVisibility(View.INVISIBLE);
                        _chargerCenterLayout.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case SavedProfiles: {
                    // bring up wizard directly
                    presentWizardFragmentWithProfiles();
                }
                break;
                // Toggles the port's QC flag. updateUI later writes the same label from that flag.
                case QCTest: {
                    if (_focusPort != null) {
                        _focusPort.qcTestMode = !_focusPort.qcTestMode;
                        if (_focusPort.qcTestMode) {
                            _rightQCButton.setText("QC Test Enabled");
                        } else {
                            _rightQCButton.setText("QC Test Disabled");
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * Opens the wizard with the saved profiles that match the battery. A non-iD LiPo with no cell
     * count falls back to all LiPo profiles. With no config or no profiles it reports to
     * Crashlytics and does not open the wizard.
     */
    private void presentWizardFragmentWithProfiles() {
        if (charger == null || _focusPort == null) { return; }
        if (_focusPort.batteryConfig == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Attempt to present wizard fragment without a valid battery config reference"));
            return;
        }
        CoreProfile[] profiles;
        if (_focusPort.isId() == false) {
            if (_focusPort.isLiPoDetected()) {
                short batt_cell = (_focusPort.batteryConfig != null) ? _focusPort.batteryConfig.get_cell_count() : 0;
                if (batt_cell > 0) { profiles = CoreProfile.allActiveLegacyLiPoInstancesWithCells(_focusPort.batteryConfig.get_cell_count()); }
                else { profiles = CoreProfile.allActiveLegacyLiPoInstances(); }
            } else { profiles = CoreProfile.allActiveLegacyNiMHInstances(); }
        } else { profiles = null; }
        if (profiles == null || profiles.length == 0) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Attempt to present wizard fragment without a valid profile reference"));
            return;
        }
        WizardFragment fragment = new WizardFragment();
        fragment.charger = charger;
        fragment.chargerPort = _focusPort;
        fragment.chargerFragment = this;
        fragment.profiles = profiles;
        // The base is hidden and the overlay shown only when a FragmentManager exists. The back
        // stack entry is named after the class, and commitAllowingStateLoss avoids the exception a
        // commit raises after state has been saved.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            _baseContainer.setVisibility(View.GONE);
            _fragmentLayout.setVisibility(View.VISIBLE);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            String name = fragment.getClass().getSimpleName();
            transaction.replace(_fragmentLayout.getId(), fragment, name);
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.addToBackStack(name);
            transaction.commitAllowingStateLoss();
        }
        // dump notification
        HashMap<String, Object> data = new HashMap<>();
        data.put("charger", this);
        _mainViewModel.notificationCenter.postNotificationName("NofifyChargerFragmentViewChanged", data);
    }

    /**
     * Opens the wizard for the focused port with no preset profiles. It requires a battery config,
     * and without one the attempt is only reported.
     */
    private void presentWizardFragment() {
        if (charger == null || _focusPort == null) { return; }
        if (_focusPort.batteryConfig == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception(TAG + ": Attempt to present wizard fragment without a valid battery config reference"));
            return;
        }
        WizardFragment fragment = new WizardFragment();
        fragment.charger = charger;
        fragment.chargerPort = _focusPort;
        fragment.chargerFragment = this;
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            _baseContainer.setVisibility(View.GONE);
            _fragmentLayout.setVisibility(View.VISIBLE);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            String name = fragment.getClass().getSimpleName();
            transaction.replace(_fragmentLayout.getId(), fragment, name);
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.addToBackStack(name);
            transaction.commitAllowingStateLoss();
        }
        // dump notification
        HashMap<String, Object> data = new HashMap<>();
        data.put("charger", this);
        _mainViewModel.notificationCenter.postNotificationName("NofifyChargerFragmentViewChanged", data);
    }

    /**
     * Needs only the charger. The general overlay's id is passed to the setup fragment as
     * fragmentContainerId.
     */
    private void presentChargerSetupFragment() {
        if (charger == null) { return; }
        ChargerSetupFragment fragment = new ChargerSetupFragment();
        fragment.charger = charger;
        fragment.chargerFragment = this;
        fragment.fragmentContainerId = _fragmentLayout.getId();
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            _baseContainer.setVisibility(View.GONE);
            _fragmentLayout.setVisibility(View.VISIBLE);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            String name = fragment.getClass().getSimpleName();
            transaction.replace(_fragmentLayout.getId(), fragment, name);
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.addToBackStack(name);
            transaction.commitAllowingStateLoss();
        }
        // dump notification
        HashMap<String, Object> data = new HashMap<>();
        data.put("charger", this);
        _mainViewModel.notificationCenter.postNotificationName("NofifyChargerFragmentViewChanged", data);
    }

    /**
     * Works only while port 0 is focused and the firmware overlay is hidden, so repeated calls
     * from the update tick do not stack fragments. An IllegalArgumentException from the
     * transaction is printed and reported, and the views are left as they were.
     */
    private void presentFirmwareFragment() {
        if (charger == null || portRef != PeakMessage.PORT_REFERENCE.PORT_0) return;
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) { return; }
        if (showingFirmwareUpdate()) { return; }
        try {
            FirmwareFragment fragment = new FirmwareFragment();
            fragment.charger = charger;
            fragment.chargerFragment = this;
            // show firmware update fragment
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            String name = fragment.getClass().getSimpleName();
            transaction.replace(_firmwareFragmentLayout.getId(), fragment, name);
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.addToBackStack(name);
            transaction.commitAllowingStateLoss();
            // update UI state
            _baseContainer.setVisibility(View.GONE);
            _firmwareFragmentLayout.setVisibility(View.VISIBLE);
            // dump notification
            HashMap<String, Object> data = new HashMap<>();
            data.put("charger", this);
            _mainViewModel.notificationCenter.postNotificationName("NofifyChargerFragmentViewChanged", data);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Shows the base again, hides the general overlay and removes the fragment it hosts, if any.
     * It also hides the status bar back button and refreshes.
     */
    public void closeFragment() {
        if (_baseContainer != null) {
            _baseContainer.setVisibility(View.VISIBLE);
        }
        if (_fragmentLayout != null) {
            _fragmentLayout.setVisibility(View.GONE);
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            Fragment fragment = null;
            if (_fragmentLayout != null) {
                fragment = fragmentManager.findFragmentById(_fragmentLayout.getId());
            }
            if (fragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
            }
        }
        if (_activity != null && _activity.statusbarView != null) {
            _activity.statusbarView.showBackButton(false);
        }
        updateUI();
    }

    /**
     * Same as closeFragment for the firmware overlay.
     */
    public void closeFirmwareFragment() {
        _baseContainer.setVisibility(View.VISIBLE);
        _firmwareFragmentLayout.setVisibility(View.GONE);
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            Fragment fragment = null;
            if (_firmwareFragmentLayout != null) {
                fragment = fragmentManager.findFragmentById(_firmwareFragmentLayout.getId());
            }
            if (fragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
            }
        }
        _activity.statusbarView.showBackButton(false);
        updateUI();
    }

    /**
     * True when neither overlay is visible, that is, when the base screen is what the user sees.
     */
    public boolean showingBaseFragment() {
        boolean result = false;
        if (result == false && _fragmentLayout != null && _fragmentLayout.getVisibility() == View.VISIBLE) { result = true; }
        if (result == false && _firmwareFragmentLayout != null && _firmwareFragmentLayout.getVisibility() == View.VISIBLE) { result = true; }
        return result == false;
    }

    @Override
    public void backButtonTouched() {
        closeFragment();
    }

    /**
     * Hidden while the top back stack entry is the firmware fragment, whose entry name comes from
     * its class name. Otherwise it is shown whenever the base container is hidden.
     */
    @Override
    public boolean shouldShowBackButton() {
        if (_baseContainer == null) { return false; }
        // firmware - don't show back button
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            if (backStackEntry.getName().equals("FirmwareFragment")) {
                return false;
            }
        }
        return ((_baseContainer.getVisibility() == View.VISIBLE) == false);
    }

    /**
     * Only for this fragment's charger and once a version has been received. It refreshes the
     * label and screen, then opens the firmware overlay when an update is required.
     */
    private void firmwareVersionUpdated(Charger _charger) {
        if (_charger != charger) return;
        // check if the firmware version is known
        if (_charger.firmwareVersionReceived() == false) return;
        // update firmware button text
        String newFirmwareVersionText = String.format(Locale.getDefault(), "FW: v%s", _charger.firmwareVersionString);
        _updateFirmwareButton.setText(newFirmwareVersionText);
        updateUI();
        if (_charger.firmwareUpdateRequired() == true) {
            presentFirmwareFragment();
        }
    }
    private boolean showingFirmwareUpdate() {
        return (_firmwareFragmentLayout.getVisibility() == View.VISIBLE);
    }
    private void bluetoothStateChanged() {
        updateUI();
    }
    /**
     * The status animation runs only while the charger is both connected and ready.
     */
    private void chargerReadyChanged(Charger _charger) {
        if (_charger != charger) { return; }
        if (_charger.bleConnected() && _charger.ready()) {
            startStatusAnimation();
        } else {
            stopStatusAnimation();
        }
    }
    /**
     * On disconnect it dismisses any dialog and closes both overlays. On reconnect it opens the
     * firmware overlay when a ready charger needs an update.
     */
    private void chargerAvailabilityChanged(Charger _charger) {
        if (_charger != charger) { return; }
        if (_charger.bleConnected() == false) {
            if (_alertDialog != null) {
                // dismiss alertView if present
                _alertDialog.dismiss();
                _alertDialog = null;
            }
            // dismiss other views
            closeFragment();
            closeFirmwareFragment();
        } else {
            if (_charger.ready() && _charger.firmwareUpdateRequired()) {
                presentFirmwareFragment();
            }
        }
        // update ui state
        updateUI();
    }
    private void chargerUIStateChanged(Charger _charger) {
    }
    private void chargerModelReferenceUpdated(Charger _charger) {
        if (charger != _charger) { return; }
        if (_charger.ready() == false) { return; }
        updateFocusPort();
        updateUI();
    }
    private void chargerLockChanged(Charger _charger) {
        if (charger != _charger) { return; }
        // check if we're ready
        if (_charger.ready() == false) { return; }
        updateUI();
    }
    private void chargerModeChanged(Charger _charger) {
        if (charger != _charger) { return; }
        // check if we're ready
        if (_charger.ready() == false) { return; }
        updateUI();
    }
    private void chargerNameChanged(Charger _charger) {
        if (charger != _charger) { return; }
        // check if we're ready
        if (_charger.ready() == false) { return; }
        updateUI();
    }
    /**
     * The focus is re-resolved first so the comparison uses the current focused port. Removing the
     * battery closes the wizard or setup overlay.
     */
    private void chargerPortStateChanged(Charger _charger, ChargerPort _port) {
        if (charger != _charger) { return; }
        updateFocusPort();
        if (_focusPort != _port) { return; }
        if (_charger.ready() == false) { return; }
        _portChanged = true;
        // battery removed
        if (_port.batteryConnected() == false) {
            closeFragment();
        }
        updateUI();
    }
    /**
     * Charge, lock, mode, name and priority changes refresh only for this charger and only while
     * it is ready.
     */
    private void chargerChargeStateChanged(Charger _charger, ChargerPort _port) {
        if (charger != _charger || _focusPort != _port) { return; }
        if (_charger.ready() == false) { return; }
        updateUI();
    }
    /**
     * Redraws status and LEDs without a full updateUI. The per-port variant does not check
     * readiness, while updateStatusUI(port) itself leaves the mode at None for a charger that is
     * not ready.
     */
    private void chargerUIStatusChanged(Charger _charger) {
        if (charger != _charger) { return; }
        if (_charger.ready() == false) { return; }
        // update status
        updateStatusUI();
    }
    private void chargerPortUIStatusChanged(Charger _charger, ChargerPort _port) {
        if (charger != _charger) { return; }
        // update status
        updateStatusUI();
    }
    private void chargerPriorityModeChanged(Charger _charger) {
        if (charger != _charger) { return; }
        if (_charger.ready() == false) { return; }
        updateUI();
    }
    private void chargerChargingChanged(Charger _charger, ChargerPort _port) {
    }
    /**
     * Refreshes for the focused port even before the charger is ready. The port-changed flag is
     * cleared once a lock code has been received.
     */
    private void chargerBatteryConfigChanged(Charger _charger, ChargerPort _port) {
        if (charger != _charger || _focusPort != _port) { return; }
        updateUI();
        if (_portChanged && _charger.lockCodeReceived()) { _portChanged = false; }
    }
    private void chargerBatteryConnected(Charger _charger, ChargerPort _port) {
        if (charger != _charger || _focusPort != _port) { return; }
        if (_charger.ready() == false) { return; }
        updateUI();
    }
    /**
     * Stops any sound effect and closes the voltage and start overlays, which showed data for the
     * battery that is now gone.
     */
    private void chargerBatteryDisconnected(Charger _charger, ChargerPort _port) {
        if (charger != _charger || _focusPort != _port) { return; }
        if (_charger.ready() == false) { return; }
        _activity.stopSoundEffect();
        _chargerVoltageTextView.setVisibility(View.GONE);
        _chargerStartInstructionImageView.setVisibility(View.GONE);
        _chargerStartInstructionTextView.setVisibility(View.GONE);
        _chargerCenterLayout.setVisibility(View.VISIBLE);
        updateUI();
    }
    /**
     * Closes the overlays, empties the level view and scrolls to the charging page. The screen
     * itself is refreshed by the other charge notifications.
     */
    private void chargerChargingStarted(Charger _charger, ChargerPort _port) {
        if (charger != _charger || _focusPort != _port) { return; }
        if (_charger.ready() == false) { return; }
        // dismiss overlays
        _chargerVoltageTextView.setVisibility(View.GONE);
        _chargerStartInstructionImageView.setVisibility(View.GONE);
        _chargerStartInstructionTextView.setVisibility(View.GONE);
        _chargerCenterLayout.setVisibility(View.VISIBLE);
        // reset level indicator
        _rightChargeIndicatorChargeLevelView.setLevel(0.0f);
        // show charge details
        _pagingScrollView.scrollToPage(1);
    }
    private void chargerChargingStopped(Charger _charger, ChargerPort _port) {

    }
    /**
     * Dispatches by notification name. The charger comes from key "charger" and the port from key
     * "focusPort". Names not listed are ignored.
     */
    @Override
    public void handleNotification(String name, HashMap<String, Object> data) {
        switch (name) {
            case "NotifyFirmwareVersionUpdated": {
                firmwareVersionUpdated((Charger) data.get("charger"));
            }
            break;
            case "NotifyBluetoothStateChanged": {
                bluetoothStateChanged();
            }
            break;
            case "NotifyChargerAvailabilityChanged": {
                chargerAvailabilityChanged((Charger)data.get("charger"));
            }
            break;
            case "NotifyChargerReadyChanged": {
                chargerReadyChanged((Charger)data.get("charger"));
            }
            break;
            case "NotifyChargerUIStateChanged": {
                chargerUIStateChanged((Charger)data.get("charger"));
            }
            break;
            case "NotifyChargerModelReferenceUpdated": {
                chargerModelReferenceUpdated((Charger)data.get("charger"));
            }
            break;
            case "NotifyChargerLockCodeChanged": {
                chargerLockChanged((Charger)data.get("charger"));
            }
            break;
            case "NotifyChargerModeChanged": {
                chargerModeChanged((Charger)data.get("charger"));
            }
            break;
            case "NotifyChargerNameChanged": {
                chargerNameChanged((Charger)data.get("charger"));
            }
            break;
            case "NotifyChargerPortStateChanged": {
                chargerPortStateChanged((Charger)data.get("charger"), (ChargerPort)data.get("focusPort"));
            }
            break;
            case "NotifyChargerChargeStateChanged": {
                chargerChargeStateChanged((Charger)data.get("charger"), (ChargerPort)data.get("focusPort"));
            }
            break;
            case "NotifyChargerUIStatusChanged": {
                chargerUIStatusChanged((Charger)data.get("charger"));
            }
            break;
            case "NotifyChargerPortUIStatusChanged": {
                chargerPortUIStatusChanged((Charger)data.get("charger"), (ChargerPort)data.get("focusPort"));
            }
            break;
            case "NotifyChargerPriorityModeChanged": {
                chargerPriorityModeChanged((Charger) data.get("charger"));
            }
            break;
            case "NotifyChargerChargingChanged": {
                chargerChargingChanged((Charger)data.get("charger"), (ChargerPort)data.get("focusPort"));
            }
            break;
            case "NotifyChargerBatteryConfigChanged": {
                chargerBatteryConfigChanged((Charger)data.get("charger"), (ChargerPort)data.get("focusPort"));
            }
            break;
            case "NotifyChargerBatteryConnected": {
                chargerBatteryConnected((Charger)data.get("charger"), (ChargerPort)data.get("focusPort"));
            }
            break;
            case "NotifyChargerBatteryDisconnected": {
                chargerBatteryDisconnected((Charger)data.get("charger"), (ChargerPort)data.get("focusPort"));
            }
            break;
            case "NotifyChargerChargingStarted": {
                chargerChargingStarted((Charger) data.get("charger"), (ChargerPort) data.get("focusPort"));
            }
            break;
            case "NotifyChargerChargingStopped": {
                chargerChargingStopped((Charger) data.get("charger"), (ChargerPort) data.get("focusPort"));
            }
            break;
        }
    }

    // check heart beats
    @Override
    public void handleMessage(PeakMessage msg, Charger _charger) {
        if (msg == null) { return; }
        if (msg.msgId == null) { return; }
        if (charger != _charger) { return; }
        PeakMessage_Heartbeat_Charger_Main_v2 heartbeatMessage = null;
        switch (msg.msgId) {
            default: {

            }
            break;
            case HEARTBEAT_CHARGER_BOOTLOADER: {
                String status;
                status = String.format(Locale.getDefault(), "charger mode: %s\nheartbeat counter: %d", "Bootloader Mode", charger.heartbeatCounter);
                _testerInfoDetailTextView.setText(status);
                _chargingInfoDetailTextView.setText("");
            }
            break;
            case HEARTBEAT_CHARGER_MAIN: {
                if (msg instanceof PeakMessage_Heartbeat_Charger_Main_v1) {
                    PeakMessage_Heartbeat_Charger_Main_v1 heartbeatMessageV1 = (PeakMessage_Heartbeat_Charger_Main_v1)msg;
                    // A v1 heartbeat has a single port state, so port 1 is reported as having no
                    // battery.
                    heartbeatMessage = new PeakMessage_Heartbeat_Charger_Main_v2();
                    // translate v1 to v2 properties
                    heartbeatMessage.set_peaklink_version(heartbeatMessageV1.get_peaklink_version());
                    heartbeatMessage.set_temperature(heartbeatMessageV1.get_temperature());
                    heartbeatMessage.set_port_state_0(heartbeatMessageV1.get_port_state());
                    heartbeatMessage.set_port_state_1(PeakMessage.PORT_STATE.BATTERY_NOT_DETECTED);
                    heartbeatMessage.set_run_time(heartbeatMessageV1.get_run_time());
                } else if (msg instanceof PeakMessage_Heartbeat_Charger_Main_v2) {
                    heartbeatMessage = (PeakMessage_Heartbeat_Charger_Main_v2)msg;
                }
                if (heartbeatMessage != null) {
                    boolean charging = (_focusPort != null && _focusPort.charging());
                    // Run time in seconds split into h:mm:ss, so 3725 s gives 1:02:05.
                    int hours = (int) heartbeatMessage.get_run_time() / 3600;
                    int minutes = ((int) heartbeatMessage.get_run_time() / 60) % 60;
                    int seconds = ((int) heartbeatMessage.get_run_time() % 60);
                    // The temperature is treated as Fahrenheit and converted, so 77 gives 25 °C.
                    double celcius = (heartbeatMessage.get_temperature() - 32.0) * (5.0 / 9.0);
                    String portStatus = "n/a";
                    // Shows the state of the focused port, taken from the heartbeat rather than
                    // from ChargerPort.
                    PeakMessage.PORT_STATE portState = (portRef == PORT_REFERENCE.PORT_0) ? heartbeatMessage.get_port_state_0() : heartbeatMessage.get_port_state_1();
                    switch (portState) {
                        case BATTERY_DETECTED:
                            portStatus = StringUtil.loc(R.string.ChargerView_PortState_BatteryDetected);
                            break;
                        case LIPO_BATTERY_DETECTED:
                            portStatus = StringUtil.loc(R.string.ChargerView_PortState_LiPoBatteryDetected);
                            break;
                        case NIMH_NO_VOLTAGE_BATTERY_DETECTED:
                            portStatus = StringUtil.loc(R.string.ChargerView_PortState_NiMHNoVoltageBatteryDetected);
                            break;
                        case CHARGING:
                            portStatus = StringUtil.loc(R.string.ChargerView_PortState_Charging);
                            break;
                        case CHARGING_COMPLETED:
                            portStatus = StringUtil.loc(R.string.ChargerView_PortState_ChargingCompleted);
                            break;
                        case ERROR:
                            portStatus = StringUtil.loc(R.string.ChargerView_PortState_Error);
                            break;
                        default: {
                            portStatus = StringUtil.loc(R.string.ChargerView_PortState_BatteryNotDetected);
                        } break;
                    }
                    String batt_uid = "n/a";
                    String batt_hash = "n/a";
                    String batt_date = "n/a";
                    if (_focusPort != null && _focusPort.batteryConnected() && _focusPort.isId()) {
                        // batt hash
                        if (_focusPort.batteryConfig != null) {
                            short[] uidValues = _focusPort.batteryConfig.get_battery_uid();
                            batt_uid = String.format("%02X%02X%02X%02X%02X%02X%02X%02X", (uidValues[0] & 0xff), (uidValues[1] & 0xff), (uidValues[2] & 0xff), (uidValues[3] & 0xff), (uidValues[4] & 0xff), (uidValues[5] & 0xff), (uidValues[6] & 0xff), (uidValues[7] & 0xff));
                            // Hash of the 16-character UID text: the CRC over its bytes, masked to
                            // 16 bits and printed as four hex digits.
                            int crc = CRC.crc_calculate(batt_uid.getBytes()) & 0xffff;
                            batt_hash = String.format(Locale.US, "%04X", crc);
                        }
                        if (_focusPort.batteryManufactureDate != null) {
                            batt_date = _focusPort.batteryManufactureDate;
                        }
                    }
                    String status = String.format(Locale.getDefault(), "serial: %s\ncharger hash: %s\nbatt uid: %s\nbatt hash: %s\nbatt date: %s\nmode: %s\ntemp: %1.0f\u00BAC/%1.0f\u00BAF\nup time: %d:%02d:%02d\nport state: %s\nheartbeat counter: %d", charger.coreCharger.get_moduleId(), charger.coreCharger.hashString(), batt_uid, batt_hash, batt_date, "App Mode", celcius, (double) heartbeatMessage.get_temperature(), hours, minutes, seconds, portStatus, charger.heartbeatCounter);
                    // wrap line - scale text to the number of wrapped lines
                    String[] segments = status.split("\\r?\\n");
                    int totalLines = segments.length;
                    for (String segment : segments) {
                        if (segment.length() > kWrapTextLength) {
                            totalLines += (segment.length() / kWrapTextLength);
                        }
                    }
                    int clampedTotalLines = Math.min(kMaxTextLines, Math.max(kMinTextLines, totalLines));
                    float ratio = 1.0f - ((float) (clampedTotalLines - kMinTextLines) / (float)kMinTextLines);
                    float scale = kMinTextScale + (ratio * (kMaxTextScale - kMinTextScale));
                    _testerInfoDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _heightDpRatio * scale);
                    _testerInfoDetailTextView.setText(status);
                    if (_lastCharging != charging) {
                        _lastCharging = charging;
                        updateUI();
                    } else {
                        updateChargeInfoUI();
                    }
                }
            }
            break;
        }
    }

    /**
     * All LED patterns of one port plus the one last chosen by statusAnimateTimeoutForPort, which
     * statusAnimateTimeout reads to keep the two ports in phase.
     */
    private class LedAnimation {
        public LedAnimate ledAnimationCharging;
        public LedAnimate ledAnimationConfigurationRequired;
        public LedAnimate ledAnimationPlugInBattery;
        public LedAnimate ledAnimationHighTempError;
        public LedAnimate ledAnimationPowerSupplyVoltageError;
        public LedAnimate ledAnimationBatteryVoltageError;
        public LedAnimate ledAnimationBatteryChemistryError;
        public LedAnimate ledAnimationChargeTimeoutError;
        public LedAnimate ledAnimationTagError;
        public LedAnimate ledAnimationTagNoVError;
        public LedAnimate ledAnimationOtherError;
        public LedAnimate ledAnimationFirmware;
        public LedAnimate ledAnimationBootloader;
        public LedAnimate ledAnimationNoCalibration;
        public LedAnimate ledAnimationError;
        public LedAnimate currentLedAnimation;

        LedAnimation() {}

        // copy each animation so ports animate independently
        LedAnimation(LedAnimation ledAnimation) {
            ledAnimationCharging = new LedAnimate(ledAnimation.ledAnimationCharging);
            ledAnimationConfigurationRequired = new LedAnimate(ledAnimation.ledAnimationConfigurationRequired);
            ledAnimationPlugInBattery = new LedAnimate(ledAnimation.ledAnimationPlugInBattery);
            ledAnimationHighTempError = new LedAnimate(ledAnimation.ledAnimationHighTempError);
            ledAnimationPowerSupplyVoltageError = new LedAnimate(ledAnimation.ledAnimationPowerSupplyVoltageError);
            ledAnimationBatteryVoltageError = new LedAnimate(ledAnimation.ledAnimationBatteryVoltageError);
            ledAnimationBatteryChemistryError = new LedAnimate(ledAnimation.ledAnimationBatteryChemistryError);
            ledAnimationChargeTimeoutError = new LedAnimate(ledAnimation.ledAnimationChargeTimeoutError);
            ledAnimationTagError = new LedAnimate(ledAnimation.ledAnimationTagError);
            ledAnimationTagNoVError = new LedAnimate(ledAnimation.ledAnimationTagNoVError);
            ledAnimationOtherError = new LedAnimate(ledAnimation.ledAnimationOtherError);
            ledAnimationFirmware = new LedAnimate(ledAnimation.ledAnimationFirmware);
            ledAnimationBootloader = new LedAnimate(ledAnimation.ledAnimationBootloader);
            ledAnimationCharging = new LedAnimate(ledAnimation.ledAnimationCharging);
            ledAnimationNoCalibration = new LedAnimate(ledAnimation.ledAnimationNoCalibration);
            ledAnimationError = new LedAnimate(ledAnimation.ledAnimationError);
            currentLedAnimation = null;
        }
    }

    /**
     * One LED pattern: frames of flag bits, seconds per frame, the next frame's index and the time
     * the last frame was shown. The copy constructor shares the frame array and copies the
     * counters.
     */
    private class LedAnimate {
        int[] pattern;
        double stepInterval;
        int step;
        double lastUpdated;

        LedAnimate() {}

        LedAnimate(LedAnimate ledAnimate) {
            pattern = ledAnimate.pattern;
            stepInterval = ledAnimate.stepInterval;
            step = ledAnimate.step;
            lastUpdated = ledAnimate.lastUpdated;
        }
    }
}
