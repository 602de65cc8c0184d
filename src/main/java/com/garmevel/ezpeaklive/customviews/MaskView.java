/*
 * Keeps an alpha-only copy of a mask image and a snapshot of another view in the same window, and
 * turns that snapshot into a clamped bitmap shader held on its paint. The mask and target resource
 * ids are read from layout attributes at construction. On attach the mask is decoded, and after
 * the first layout pass a one-shot listener finds the target from the root view, captures it and
 * restarts a repeating one-second timer. Each tick is posted through a handler and runs
 * updateTimeout while holding the view's lock. Detaching drops the mask and cancels the timer and
 * its task.
 */
package com.garmevel.ezpeaklive.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.R;

import java.util.Timer;
import java.util.TimerTask;

public class MaskView extends View {

    final String TAG = getClass().getSimpleName();

    /**
     * Looked up only on the first layout pass after an attach while it is still null, and then
     * kept across later attaches.
     */
    private View _targetView;
    /**
     * ALPHA_8 copy of the mask; null while detached or when the resource could not be decoded.
     */
    private Bitmap _maskBitmap;
    /**
     * Both ids come from the MaskView styleable and stay 0 when the attribute is absent or reading
     * fails.
     */
    private int _maskId;
    private int _targetId;
    RectF _drawRect = new RectF();
    private final Paint _paint = new Paint();

    /**
     * Immutable ARGB_8888 copy of the target's drawing cache; the shader on _paint samples this
     * bitmap.
     */
    private Bitmap _targetBitmap;

    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs the
     * view, while the Timer fires on its own background thread.
     */
    private final Handler _updateTimerHandler = new Handler();
    private Timer _updateTimer = null;
    /**
     * Kept beside the Timer so both can be cancelled together on a relayout or a detach.
     */
    private updateTimerTask _updateTimerTask = null;
    private MainActivity _activity = MainActivity.i;

    public MaskView(Context context) {
        this(context, null);
    }

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attribute indices within R.styleable.MaskView: 0 = mask, 1 = target
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaskView, 0, 0);
        // Any failure is reported to Crashlytics and leaves the ids at 0; the finally block still
        // recycles the TypedArray, which must not be used after that.
        try {
            _targetId = a.getResourceId(1, 0);
            _maskId = a.getResourceId(0, 0);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            a.recycle();
        }

        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The mask is decoded again on every attach and dropped on detach. A missing or
        // undecodable resource leaves _maskBitmap null.
        Bitmap mask = BitmapFactory.decodeResource(getResources(), _maskId);
        _maskBitmap = mask != null ? convertToAlphaMask(mask) : null;

        // We need to wait until we have a size
        final ViewTreeObserver observer = getViewTreeObserver();
        // Removes itself after its first call, so the capture and the timer restart run once per
        // attach.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Searching from the root lets the target sit anywhere in the window, not only
                // among this view's children.
                if (_targetView == null)
                    _targetView = getRootView().findViewById(_targetId);

                createShader();

                // Cancels any earlier timer before a new one starts, so no more than one timer per
                // view is scheduled.
                if (_updateTimer != null) {
                    _updateTimer.cancel();
                    _updateTimerTask.cancel();
                    _updateTimer = null;
                    _updateTimerTask = null;
                }

                _updateTimerTask = new updateTimerTask();
                _updateTimer = new Timer(false);
                // First tick after 1000 ms, then every 1000 ms; false makes the timer thread
                // non-daemon.
                _updateTimer.schedule(_updateTimerTask, 1000, 1000);

                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _maskBitmap = null;

        // Cancelling stops further ticks, but a tick already posted to the handler can still run.
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            _updateTimer = null;
            _updateTimerTask = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    // -------------------------------------------------------------------------
    // MARK: - Initialization

    private void init(Context context) {
        reset();
    }

    // -------------------------------------------------------------------------
    // MARK: Accessors

    public void reset() {
        invalidate();
    }

    // -------------------------------------------------------------------------
    // MARK: Private Methods

    private Bitmap convertToAlphaMask(Bitmap source) {
        // ALPHA_8 keeps only the alpha channel, so the mask's colours are dropped. source must not be
        // null.
        Bitmap alphaMask = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ALPHA_8);
        // Drawing with a null paint copies the source's alpha into the same-sized ALPHA_8 bitmap.
        Canvas canvas = new Canvas(alphaMask);
        canvas.drawBitmap(source, 0.0f, 0.0f, null);
        return alphaMask;
    }

    private void createShader() {
        // The cache is copied before destroyDrawingCache, because that call releases the cache
        // bitmap.
        _targetView.buildDrawingCache();
        _targetBitmap = _targetView.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
        Shader shader = createShader(_targetBitmap);
        _paint.setShader(shader);
        _targetView.destroyDrawingCache();
    }

    private Shader createShader(Bitmap bitmap) {
        // CLAMP repeats the edge pixels outside the bitmap's bounds on both axes.
        return new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    /**
     * Draws the view into a new bitmap of its current size and returns null for a null view;
     * Bitmap.createBitmap throws when the width or height is 0.
     */
    private Bitmap createBitmap(View view) {
        if (view == null)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
    // -------------------------------------------------------------------------
    // MARK: - Timer Methods

    class updateTimerTask extends TimerTask {
        /**
         * The timer thread only posts this runnable, and this runnable posts the real work to the
         * same handler again, so updateTimeout runs on the handler's thread while holding a lock
         * on the MaskView.
         */
        final private Runnable _runnable = () -> {
            _updateTimerHandler.post(() -> {
                synchronized (MaskView.this) {
                    updateTimeout();
                }
            });
        };

        @Override
        public void run() {
            _updateTimerHandler.post(_runnable);
        }
    }

    private void updateTimeout() {
    }
}
