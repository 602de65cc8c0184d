// Stand-in for androidx.percentlayout.widget.PercentFrameLayout (androidx.percentlayout:percentlayout),
// which no registry here serves. Written for this app, which uses it only as a FrameLayout container:
// no code sets a percent size on its children, so it adds nothing to FrameLayout.
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PercentFrameLayout extends FrameLayout {
    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
