/*
 * Lets the user pick a battery capacity in mAh for a wizard step and copies it to the delegate's
 * core profile only when Next is chosen. The working value lives in _placeholderCapacity and
 * changes in three ways: dragging the seek bar, tapping or holding the increment and decrement
 * buttons, or typing a number into a dialog opened from the value label. Each path updates the
 * value and then moves the slider. Each slider change goes back through onProgressChanged, which
 * clamps the value and snaps it to 100 mAh steps before showing it. The range is 1000 to 5000 mAh,
 * widened to 15000 when the charger port reports LiPo.
 */
package com.garmevel.ezpeaklive.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.garmevel.ezpeaklive.util.StringUtil;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WizardCapacityFragment extends WizardDialogFragment {
    /**
     * Bounds in mAh; onActivityCreated copies one upper bound into _capacityMax. All are multiples
     * of kCapacityStep, so snapping to a step never leaves the range.
     */
    private static final int kCapacityNiMHMax = 5000;
    private static final int kCapacityLiPoMax = 15000;
    private static final int kCapacityMin = 1000;
    private static final int kCapacityStep = 100;

    /**
     * Both stay 0 until onActivityCreated sets them, and the slider math divides by their
     * difference, so it must not run before that.
     */
    private int _capacityMin;
    private int _capacityMax;

    /**
     * Working capacity shown in the label; it is loaded from the profile on creation and on each
     * resume, and written back only in nextButtonSelected.
     */
    private int _placeholderCapacity;

    /**
     * Bound to the looper of the thread that constructs the fragment; the timer thread posts
     * repeat steps through it, so value and slider updates run on that thread and not on the
     * timer's own.
     */
    private final Handler _slideTimerHandler = new Handler();
    private enum SlideState { Idle, Decrease, Increase };
    /**
     * Read by each queued repeat step when it runs; stopSliding resets it to Idle so a step
     * already posted does nothing.
     */
    private SlideState _slideState = SlideState.Idle;
    private Timer _slideTimer = null;
    private slideTimerTask _slideTimerTask = null;

    private TextView _titleTextView;
    private SeekBar _seekBar;
    private TextView _valueTextView;
    private ImageButton _decrementButton;
    private ImageButton _incrementButton;

    public WizardCapacityFragment ()
    {
        super();
        _trackingTitle = "wizard_capacity";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wizard_capacity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        if (view == null) {
            return;
        }

        _titleTextView = view.findViewById(R.id.fragment_wizard_capacity_title_textview);
        if (_titleTextView != null) {
            _titleTextView.setTypeface(MainActivity.typeface);
        }

        _valueTextView = view.findViewById(R.id.fragment_wizard_capacity_value_textview);
        if (_valueTextView != null) {
            _valueTextView.setTypeface(MainActivity.typeface);
            // Tapping the value opens a numeric entry dialog with the current value as hint;
            // digits only and at most 5 characters, so the parsed number is at most 99999.
            _valueTextView.setOnClickListener((View v) -> {
                final MainActivity sharedActivity = MainActivity.i;
                if (sharedActivity != null) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(sharedActivity);
                    dialogBuilder.setTitle(R.string.Capacity_Alert_EditValie_Title);
                    final EditText input = new EditText(sharedActivity);
                    input.setHint(String.format(Locale.getDefault(), "%d", _placeholderCapacity));
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                    dialogBuilder.setView(input);
                    dialogBuilder.setPositiveButton(R.string.Alert_Button_Save, (DialogInterface dialog, int which) -> {
                        Editable editableCapacity = input.getText();
                        if (editableCapacity != null) {
                            String capacity = editableCapacity.toString();
                            if (capacity.length() > 0) {
                                try {
                                    int newCapacity = Integer.parseInt(capacity);
                                    // An out-of-range entry leaves the value unchanged and shows a
                                    // toast naming the current min and max.
                                    if ((newCapacity >= _capacityMin) && (newCapacity <= _capacityMax)) {
                                        _placeholderCapacity = Math.min(_capacityMax, Math.max(_capacityMin, newCapacity));
                                    } else {
                                        if (_activity != null) {
                                            Toast.makeText(_activity,
                                                    String.format(Locale.getDefault(), StringUtil.loc(R.string.Android_CapacityValue), _capacityMin, _capacityMax),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    if (_activity != null) {
                                        Toast.makeText(_activity,
                                                String.format(Locale.getDefault(), StringUtil.loc(R.string.Android_CapacityValue), _capacityMin, _capacityMax),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        // Runs even after a rejected or empty entry and resyncs label and slider,
                        // locked like the repeat step. When the progress changes,
                        // onProgressChanged snaps typed values to steps: in the NiMH range 1234
                        // becomes progress at 234/4000 of Integer.MAX_VALUE, maps back just under
                        // 1234, truncates to 1233 and rounds to 1200.
                        synchronized (WizardCapacityFragment.this) {
                            updateSlider();
                        }
                    });
                    dialogBuilder.setNegativeButton(R.string.Alert_Button_Cancel, (DialogInterface dialog, int which) -> {

                    });
                    dialogBuilder.show();
                }
            });
        }

        _decrementButton = view.findViewById(R.id.fragment_wizard_capacity_decrement_button);
        if (_decrementButton != null) {
            _decrementButton.setOnTouchListener((View v, MotionEvent event) -> {
                boolean isConsumed = false;

                // A press steps once at once and then starts auto-repeat; release or cancel stops
                // it. Returning true for these actions means the button's own touch handling does
                // not see them.
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Run the decrease method right away.
                        this.decrease();
                        // Then start the timer.
                        this.startSliding(SlideState.Decrease);
                        isConsumed = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        // Stop the timers.
                        this.stopSliding();
                        isConsumed = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // Stop the timers.
                        this.stopSliding();
                        isConsumed = true;
                        break;

                    default:
                        break;
                }

                return isConsumed;
            });
            _decrementButton.setOnClickListener((View v) -> {
                this.stopSliding();
            });
        }

        _incrementButton = view.findViewById(R.id.fragment_wizard_capacity_increment_button);
        if (_incrementButton != null) {
            // Same as the decrement listener, using increase and the Increase state.
            _incrementButton.setOnTouchListener((View v, MotionEvent event) -> {
                boolean isConsumed = false;

                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Run the increase method right away.
                        this.increase();
                        // Then start the timer.
                        this.startSliding(SlideState.Increase);
                        isConsumed = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        // Stop the timers.
                        this.stopSliding();
                        isConsumed = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // Stop the timers.
                        this.stopSliding();
                        isConsumed = true;
                        break;

                    default:
                        break;
                }

                return isConsumed;
            });
            _incrementButton.setOnClickListener((View v) -> {
                this.stopSliding();
            });
        }

        _seekBar = view.findViewById(R.id.fragment_wizard_capacity_seekbar);
        if (_seekBar != null) {
            // On press the parent is told not to intercept later touches, so a scrolling container
            // cannot take over the drag; this is lifted on release. The event is then passed to
            // the seek bar's own handler and always reported as consumed.
            _seekBar.setOnTouchListener((View v, MotionEvent event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                v.onTouchEvent(event);
                return true;
            });
            _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Treats progress as a fraction of Integer.MAX_VALUE, maps it onto the range,
                    // clamps, then rounds to the nearest 100 mAh (half up, so 1250 gives 1300). In
                    // the NiMH range, half of Integer.MAX_VALUE gives 4000 × 0.5 + 1000 = 3000.
                    // The rounding also absorbs cast truncation: 3000 is set as progress
                    // 1073741823, which maps back to about 2999.9999, casts to 2999 and rounds to
                    // 3000.
                    double capacityRange = _capacityMax - _capacityMin;
                    _placeholderCapacity = (int)(capacityRange * ((double)progress / (double)Integer.MAX_VALUE) + _capacityMin);
                    _placeholderCapacity = Math.min(Math.max(_placeholderCapacity, _capacityMin), _capacityMax);
                    _placeholderCapacity = (int)(Math.round((float)_placeholderCapacity / kCapacityStep) * kCapacityStep);
                    _valueTextView.setText(String.format(Locale.getDefault(),"%1$dmAh", _placeholderCapacity));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // Set after the listeners exist but before the normalization below divides by the range
        // and before setProgress fires onProgressChanged, which scales by it.
        _capacityMin = kCapacityMin;
        _capacityMax = kCapacityNiMHMax;
        if ((chargerPort != null) && chargerPort.isLiPoDetected()) {
            _capacityMax = kCapacityLiPoMax;
        }

        // Without a delegate or profile the previous value stays, 0 at first, which the clamp
        // raises to 1000.
        if ((delegate != null) && (delegate.coreProfile != null)) {
            _placeholderCapacity = delegate.coreProfile.get_capacityValue();
        }
        _placeholderCapacity = Math.min(Math.max(_placeholderCapacity, _capacityMin), _capacityMax);
        _valueTextView.setText(String.format(Locale.getDefault(),"%1$dmAh", _placeholderCapacity));
        if (delegate != null) {
            delegate.wizardAllowProgress((_placeholderCapacity >= _capacityMin) && (_placeholderCapacity <= _capacityMax));
        }
        {
            // Inverse of onProgressChanged: the value's fraction of the range scaled to
            // Integer.MAX_VALUE, so 1000 gives progress 0 and the upper bound gives
            // Integer.MAX_VALUE.
            double normalizedValue = (double)(_placeholderCapacity - _capacityMin) / (_capacityMax - _capacityMin);
            _seekBar.setProgress((int)(normalizedValue * Integer.MAX_VALUE));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads from the profile on every resume, so a change not yet saved through Next is
        // replaced by the stored value, then repeats the clamp and slider sync from
        // onActivityCreated.
        if ((delegate != null) && (delegate.coreProfile != null)) {
            _placeholderCapacity = delegate.coreProfile.get_capacityValue();
        }
        _placeholderCapacity = Math.min(Math.max(_placeholderCapacity, _capacityMin), _capacityMax);
        _valueTextView.setText(String.format(Locale.getDefault(),"%1$dmAh", _placeholderCapacity));
        if (delegate != null) {
            delegate.wizardAllowProgress((_placeholderCapacity >= _capacityMin) && (_placeholderCapacity <= _capacityMax));
        }
        {
            double normalizedValue = (double)(_placeholderCapacity - _capacityMin) / (_capacityMax - _capacityMin);
            _seekBar.setProgress((int)(normalizedValue * Integer.MAX_VALUE));
        }
        updateUI();
    }

    /**
     * Writes the label first; moving the slider may then trigger onProgressChanged, which rewrites
     * both value and label to the nearest step.
     */
    private void updateSlider() {
        _valueTextView.setText(String.format(Locale.getDefault(),"%1$dmAh", _placeholderCapacity));
        double normalizedValue = (double)(_placeholderCapacity - _capacityMin) / (_capacityMax - _capacityMin);
        _seekBar.setProgress((int)(normalizedValue * Integer.MAX_VALUE));
    }

    /**
     * Any running timer is cancelled first, so at most one repeat timer exists; Idle only cancels.
     * Otherwise a non-daemon timer waits 500 ms and then fires every 75 ms, about 13 steps of 100
     * mAh a second.
     */
    private void startSliding(SlideState slideState) {
        this._slideState = slideState;

        if (_slideTimer != null) {
            _slideTimer.cancel();

            _slideTimerTask.cancel();

            _slideTimer    = null;
            _slideTimerTask = null;
        }

        if (slideState != SlideState.Idle) {
            _slideTimerTask = new slideTimerTask();
            _slideTimer = new Timer(false);
            // Half second delay, then every 75 ms.
            _slideTimer.schedule(_slideTimerTask, 500, 75);
        }
    }

    /**
     * Idle is set before cancelling because a step already handed to the handler can still run; it
     * then sees Idle and does nothing.
     */
    private void stopSliding() {
        this._slideState = SlideState.Idle;

        if (_slideTimer != null) {
            _slideTimer.cancel();

            _slideTimerTask.cancel();

            _slideTimer    = null;
            _slideTimerTask = null;
        }
    }

    /**
     * Runs on the timer's thread and only posts; the step itself reaches the same handler, runs
     * synchronized on the fragment like the dialog save, and chooses increase or decrease from
     * _slideState at that moment.
     */
    class slideTimerTask extends TimerTask {

        private final Runnable _runnable = () -> _slideTimerHandler.post(() -> {
            synchronized (WizardCapacityFragment.this) {
                switch (_slideState) {
                    default:
                        break;

                    case Increase:
                        increase();
                        break;

                    case Decrease:
                        decrease();
                        break;
                }
            }
        });

        @Override
        public void run() {
            _slideTimerHandler.post(_runnable);
        }
    }

    /**
     * Clamped step: holding at the max keeps the value there and resyncs the slider on each tick.
     */
    private void increase() {
        _placeholderCapacity = Math.min(_placeholderCapacity + kCapacityStep, _capacityMax);
        updateSlider();
    }

    private void decrease() {
        _placeholderCapacity = Math.max(_placeholderCapacity - kCapacityStep, _capacityMin);
        updateSlider();
    }

    /**
     * Copies the working value into the profile; no other method here writes the capacity.
     */
    @Override
    public void nextButtonSelected() {
        if ((delegate != null) && (delegate.coreProfile != null)) {
            delegate.coreProfile.set_capacityValue(_placeholderCapacity);
        }
    }

    private void updateUI() {

    }
}
