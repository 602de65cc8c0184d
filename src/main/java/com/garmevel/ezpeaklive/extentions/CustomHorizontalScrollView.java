/*
 * Horizontal scroller that snaps its content to whole pages, each as wide as the view. Pages are
 * counted by setPages and indexed from zero in _currentPage, which scrollToPage,
 * scrollToPageImmediate, flings and finger lifts all update before scrolling. Animated moves take
 * 400 ms and tell the delegate of a page change 400 ms later through a main-thread handler, while
 * immediate moves tell it at once. While locked, touches are swallowed and scrollToPage does
 * nothing, but scrollToPageImmediate still moves.
 */
package com.garmevel.ezpeaklive.extentions;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.MainViewModel;

import java.util.Locale;

public class CustomHorizontalScrollView extends HorizontalScrollView implements View.OnTouchListener, GestureDetector.OnGestureListener {

    final String TAG = this.getClass().getSimpleName();
    /**
     * Fraction of the device's maximum fling velocity that a fling must reach to change page; with
     * a maximum of 8000 px/s that is 16 px/s.
     */
    private static final float kSwipeThresholdVelocity = 0.002f;
    private GestureDetector _gestureDetector;

    public CustomHorizontalScrollView(final Context context) {
        super(context);
        init(context);
    }

    public CustomHorizontalScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomHorizontalScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomHorizontalScrollView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public interface HorizontalScrollViewDelegate {
        void horizontalScrollViewPageChanged(int page);
    }

    public HorizontalScrollViewDelegate delegate;
    private boolean _locked = false;
    private int _pages;
    private int _currentPage;
    private Handler _postHandler;

    private void init(final Context context)
    {
        // Skipped in the layout editor, where only the page index is reset.
        if (!isInEditMode()) {

            _gestureDetector = new GestureDetector(context, this);
            this.setOnTouchListener(this);
            _pages = 0;
            _postHandler = new Handler(Looper.getMainLooper());
        }
        _currentPage = 0;
    }
    public void setLocked(boolean value) { _locked = value; }
    public boolean locked() {
        return _locked;
    }

    /**
     * Must be set before paging; with 0 or 1 pages every clamp below resolves to page 0.
     */
    public void setPages(int value) { _pages = value; }

    public int pages() { return _pages; }

    public void scrollToPageImmediate(int value) {

        boolean changing = false;
        // Bounds check
        value = Math.max(0,Math.min(value, _pages - 1));
        // With 3 pages a request for 5 is clamped to 2 and one for -1 to 0; a change is reported
        // only if the clamped page differs from the current one.
        if (value != _currentPage) {
            changing = true;
        }
        _currentPage = value;

        // COMPLEX_UNIT_PX returns the value unchanged, so the page width is simply the view width
        // in pixels.
        float pageWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getWidth(),
                getResources().getDisplayMetrics());

        // Jumps without animation, which is why the delegate can be told right away below.
        scrollTo(((int) pageWidthPx) * _currentPage, 0);
        MainViewModel.i.log(Log.DEBUG, TAG, String.format("Current page = %d", _currentPage));

        if (changing && delegate != null) {
            delegate.horizontalScrollViewPageChanged(_currentPage);
        }

    }

    public void scrollToPage(int value) {

        // Locked requests are dropped without changing _currentPage.
        if (_locked)
            return;

        boolean changing = false;
        // Bounds check
        value = Math.max(0,Math.min(value, _pages - 1));
        if (value != _currentPage) {
            changing = true;
        }
        _currentPage = value;
        scrollToPage(changing);
    }

    private void scrollToPage(boolean changed) {
        if (!_locked)
        {
            float pageWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getWidth(),
                    getResources().getDisplayMetrics());
            ObjectAnimator animation = ObjectAnimator.ofInt(this, "scrollX", ((int) pageWidthPx) * _currentPage);
            animation.setDuration(400);
            animation.start();
            MainViewModel.i.log(Log.DEBUG, TAG, String.format("Current page = %d", _currentPage));

            if (changed && delegate != null) {
                // The callback reads _currentPage when it runs, so a newer page change within
                // those 400 ms is the page that gets reported.
                _postHandler.postDelayed(() -> {
                    // Update the delegate after the animation completes
                    delegate.horizontalScrollViewPageChanged(_currentPage);
                }, 400);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean result = false;

        // Returning true consumes every touch, so the base scroll view cannot move while locked.
        if (_locked) {
            return true;
        }

        // Flings are checked first; if the detector consumed the event, the snap-on-release logic
        // below is skipped.
        if (_gestureDetector.onTouchEvent(event)) {
            return true;
        }

        // The offset is captured now, before the posted snap runs.
        float offset = getScrollX();

        switch(event.getAction()){
            case MotionEvent.ACTION_MOVE:
                // Move and up events are consumed so the base class does not handle them; other
                // actions return false.
                result = true;
                break;
            case MotionEvent.ACTION_UP:
                // Posted to the view's queue so the snap runs after this touch event has finished
                // dispatching.
                post(() -> {
                    float scalePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getWidth(),
                            getResources().getDisplayMetrics());

                    MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.getDefault(),"Action UP %1.1f", offset));
                    boolean changed = false;
                    // Rounds to the nearest page, e.g. offset 650 with width 400 gives 1.625 + 0.5
                    // = 2.125, so page 2.
                    int value = (int)((offset/scalePx) + 0.5f);
                    if (value != _currentPage) {
                        changed = true;
                    }
                    _currentPage = value;

                    scrollToPage(changed);
                });
                result = true;
                break;
        }
        return result;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (_locked) {
            return false;
        }

        float maxVelocity = (float)ViewConfiguration.get(MainActivity.i).getScaledMaximumFlingVelocity();
        float normalizedVelocityX = velocityX / maxVelocity;

        if (Math.abs(normalizedVelocityX) >= kSwipeThresholdVelocity) {
            int value = 0;
            // Positive velocity means the finger moved right, which reveals the previous page;
            // negative velocity goes to the next page, and both are clamped to the page range.
            if (normalizedVelocityX > 0) {
                value = Math.max(0, _currentPage - 1);
            }
            else {
                value = Math.min(_currentPage + 1, _pages - 1);
            }
            boolean changed = false;
            if (value != _currentPage) {
                changed = true;
            }
            _currentPage = value;
            scrollToPage(changed);
            return true;
        }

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

    @Override
    public View findFocus() {
        // Reports that no descendant has focus.
        return null;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Claims the focus request succeeded without passing focus to any child.
        return true;
    }
}
