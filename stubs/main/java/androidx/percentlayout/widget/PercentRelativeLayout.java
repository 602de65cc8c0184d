// Stand-in for androidx.percentlayout.widget.PercentRelativeLayout (androidx.percentlayout:percentlayout),
// which no registry here serves. Written for this app: a RelativeLayout whose children may take a
// fraction of its width (LayoutParams.getPercentLayoutInfo().widthPercent, see PercentLayoutInfo).
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class PercentRelativeLayout extends RelativeLayout {
    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the widthPercent width is applied here. The library also applies percent heights,
        // margins and aspect ratio.
        PercentLayoutInfo.applyWidths(this, widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The library measures a second time when a percent child is measured too small. This stub
        // measures once.
        PercentLayoutInfo.restoreWidths(this);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        if (params instanceof RelativeLayout.LayoutParams) {
            return new LayoutParams((RelativeLayout.LayoutParams) params);
        }
        if (params instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) params);
        }
        return new LayoutParams(params);
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {
        private final PercentLayoutInfo percentLayoutInfo;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // The percent attributes in the XML are not read, so an inflated child starts with no
            // percent width. The library's LayoutParams reads them from attrs.
            percentLayoutInfo = new PercentLayoutInfo();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
            percentLayoutInfo = new PercentLayoutInfo();
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            percentLayoutInfo = new PercentLayoutInfo();
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
            percentLayoutInfo = new PercentLayoutInfo();
        }

        public LayoutParams(RelativeLayout.LayoutParams source) {
            super(source);
            percentLayoutInfo = new PercentLayoutInfo();
        }

        public PercentLayoutInfo getPercentLayoutInfo() {
            return percentLayoutInfo;
        }
    }
}
