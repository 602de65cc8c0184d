/*
 * Shows the app's top status bar and passes its taps to a delegate. The constructor inflates the
 * bar layout into this view, publishes the instance in the static i and captures MainViewModel.i.
 * onSetup must then run before setMode, the button handlers or handleNotification, because it
 * looks up the child views they use and registers with the notification center. setMode switches
 * between a logo-with-buttons look and a titled look. Menu and notification taps ask the delegate
 * whether their panel is now selected and set the two buttons' opacity to match. A delegate must
 * be set before the first menu or notification tap, because those handlers call it without a null
 * check.
 */
package com.garmevel.ezpeaklive.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.NotificationObserver;
import com.garmevel.ezpeaklive.R;

import java.util.HashMap;

public class StatusbarView extends LinearLayout implements NotificationObserver {

    final String TAG = this.getClass().getSimpleName();

    public enum StatusbarMode {
        Home,
        Secondary,
        NoActionTitles
    };
    /**
     * Last mode passed to setMode; null until onSetup calls setMode(Home).
     */
    public StatusbarMode _mode;
    public StatusbarMode mode() {
        return _mode;
    }
    boolean _wasConnected;
    boolean _polling;

    /**
     * Most recently constructed instance; each new StatusbarView replaces it.
     */
    public static StatusbarView i;

    MainViewModel _mainViewModel;
    MainActivity _activity;

    LinearLayout _menuImageContainer;
    TextView _menuTextView;
    LinearLayout _notificationImageContainer;
    TextView _notificationTextView;
    ImageView _logoImageView;
    ImageView _testerImageView;
    TextView _titleTextView;
    TextView _backTextView;

    private View _view;

    public StatusbarView(Context context) {
        this(context, null);
    }

    public StatusbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot true the inflated views become children of this LinearLayout, so _view
        // is this view itself and later findViewById calls search those children.
        _view = LayoutInflater.from(context).inflate(R.layout.view_statusbar, this, true);
        this.i = this;
        // Captured once at construction, so the view model must already exist when this view is
        // inflated for onSetup to register observers.
        this._mainViewModel = MainViewModel.i;
    }

    public void onSetup(MainActivity activity) {

        // Returns early if the constructor produced no root view, leaving every child field null.
        if (_view == null)
            return;

        this._activity = activity;
        // Registers for both names, but handleNotification acts only on tester-mode changes.
        if (_mainViewModel != null && _mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.addObserver(this, "NotifyBluetoothStateChanged");
            _mainViewModel.notificationCenter.addObserver(this, "NotifyTesterModeChanged");
        }

        _titleTextView = (TextView) _view.findViewById(R.id.view_statusbar_title_textview);
        if (_titleTextView != null) {
            _titleTextView.setTypeface(MainActivity.typeface);
        }

        _backTextView = (TextView) _view.findViewById(R.id.view_statusbar_back_textview);
        if (_backTextView != null) {
            _backTextView.setTypeface(MainActivity.typeface);
            _backTextView.setOnClickListener(view -> {
                // Inside the lambda this is the StatusbarView, so the delegate read is guarded by
                // the view's own monitor; with no delegate set the tap does nothing.
                synchronized (this) {
                    if (_delegate != null) { _delegate.backButtonTouched(); }
                }
            });
        }

        _menuImageContainer = (LinearLayout) _view.findViewById(R.id.view_statusbar_menu_image_container);
        if (_menuImageContainer != null) {
            // Opacity 0.5 marks a button as unselected and 1.0 as selected; both buttons start
            // unselected.
            _menuImageContainer.setAlpha(0.5f);
            // The icon container and the label of each button share one handler, so a tap on
            // either one toggles the same state.
            _menuImageContainer.setOnClickListener(view -> menuButtonTouched());
        }

        _menuTextView = (TextView) _view.findViewById(R.id.view_statusbar_menu_textview);
        if (_menuTextView != null) {
            _menuTextView.setAlpha(0.5f);
            _menuTextView.setTypeface(MainActivity.typeface);
            _menuTextView.setOnClickListener(view -> menuButtonTouched());
        }

        _notificationImageContainer = (LinearLayout) _view.findViewById(R.id.view_statusbar_notification_image_container);
        if (_notificationImageContainer != null) {
            _notificationImageContainer.setAlpha(0.5f);
            _notificationImageContainer.setOnClickListener(view -> notificationButtonTouched());
        }

        _notificationTextView = (TextView) _view.findViewById(R.id.view_statusbar_notification_textview);
        if (_notificationTextView != null) {
            _notificationTextView.setAlpha(0.5f);
            _notificationTextView.setTypeface(MainActivity.typeface);
            _notificationTextView.setOnClickListener(view -> notificationButtonTouched());
            ViewTreeObserver vto = _notificationTextView.getViewTreeObserver();

            // Scales the menu and notification text to fit the notification text view once laid out
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Set after the first sizing so later layout passes, including any triggered by
                // setTextSize itself, leave the size alone.
                boolean runOnce = false;

                int getPx(final int dimensionDp) {
                    return (int) (dimensionDp * _activity.getResources().getDisplayMetrics().density + 0.5f);
                }

                // Converts pixels to dp by dividing by densityDpi/160, e.g. 540 px at 480 dpi
                // gives 540 / 3 = 180 dp.
                float getDp(final int dimensionPixels) {
                    float density = _activity.getResources().getDisplayMetrics().densityDpi;
                    float dp = dimensionPixels / (density / 160f);
                    return dp;
                }

                @Override
                public void onGlobalLayout() {
                    if (runOnce)
                        return;

                    float estimatedDpPerLetter = 18f;
                    int maxTextSizeDp = 20;
                    float startingWidthDp = getDp(_notificationTextView.getWidth());
                    String text = _notificationTextView.getText().toString();
                    int letterCount = text.length();
                    float estimatedWidth = estimatedDpPerLetter * letterCount;
                    // Assumes 18 dp per letter at the 20 dp maximum and scales down in proportion,
                    // e.g. 180 dp wide with 12 letters gives 180 / 216 * 20 = 16.7 dp, while 6
                    // letters gives 33.3 and is capped at 20; empty text with a nonzero width
                    // makes the ratio infinite, which the cap turns into 20.
                    float textSizeDp = Math.min(maxTextSizeDp, startingWidthDp / estimatedWidth * maxTextSizeDp);

                    _notificationTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
                    // The menu label takes the same size so both labels match, even though only
                    // the notification label was measured.
                    _menuTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
                    runOnce = true;
                }
            });
        }

        _testerImageView = (ImageView) _view.findViewById(R.id.view_statusbar_tester_imageview);
        if (_testerImageView != null) {
            // INVISIBLE rather than GONE keeps the icon's space in the layout, so the bar does not
            // shift when tester mode toggles.
            _testerImageView.setVisibility(_mainViewModel.testerMode() ? View.VISIBLE : View.INVISIBLE);
        }

        _logoImageView = (ImageView) _view.findViewById(R.id.view_statusbar_logo_imageview);

        // Relies on every view looked up above, since setMode uses them without null checks.
        setMode(StatusbarMode.Home);
    }

    /**
     * Logo and title alternate: after this call exactly one of the two is visible.
     */
    public void showLogo(boolean show) {
        if (_logoImageView != null) {
            _logoImageView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        if (_titleTextView != null) {
            _titleTextView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void setTitle(String title) {
        if (_titleTextView == null) return;
        _titleTextView.setText(title);
    }

    public void showBackButton(boolean show) {
        if (_backTextView == null) return;
        _backTextView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    void updateUI() {
    }

    /**
     * Only Home hides the back button; Secondary and NoActionTitles leave its visibility as it
     * was.
     */
    public void setMode(StatusbarMode mode) {
        _mode = mode;
        switch (mode) {
            case Home:
                _menuTextView.setVisibility(View.VISIBLE);
                _notificationTextView.setVisibility(View.VISIBLE);
                _logoImageView.setVisibility(View.VISIBLE);
                _titleTextView.setVisibility(View.INVISIBLE);
                _backTextView.setVisibility(View.INVISIBLE);
                break;
            case Secondary:
                _menuTextView.setVisibility(View.INVISIBLE);
                _notificationTextView.setVisibility(View.INVISIBLE);
                _logoImageView.setVisibility(View.INVISIBLE);
                _titleTextView.setVisibility(View.VISIBLE);
                break;
            case NoActionTitles:
                _menuTextView.setVisibility(View.VISIBLE);
                _notificationTextView.setVisibility(View.VISIBLE);
                _logoImageView.setVisibility(View.VISIBLE);
                _titleTextView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * The delegate's return value is the new selected state; touching either button always dims
     * the other, so at most one is bright at a time.
     */
    void menuButtonTouched() {
        boolean selected = _delegate.menuButtonTouched();
        _menuImageContainer.setAlpha(selected ? 1.0f : 0.5f);
        _menuTextView.setAlpha(selected ? 1.0f : 0.5f);
        _notificationImageContainer.setAlpha(0.5f);
        _notificationTextView.setAlpha(0.5f);
    }

    void notificationButtonTouched() {
        boolean selected = _delegate.notificationButtonTouched();
        _notificationImageContainer.setAlpha(selected ? 1.0f : 0.5f);
        _notificationTextView.setAlpha(selected ? 1.0f : 0.5f);
        _menuImageContainer.setAlpha(0.5f);
        _menuTextView.setAlpha(0.5f);
    }

    /**
     * The two boolean methods return whether that panel is now selected, which drives the button
     * opacity.
     */
    public interface StatusbarDelegate {
        boolean menuButtonTouched();
        boolean notificationButtonTouched();
        void backButtonTouched();
    }
    StatusbarDelegate _delegate;
    public void setDelegate(StatusbarDelegate delegate) {
        this._delegate = delegate;
    }

    @Override
    public void handleNotification(String notificationName, HashMap<String, Object> userInfo) {

        // Unhandled names, including NotifyBluetoothStateChanged, fall through with no effect.
        switch (notificationName) {
            case "NotifyTesterModeChanged":
                _testerImageView.setVisibility(_mainViewModel.testerMode() ? View.VISIBLE : View.INVISIBLE);
                break;
        }
    }
}
