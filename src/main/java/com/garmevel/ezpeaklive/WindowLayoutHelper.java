package com.garmevel.ezpeaklive;

import android.view.WindowManager;

final class WindowLayoutHelper {
    /**
     * Callers must check for API 28 first, because older platforms lack this field.
     */
    static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attributes, int layoutInDisplayCutoutModeShortEdges) {
        // The `layoutInDisplayCutoutMode` field only exists from API 28 on.
        attributes.layoutInDisplayCutoutMode = layoutInDisplayCutoutModeShortEdges;
    }
}
