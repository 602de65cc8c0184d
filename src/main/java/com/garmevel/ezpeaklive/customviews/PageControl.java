/*
 * A plain View subclass that adds nothing beyond a Context-only constructor.
 */
package com.garmevel.ezpeaklive.customviews;

import android.content.Context;
import android.view.View;

public class PageControl extends View {

    public PageControl(Context context) {
        super(context);
    }
}
