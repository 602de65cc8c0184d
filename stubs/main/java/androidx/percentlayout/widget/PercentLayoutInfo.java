// Stand-in for the percent sizing of androidx.percentlayout (androidx.percentlayout:percentlayout),
// which no registry here serves. Written for this app: it holds a child's width as a fraction of its
// PercentRelativeLayout parent and does that layout's sizing.
package androidx.percentlayout.widget;

import android.view.View;
import android.view.ViewGroup;

public class PercentLayoutInfo {
    /** The child's width as a fraction of the parent's width (0.5 = half); below 0 means unset. */
    public float widthPercent = -1f;

    private boolean widthReplaced;
    private int savedWidth;

    private static PercentLayoutInfo of(ViewGroup.LayoutParams params) {
        if (params instanceof PercentRelativeLayout.LayoutParams) {
            return ((PercentRelativeLayout.LayoutParams) params).getPercentLayoutInfo();
        }
        return null;
    }

    /** Before the parent measures: gives each child with a percent width its share in pixels. */
    static void applyWidths(ViewGroup parent, int widthMeasureSpec) {
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            return;
        }
        int width = View.MeasureSpec.getSize(widthMeasureSpec) - parent.getPaddingLeft() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            ViewGroup.LayoutParams params = parent.getChildAt(i).getLayoutParams();
            PercentLayoutInfo info = of(params);
            if (info != null && info.widthPercent >= 0) {
                if (!info.widthReplaced) {
                    info.savedWidth = params.width;
                    info.widthReplaced = true;
                }
                params.width = Math.round(Math.max(width, 0) * info.widthPercent);
            }
        }
    }

    /** After the parent measured: puts back the widths the children were given. */
    static void restoreWidths(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            ViewGroup.LayoutParams params = parent.getChildAt(i).getLayoutParams();
            PercentLayoutInfo info = of(params);
            if (info != null && info.widthReplaced) {
                params.width = info.savedWidth;
                info.widthReplaced = false;
            }
        }
    }
}
