/*
 * Lets the user pick a charge current in amps between a fixed 1.0 A floor and a ceiling taken from
 * the wizard's profile and charger port. Three linked controls set it: a seek bar, hold-to-repeat
 * plus and minus buttons, and a tap-to-type dialog. The buttons and the dialog edit
 * _placeholderChargeRate and then call updateSlider, which moves the seek bar. The seek bar's
 * change listener maps progress back to a value rounded to 0.1 and redraws the text and the masked
 * bar. Button repeats are timed on a Timer thread but applied through the Handler under the
 * fragment lock the dialog also takes, and nextButtonSelected writes the final value into the
 * profile.
 */
package com.garmevel.ezpeaklive.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.customviews.HorizontalMaskedView;
import com.garmevel.ezpeaklive.util.StringUtil;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WizardChargeRateFragment extends WizardDialogFragment {

    private enum SlideState {
        Idle,
        Decrease,
        Increase
    }

    /**
     * Receives each repeat tick from the Timer thread, so the step and the view updates run
     * through this handler's looper and not on the timer thread.
     */
    private final Handler _slideTimerHandler = new Handler();
    /**
     * Direction of the current hold, read by every tick; setting it to Idle turns ticks that are
     * already queued into no-ops.
     */
    private SlideState _slideState = SlideState.Idle;
    /**
     * The timer and its task are created and cleared together by startSliding and stopSliding, and
     * are non-null only while a button is held.
     */
    private Timer _slideTimer = null;
    private slideTimerTask _slideTimerTask = null;
    /**
     * Ceiling in amps, set in onActivityCreated; the dialog, the buttons and the seek bar mapping
     * all keep the rate at or below it.
     */
    private double _chargeRateMax;
    private double _chargeRateMin;
    /**
     * Working rate in amps, shown as "%1.1fA"; it reaches the profile only when nextButtonSelected
     * runs.
     */
    private double _placeholderChargeRate;
    private TextView _titleTextView;
    private TextView _valueTextView;
    private ImageButton _incrementButton;
    private ImageButton _decrementButton;
    private SeekBar _seekBar;
    private HorizontalMaskedView _maskedView;


    public WizardChargeRateFragment() {
        _trackingTitle = "wizard_charge_rate";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wizard_charge_rate, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        if (v == null) {
            return;
        }
        _titleTextView = v.findViewById(R.id.fragment_wizard_charge_rate_title_textview);
        if (_titleTextView != null) {
            _titleTextView.setTypeface(MainActivity.typeface);
        }

        _valueTextView = v.findViewById(R.id.fragment_wizard_charge_rate_value_textview);
        if (_valueTextView != null) {
            _valueTextView.setTypeface(MainActivity.typeface);
            // Tapping the value opens a dialog for typing an exact rate, with the current rate to
            // one decimal as the hint.
            _valueTextView.setOnClickListener(view -> {
                MainActivity activity = MainActivity.i;
                if (activity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.ChargeRate_Alert_EditChargeRate_Title);
                    final EditText input = new EditText(activity);
                    input.setTextLocale(Locale.getDefault());
                    input.setHint(String.format(Locale.getDefault(), "%1.1f",
                            _placeholderChargeRate));
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    // Only digits, '.' and ',' can be typed, and the filter below allows at most
                    // five characters, e.g. "12.5".
                    input.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                    builder.setView(input);
                    builder.setPositiveButton(R.string.Alert_Button_Save,
                            (dialog, which) -> {
                                Editable text = input.getText();
                                if (text != null) {
                                    String result = text.toString();
                                    if (result.length() > 0) {
                                        try {
                                            // Float.parseFloat takes '.' as the decimal point, and
                                            // text it cannot parse shows the same range message as
                                            // an out-of-range value. For example, with min 1 and
                                            // max 5, typing 7 leaves the rate unchanged and shows
                                            // the range toast.
                                            final double value = Float.parseFloat(result);
                                            // Only a value inside [min, max] is stored, so the
                                            // clamp that follows leaves it unchanged.
                                            if (!(value < _chargeRateMin)) {
                                                if (!(value > _chargeRateMax)) {
                                                    _placeholderChargeRate = Math.min(_chargeRateMax,
                                                            Math.max(_chargeRateMin, value));
                                                } else {
                                                    Toast.makeText(_activity, String.format(
                                                            Locale.getDefault(),
                                                            StringUtil.loc(R.string.Android_ChargeRateValue),
                                                            _chargeRateMin, _chargeRateMax), Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(_activity, String.format(
                                                        Locale.getDefault(),
                                                        StringUtil.loc(R.string.Android_ChargeRateValue),
                                                        _chargeRateMin, _chargeRateMax), Toast.LENGTH_LONG).show();
                                            }
                                        } catch (NumberFormatException e) {
                                            Toast.makeText(_activity, String.format(
                                                    Locale.getDefault(),
                                                    StringUtil.loc(R.string.Android_ChargeRateValue),
                                                    _chargeRateMin, _chargeRateMax), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                // The slider is refreshed even when nothing was stored, while
                                // holding the fragment lock that the repeat ticks also take.
                                synchronized (WizardChargeRateFragment.this) {
                                    updateSlider();
                                }
                            });
                    builder.setNegativeButton(R.string.Alert_Button_Cancel,
                            (dialog, which) -> {
                            });
                    builder.show();
                }
            });
        }

        _decrementButton = v.findViewById(R.id.fragment_wizard_charge_rate_decrement_button);
        if (_decrementButton != null) {
            // A press steps once at once and starts the repeat; release or cancel stops it.
            // Returning true for ACTION_DOWN is what keeps the later events of the gesture coming
            // to this listener.
            _decrementButton.setOnTouchListener((v1, event) -> {
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        decrease();
                        startSliding(SlideState.Decrease);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopSliding();
                        return true;
                    default:
                        break;
                }
                return false;
            });
            _decrementButton.setOnClickListener(view -> stopSliding());
        }

        _incrementButton = v.findViewById(R.id.fragment_wizard_charge_rate_increment_button);
        if (_incrementButton != null) {
            // Mirrors the decrement button with a +0.1 step.
            _incrementButton.setOnTouchListener((v12, event) -> {
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        increase();
                        startSliding(SlideState.Increase);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopSliding();
                        return true;
                    default:
                        break;
                }
                return false;
            });
            _incrementButton.setOnClickListener(view -> stopSliding());
        }

        _seekBar = v.findViewById(R.id.fragment_wizard_charge_rate_seekbar);
        if (_seekBar != null) {
            // Stops a scrolling parent from taking over a drag that starts on the bar. Every event
            // is still passed to the seek bar's own onTouchEvent and then consumed.
            _seekBar.setOnTouchListener((seekBarView, event) -> {
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.
                        seekBarView.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        seekBarView.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    default:
                        break;
                }

                // Handle seekbar touch events.
                seekBarView.onTouchEvent(event);
                return true;
            });

            _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress is read as a fraction of Integer.MAX_VALUE. With min 1 and max 5,
                    // progress at half of Integer.MAX_VALUE gives pct 0.5 and a rate of 3.0.
                    final double pct = (double) progress / (double) Integer.MAX_VALUE;
                    _maskedView.setPct((float) pct);
                    _placeholderChargeRate = (_chargeRateMax - _chargeRateMin) * pct + _chargeRateMin;
                    _placeholderChargeRate = Math.min(Math.max(_placeholderChargeRate, _chargeRateMin), _chargeRateMax);
                    // Rounds to one decimal: 2.345 becomes round(23.45) = 23, then 23 / 10 = 2.3.
                    // The divisor is a float, so the quotient has float precision before it is
                    // widened back to double.
                    _placeholderChargeRate = Math.round(_placeholderChargeRate * 10.) / 10.f;
                    _valueTextView.setText(String.format(Locale.getDefault(), "%1.1fA",
                            _placeholderChargeRate));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        _maskedView = v.findViewById(R.id.fragment_wizard_charge_rate_maskedview);
        if (_maskedView != null) {
            _maskedView.setPct(0);
        }

        // Bounds and the starting rate come from the wizard's profile. Capacity is divided by 1000
        // before it goes to chargeRateMax, e.g. 2200 becomes 2.2.
        if (delegate != null && delegate.coreProfile != null) {
            // Get the pack capacity.

            final double packCapacity = (double) delegate.coreProfile.get_capacityValue() / 1000.f;

            // Get the max charge rate based on pack capacity and cells.

            if (chargerPort.isId()) {
                // When isId() is true, the ceiling is the larger of the profile's current value
                // and a battery-config floor, then capped by chargeRateMax. For example, charge
                // current 20 and a 3000 mAh rating give max(20, 60) / 10 = 6.0; with a profile
                // value of 4.0 and a chargeRateMax of 8.0, the ceiling is min(6.0, 8.0) = 6.0.
                double minChargeRate = 1.f;
                if (chargerPort.batteryConfig != null) {
                    minChargeRate = Math.max((double) chargerPort.batteryConfig.get_charge_current(),
                            chargerPort.batteryConfig.get_mah_rating() * 0.02) / 10.f;
                }
                _chargeRateMax = Math.max(delegate.coreProfile.get_currentValue(), minChargeRate);
                _chargeRateMax = Math.min(_chargeRateMax,
                        chargerPort.chargeRateMax(packCapacity, delegate.coreProfile.get_cellsValue()));
                _placeholderChargeRate = delegate.coreProfile.get_currentValue();
            } else {
                // Otherwise the ceiling is delegate.chargerPort's chargeRateMax alone, and the
                // rate starts at that ceiling.
                _chargeRateMax = delegate.chargerPort.chargeRateMax(packCapacity, delegate.coreProfile.get_cellsValue());
                _placeholderChargeRate = _chargeRateMax;
            }
        }
        // The floor is 1.0 A on either path.
        _chargeRateMin = 1.f;
        _valueTextView.setText(String.format(Locale.getDefault(), "%1.1fA",
                _placeholderChargeRate));
        // Inverse of the seek bar mapping: with min 1, max 5 and a rate of 3.0, pct is 0.5 and
        // progress is half of Integer.MAX_VALUE.
        double pct = (_placeholderChargeRate - _chargeRateMin)
                / (_chargeRateMax - _chargeRateMin);
        _seekBar.setProgress((int) ((double) Integer.MAX_VALUE * pct));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }


    /**
     * Pushes _placeholderChargeRate onto the text and the seek bar. When the progress changes,
     * onProgressChanged derives the rate back from it, so the stored value becomes the slider's
     * value rounded to 0.1.
     */
    private void updateSlider() {
        _valueTextView.setText(String.format(Locale.getDefault(), "%1.1fA",
                _placeholderChargeRate));
        double pct = (_placeholderChargeRate - _chargeRateMin)
                / (_chargeRateMax - _chargeRateMin);
        _seekBar.setProgress((int) ((double) Integer.MAX_VALUE * pct));
    }

    /**
     * Cancels any running timer before making a new one, so repeated presses leave only one timer
     * stepping the rate. The new timer fires first after 500 ms and then every 75 ms, e.g. a
     * one-second hold gives the press step plus about seven repeats.
     */
    private void startSliding(SlideState state) {
        _slideState = state;
        if (_slideTimer != null) {
            _slideTimer.cancel();
            _slideTimerTask.cancel();
            _slideTimer = null;
            _slideTimerTask = null;
        }
        if (_slideState != SlideState.Idle) {
            _slideTimerTask = new slideTimerTask();
            _slideTimer = new Timer(false);
            _slideTimer.schedule(_slideTimerTask, 500, 75);
        }
    }

    /**
     * Idle is set before cancelling because a tick already posted to the handler still runs; it
     * then finds Idle and does nothing.
     */
    private void stopSliding() {
        _slideState = SlideState.Idle;
        if (_slideTimer != null) {
            _slideTimer.cancel();
            _slideTimerTask.cancel();
            _slideTimer = null;
            _slideTimerTask = null;
        }
    }

    /**
     * Steps +0.1 A, capped at the ceiling, e.g. 4.95 becomes 5.0, not 5.05, when the ceiling is
     * 5.0.
     */
    private void increase() {
        _placeholderChargeRate = Math.min(_placeholderChargeRate + 0.1, _chargeRateMax);
        updateSlider();
    }

    /**
     * Steps -0.1 A, held at or above the floor.
     */
    private void decrease() {
        _placeholderChargeRate = Math.max(_placeholderChargeRate - 0.1, _chargeRateMin);
        updateSlider();
    }

    private void updateUI() {
    }


    /**
     * run executes on the Timer's thread and only posts to the handler. The posted runnable posts
     * a second one to the same handler, which takes the fragment lock and applies one step in the
     * current slide direction.
     */
    class slideTimerTask extends TimerTask {
        @Override
        public void run() {
            _slideTimerHandler.post(_runnable);
        }

        private final Runnable _runnable = () -> {
            _slideTimerHandler.post(() -> {
                synchronized (WizardChargeRateFragment.this) {
                    switch (_slideState) {
                        case Decrease:
                            decrease();
                            break;
                        case Increase:
                            increase();
                            break;
                        default:
                            break;
                    }
                }
            });
        };
    }

    @Override
    public void nextButtonSelected() {
        if (delegate != null && delegate.coreProfile != null) {
            // The rate is stored as a float in the profile's current value.
            delegate.coreProfile.set_currentValue((float)_placeholderChargeRate);
        }
    }
}
