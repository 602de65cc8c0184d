/*
 * Clips everything its children draw to the largest circle centred in the view, and rebuilds that
 * circle whenever the size changes; its own background is set red and stays square.
 */
package com.garmevel.ezpeaklive.extentions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaskedLayout extends LinearLayout {

    private Path _circlePath = new Path();

    public MaskedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        _circlePath.reset();
        // The radius is half the smaller side. A 200x100 view gets radius 50, which
        // touches its top and bottom.
        _circlePath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        _circlePath.close();

        setBackgroundColor(Color.RED);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and restoring to the same count keeps the clip from leaking into later drawing on
        // this canvas.
        int save = canvas.save();
        canvas.clipPath(_circlePath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
