/*
 * Draws a vertical fill gauge with two bitmaps, each stretched over the whole view and clipped.
 * The gray one shows above the level and the colored one below it. Both bitmaps are decoded when
 * the view is attached to a window and set to null when it is detached, so a detached view draws
 * nothing. setLevel stores a new fraction and calls invalidate through reset, which triggers
 * onDraw again.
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
import com.garmevel.ezpeaklive.R;

public class ChargeLevelView extends View
{
	final String TAG = getClass().getSimpleName();

	private Bitmap _backgroundBitmap;
	private Bitmap _foregroundBitmap;
	private Link _link;

	/**
	 * Reused on every draw so that onDraw does not allocate.
	 */
	RectF _drawRect = new RectF();

	/**
	 * Fraction of the height drawn in color, measured from the bottom. It is not clamped, so
	 * values outside 0 to 1 put the split beyond the view's edges.
	 */
	private float _level = 0.0f;

	public ChargeLevelView(Context context)
	{
		this(context, null);
	}

	public ChargeLevelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		_backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ui_charger_progress_bar_gray);
		_foregroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ui_charger_progress_bar_color);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		_backgroundBitmap = null;
		_foregroundBitmap = null;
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

		// Gray part above the level, colored part below it.
		if (_backgroundBitmap != null)
		{
			canvas.save();
			// Example: height 200 and level 0.25 put the split at 200 * 0.75 = 150. Gray covers y
			// 0 to 150 and color covers y 150 to 200.
			canvas.clipRect(0.0f, 0.0f, vw, vh * (1.0f - _level));
			canvas.drawBitmap(_backgroundBitmap, null, _drawRect, null);
			canvas.restore();
		}

		// Both bitmaps are scaled into the same rectangle, so the two images line up exactly at
		// the split.
		if (_foregroundBitmap != null)
		{
			canvas.save();
			canvas.clipRect(0.0f, vh * (1.0f - _level), vw, vh);
			canvas.drawBitmap(_foregroundBitmap, null, _drawRect, null);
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
	 * Gets the current fill level of this view.
	 */
	public float getLevel()
	{
		return _level;
	}

	/**
	 * Sets the fill level and redraws the view.
	 */
	public void setLevel(float level)
	{
		// Any float is accepted as given; reset then schedules the redraw.
		_level = level;
		reset();
	}
}
