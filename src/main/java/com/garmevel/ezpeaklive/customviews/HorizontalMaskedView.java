/*
 * Draws a slider graphic stretched over the whole view and clipped to the left _pct share of its
 * width. The bitmap is decoded when the view is attached and set to null when it is detached, so
 * nothing is drawn while detached. setPct stores the share and calls invalidate through reset. The
 * constructor also captures the static MainActivity.i that exists at that moment.
 */
package com.garmevel.ezpeaklive.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garmevel.ezpeaklive.Link;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.R;

public class HorizontalMaskedView extends View
{
	final String TAG = getClass().getSimpleName();

	private Bitmap _backgroundBitmap;
	private MainActivity _activity;
	private Link _link;

	RectF _drawRect = new RectF();

	/**
	 * The share of the width that is shown. The default 1.0 shows the whole graphic. It is not
	 * clamped.
	 */
	private float _pct = 1.0f;

	public HorizontalMaskedView(Context context)
	{
		this(context, null);
	}

	public HorizontalMaskedView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);

		_activity = MainActivity.i;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		_backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ui_wizard_charge_rate_slider_graphic);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		_backgroundBitmap = null;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		float vw = (float) this.getWidth();
		float vh = (float) this.getHeight();

		_drawRect.left = 0;
		_drawRect.top = 0;
		_drawRect.right = vw;
		_drawRect.bottom = vh;

		// Only the left _pct share of the width is drawn.
		if (_backgroundBitmap != null)
		{
			canvas.save();
			// Example: width 300 and pct 0.4 clip x to 0 through 120, so only that strip of the
			// stretched bitmap appears.
			canvas.clipRect(0.0f, 0.0f, vw * _pct, vh);
			canvas.drawBitmap(_backgroundBitmap , null, _drawRect, null);
			canvas.restore();
		}
	}

	private void init(Context context)
	{
		reset();
	}

	/**
	 * Redraws the view.
	 */
	public void reset()
	{
		invalidate();
	}

	/**
	 * Gets the visible share of the view's width.
	 */
	public float getPct()
	{
		return _pct;
	}

	/**
	 * Sets the visible share of the view's width and redraws the view.
	 */
	public void setPct(float pct)
	{
		// Any float is stored as given; reset then schedules the redraw.
		_pct = pct;
		reset();
	}
}
