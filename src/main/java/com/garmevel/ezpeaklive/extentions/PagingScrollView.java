/*
 * Scroll view that moves between whole pages, each one view height tall in Vertical orientation or
 * one view width wide in Horizontal. The constructor reads the page count and orientation from XML
 * attributes, then sets the page count from a testing flag in the shared settings. Flings past a
 * small velocity step one page, a finger lift snaps to the nearest page, and scrollUp, scrollDown
 * and scrollToPage move by index. Every move animates over 400 ms. No listener is told of page
 * changes; callers read currentPage.
 */
package com.garmevel.ezpeaklive.extentions;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.R;

import java.util.Locale;

public class PagingScrollView extends ScrollView implements View.OnTouchListener, GestureDetector.OnGestureListener {

    final String TAG = this.getClass().getSimpleName();
    private int _pages = 0;
    private int _currentPage;
    /**
     * Fraction of the maximum fling velocity needed to step a page, half the threshold used by the
     * horizontal scroller.
     */
    private static final float kSwipeThresholdVelocity = 0.001f;
    private static final float kSwipeMinDistance = 30;
    private static final float kSwipePageOnFactor = 10;

    public enum Orientation {
        Vertical,
        Horizontal
    }
    private Orientation _orientation = Orientation.Vertical;
    private GestureDetector _gestureDetector;

    public PagingScrollView(final Context context) {
        this(context, null);
    }

    public PagingScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            // Attributes are read only outside the layout editor, which also skips the gesture
            // setup below.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PagingScrollView);
            if (typedArray.hasValue(R.styleable.PagingScrollView_pages)) {
                _pages = typedArray.getInt(R.styleable.PagingScrollView_pages, 0);
            }
            if (typedArray.hasValue(R.styleable.PagingScrollView_pageOrientation)) {
                int value = typedArray.getInt(R.styleable.PagingScrollView_pageOrientation, 0);
                // Index 0 is already the default, so only 1 (Horizontal) changes it; any other
                // value keeps Vertical.
                if (value > 0 && value < Orientation.values().length)
                    _orientation = Orientation.values()[value];
            }

            // Recycled once both attributes are read, as TypedArray requires.
            typedArray.recycle();

            // Three pages when kKey_Testing_Enabled is true and two otherwise; this replaces any
            // count read from the pages attribute.
            _pages = MainViewModel.i.sharedSettings.getBoolean("kKey_Testing_Enabled", false) ? 3 : 2;

            _gestureDetector = new GestureDetector(context, this);
            // The view listens to its own touches so that paging takes the place of free
            // scrolling.
            this.setOnTouchListener(this);

            // Places the vertical scrollbar on the left edge.
            setVerticalScrollbarPosition(SCROLLBAR_POSITION_LEFT);
        }
        _currentPage = 0;
    }

    public void setPages(int value) { _pages = value; }
    public int pages() { return _pages; }

    public void setOrientation(Orientation value) { _orientation = value; }
    public Orientation orientation() { return _orientation; }

    public void scrollToPage(int value) {
        // Clamped to the range 0 to pages-1, e.g. with 2 pages a request for 4 becomes page 1; no
        // page-changed event is sent.
        _currentPage = Math.max(0,Math.min(value, _pages - 1));
        scrollToPage();
    }

    private void scrollToPage() {
        if (_orientation == Orientation.Vertical) {
            // Applying COMPLEX_UNIT_PX leaves the value unchanged, so one page is exactly the
            // view's height in pixels.
            float pageHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getHeight(),
                    getResources().getDisplayMetrics());
            ObjectAnimator animation = ObjectAnimator.ofInt(this, "scrollY", ((int) pageHeightPx) * _currentPage);
            animation.setDuration(400);
            animation.start();
        }
        else if (_orientation == Orientation.Horizontal) {
            float pageWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getWidth(),
                    getResources().getDisplayMetrics());
            ObjectAnimator animation = ObjectAnimator.ofInt(this, "scrollX", ((int) pageWidthPx) * _currentPage);
            animation.setDuration(400);
            animation.start();
        }
        MainViewModel.i.log(Log.DEBUG, TAG, String.format("Current page = %d", _currentPage));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A recognised fling takes priority and skips the snap logic.
        if (_gestureDetector.onTouchEvent(event)) {
            return true;
        }

        if (_orientation == Orientation.Vertical) {
            float offset = getScrollY();
            switch(event.getAction()){
                case MotionEvent.ACTION_MOVE:
                    // Returning true for moves consumes them, so the base ScrollView does not
                    // scroll on them itself.
                    return true;
                case MotionEvent.ACTION_UP:
                    // Posted so the snap runs after this event's dispatch, using the offset
                    // captured above rather than a fresh one.
                    post(() -> {
                        float scalePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getHeight(),
                                getResources().getDisplayMetrics());
                        MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.getDefault(),"Action UP %1.1f", offset));
                        // Rounds to the nearest page: offset 1300 with height 800 gives 1.625 +
                        // 0.5 = 2.125, so page 2.
                        _currentPage = (int)((offset/scalePx) + 0.5f);
                        scrollToPage();
                    });
                    return true;
            }
        }
        else if (_orientation == Orientation.Horizontal) {
            float offset = getScrollX();
            switch(event.getAction()){
                case MotionEvent.ACTION_MOVE:
                    return true;
                case MotionEvent.ACTION_UP:
                    post(() -> {
                        float scalePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getWidth(),
                                getResources().getDisplayMetrics());

                        MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.getDefault(),"Action UP %1.1f", offset));
                        _currentPage = (int)((offset/scalePx) + 0.5f);
                        scrollToPage();
                    });
                    return true;
            }
        }
        // Down events and other actions return false so they reach the ScrollView's own handling.
        return false;
    }

    public void scrollUp() {
        // Both steps go through scrollToPage's clamp, so stepping up from page 0 or down from the
        // last page re-animates to the same page.
        scrollToPage(_currentPage - 1);
    }

    public void scrollDown() {
        scrollToPage(_currentPage + 1);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float maxVelocity = (float)ViewConfiguration.get(MainActivity.i).getScaledMaximumFlingVelocity();
        float normalizedVelocityX = velocityX / maxVelocity;
        float normalizedVelocityY = velocityY / maxVelocity;
        if (_orientation == Orientation.Vertical) {
            if (Math.abs(normalizedVelocityY) >= kSwipeThresholdVelocity) {
                // Positive Y velocity means the finger moved down, which goes back one page;
                // negative velocity advances one page, clamped to the last page.
                if (normalizedVelocityY > 0) {
                    _currentPage = Math.max(0, _currentPage - 1);
                    scrollToPage();
                    return true;
                } else {
                    _currentPage = Math.min(_currentPage + 1, _pages - 1);
                    scrollToPage();
                    return true;
                }
            }
        } else if (_orientation == Orientation.Horizontal) {
            if (Math.abs(normalizedVelocityX) >= kSwipeThresholdVelocity) {
                // In Horizontal mode, a negative X velocity (finger moving left) goes to the next
                // page, as in CustomHorizontalScrollView.
                if (normalizedVelocityX < 0) {
                    _currentPage = Math.min(_currentPage + 1, _pages - 1);
                    scrollToPage();
                    return true;
                } else {
                    _currentPage = Math.max(0, _currentPage - 1);
                    scrollToPage();
                    return true;
                }
            }
        }
        // Slow flings return false, so onTouch goes on to snap on release instead.
        return false;
    }

    public int currentPage() {
        return _currentPage;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
