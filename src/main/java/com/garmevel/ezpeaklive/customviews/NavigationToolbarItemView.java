/*
 * Toolbar item that shows a charger's connection thumbnail and name, inflated from its own layout
 * in the constructor. The public charger field must be set before onSetup, which reads the
 * connection state and the name once to fill the image and the text. Clicks on either child are
 * forwarded through performClick as a click on the whole item, so a listener set on this view
 * receives them.
 */
package com.garmevel.ezpeaklive.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevel.ezpeaklive.Charger;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.R;

public class NavigationToolbarItemView extends LinearLayout implements View.OnClickListener {

    public void onSetup(MainActivity activity) {
        if (this._view == null) return;
        this._activity = activity;

        // ImageView
        this.imageView = _view.findViewById(R.id.nav_toolbar_item_imageview);
        if (this.imageView != null) {
            // The thumbnail shows the connection state only as of setup; a later change needs
            // another onSetup or a direct update of imageView.
            this.imageView.setImageResource(charger.bleConnected() ? R.drawable.ui_toolbar_ezp_live_charger_thumb_connected : R.drawable.ui_toolbar_ezp_live_charger_thumb_not_connected);
            this.imageView.setOnClickListener(this);
        }

        // TextView
        this.textView = _view.findViewById(R.id.nav_toolbar_item_textview);
        if (this.textView != null) {
            this.textView.setTypeface(MainActivity.typeface);
            this.textView.setText(charger.name());
            this.textView.setOnClickListener(this);
        }
    }

    // Declare
    final String TAG = this.getClass().getSimpleName();

    // View
    private MainActivity _activity;
    private View _view;

    // Items
    public Charger charger;
    public ImageView imageView;
    public TextView textView;

    public NavigationToolbarItemView(Context context) {
        this(context, null);
    }

    public NavigationToolbarItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._view = LayoutInflater.from(context).inflate(R.layout.nav_toolbar_item, this, true);
    }

    @Override
    public void onClick(View view) {
        this.performClick();
    }
}
