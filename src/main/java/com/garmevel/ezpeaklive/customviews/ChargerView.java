/*
 * Builds a charger picture by inflating one of two layouts, chosen by Charger.isDual for the
 * model. It then collects each port's LED, plug and balance-port image views into PortViewState
 * holders. Each holder also records drawable ids for plug images, chosen by model and by side. The
 * left holder is always built. The right holder exists only for dual models and stays null
 * otherwise, so callers must check it. The images are not changed here; other code reads these
 * public fields and updates them.
 */
package com.garmevel.ezpeaklive.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.garmevel.ezpeaklive.Charger;
import com.garmevel.ezpeaklive.R;
import com.garmevel.peaklink.PeakMessage;

public class ChargerView extends ConstraintLayout
{
	/**
	 * With attachToRoot set to true, inflate returns the root, which is this view. findViewById on
	 * it therefore searches the children that were just inflated.
	 */
	private View _view;
	/**
	 * The model passed in at construction; it stays null for views built from XML.
	 */
	PeakMessage.MODEL_REFERENCE modelReference;

	/**
	 * Falls back to the EZ_PEAK_LIVE_CHARGER_V1 model. That choice decides which layout is
	 * inflated and whether a right port is set up.
	 */
	public ChargerView(Context context)
	{
		this(context, PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_CHARGER_V1);
	}

	/**
	 * Inflates nothing and assigns no fields, so chargerBaseImageView and both port holders stay
	 * null for views created this way.
	 */
	public ChargerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ChargerView(Context context, PeakMessage.MODEL_REFERENCE modelReference)
	{
		super(context, null);
		this.modelReference = modelReference;

		boolean isDualChargerModel = Charger.isDual(modelReference);

		if (Charger.isDual(modelReference))
		{
			// The dual layout holds both left and right ids. The single layout is searched only
			// for left ids, plus the base image.
			_view = LayoutInflater.from(context).inflate(R.layout.view_charger_2973, this, true);
		}
		else
		{
			_view = LayoutInflater.from(context).inflate(R.layout.view_charger_2971, this, true);
		}

		// findViewById returns null when the inflated layout lacks an id, so a missing view turns
		// into a null field rather than an error.
		chargerBaseImageView = (ImageView) _view.findViewById(R.id.chargerview_base_imageview);

		// A single-port model uses only the left holder, and rightViewState stays null.
		leftViewState = new PortViewState();
		rightViewState = null;
		if (isDualChargerModel)
		{
			rightViewState = new PortViewState();
		}

		if (leftViewState != null)
		{
			leftViewState.chargerLedStatusChargeCompletedImageView = (ImageView) _view.findViewById(R.id.chargerview_left_led_status_completed_imageview);
			leftViewState.chargerLedStatus1of4ImageView = (ImageView) _view.findViewById(R.id.chargerview_left_led_status_1_imageview);
			leftViewState.chargerLedStatus2of4ImageView = (ImageView) _view.findViewById(R.id.chargerview_left_led_status_2_imageview);
			leftViewState.chargerLedStatus3of4ImageView = (ImageView) _view.findViewById(R.id.chargerview_left_led_status_3_imageview);
			leftViewState.chargerLedStatus4of4ImageView = (ImageView) _view.findViewById(R.id.chargerview_left_led_status_4_imageview);

			leftViewState.chargerLedOptionBalanceImageView = (ImageView) _view.findViewById(R.id.chargerview_left_led_option_balance_imageview);
			leftViewState.chargerLedOptionFastImageView = (ImageView) _view.findViewById(R.id.chargerview_left_led_option_fast_imageview);
			leftViewState.chargerLedOptionStoreImageView = (ImageView) _view.findViewById(R.id.chargerview_left_led_option_store_imageview);

			leftViewState.chargerLedChemistryLiPoImageView = (ImageView) _view.findViewById(R.id.chargerview_left_led_chemistry_lipo_imageview);
			leftViewState.chargerLedChemistryNiMHImageView = (ImageView) _view.findViewById(R.id.chargerview_left_led_chemistry_nimh_imageview);

			leftViewState.chargerStartBlueImageView = (ImageView) _view.findViewById(R.id.chargerview_left_led_start_blue_imageview);
			leftViewState.chargerStartGreenImageView = (ImageView) _view.findViewById(R.id.chargerview_left_led_start_green_imageview);

			leftViewState.chargerLedFocusImageView = (ImageView) _view.findViewById(R.id.chargerview_left_led_focus_imageview);
			leftViewState.chargerBalancePortImageView = (ImageView) _view.findViewById(R.id.chargerview_left_balance_port_imageview);

			leftViewState.chargerLedFocusImageView = (ImageView) _view.findViewById(R.id.chargerview_left_led_focus_imageview);
			leftViewState.chargerBalancePortImageView = (ImageView) _view.findViewById(R.id.chargerview_left_balance_port_imageview);

			leftViewState.chargerPlugImageView = (ImageView) _view.findViewById(R.id.chargerview_left_plug_imageview);
			leftViewState.chargerBalancePort2SImageView = (ImageView) _view.findViewById(R.id.chargerview_left_balance_port_2s_imageview);
			leftViewState.chargerBalancePort3SImageView = (ImageView) _view.findViewById(R.id.chargerview_left_balance_port_3s_imageview);
			leftViewState.chargerBalancePort4SImageView = (ImageView) _view.findViewById(R.id.chargerview_left_balance_port_4s_imageview);

			// A dual model uses the left-side plug variants. A single model uses its own plug
			// drawables, which have no side.
			if (isDualChargerModel)
			{
				leftViewState.chargerPlugID2sImageResource = R.drawable.ui_charger_2973_2973_plug_2s_id_left;
				leftViewState.chargerPlugID3sImageResource = R.drawable.ui_charger_2973_2973_plug_3s_id_left;
				leftViewState.chargerPlugID4sImageResource = R.drawable.ui_charger_2973_2973_plug_4s_id_left;
				leftViewState.chargerPlugIDNiMHImageResource = R.drawable.ui_charger_2973_2973_plug_nimh_id_left;
				leftViewState.chargerPlugLegacyImageResource = R.drawable.ui_charger_2973_2973_plug_legacy_left;
			}
			else
			{
				leftViewState.chargerPlugID2sImageResource = R.drawable.ui_charger_2971_2971_id_2s_plug;
				leftViewState.chargerPlugID3sImageResource = R.drawable.ui_charger_2971_2971_id_3s_plug;
				leftViewState.chargerPlugID4sImageResource = R.drawable.ui_charger_2971_2971_id_4s_plug;
				leftViewState.chargerPlugIDNiMHImageResource = R.drawable.ui_charger_2971_2971_id_nimh_plug;
				leftViewState.chargerPlugLegacyImageResource = R.drawable.ui_charger_2971_2971_legacy_plug;
			}
		}

		if (rightViewState != null && isDualChargerModel)
		{
			rightViewState.chargerLedStatusChargeCompletedImageView = (ImageView) _view.findViewById(R.id.chargerview_right_led_status_completed_imageview);
			rightViewState.chargerLedStatus1of4ImageView = (ImageView) _view.findViewById(R.id.chargerview_right_led_status_1_imageview);
			rightViewState.chargerLedStatus2of4ImageView = (ImageView) _view.findViewById(R.id.chargerview_right_led_status_2_imageview);
			rightViewState.chargerLedStatus3of4ImageView = (ImageView) _view.findViewById(R.id.chargerview_right_led_status_3_imageview);
			rightViewState.chargerLedStatus4of4ImageView = (ImageView) _view.findViewById(R.id.chargerview_right_led_status_4_imageview);

			rightViewState.chargerLedOptionBalanceImageView = (ImageView) _view.findViewById(R.id.chargerview_right_led_option_balance_imageview);
			rightViewState.chargerLedOptionFastImageView = (ImageView) _view.findViewById(R.id.chargerview_right_led_option_fast_imageview);
			rightViewState.chargerLedOptionStoreImageView = (ImageView) _view.findViewById(R.id.chargerview_right_led_option_store_imageview);

			rightViewState.chargerLedChemistryLiPoImageView = (ImageView) _view.findViewById(R.id.chargerview_right_led_chemistry_lipo_imageview);
			rightViewState.chargerLedChemistryNiMHImageView = (ImageView) _view.findViewById(R.id.chargerview_right_led_chemistry_nimh_imageview);

			rightViewState.chargerStartBlueImageView = (ImageView) _view.findViewById(R.id.chargerview_right_led_start_blue_imageview);
			rightViewState.chargerStartGreenImageView = (ImageView) _view.findViewById(R.id.chargerview_right_led_start_green_imageview);

			rightViewState.chargerLedFocusImageView = (ImageView) _view.findViewById(R.id.chargerview_right_led_focus_imageview);
			rightViewState.chargerBalancePortImageView = (ImageView) _view.findViewById(R.id.chargerview_right_balance_port_imageview);

			// This id has no left or right prefix and is stored only in the right holder. The left
			// holder's chargerLedMaxxChargeImageView therefore always stays null.
			rightViewState.chargerLedMaxxChargeImageView = (ImageView) _view.findViewById(R.id.chargerview_led_maxx_charge_imageview);

			rightViewState.chargerLedFocusImageView = (ImageView) _view.findViewById(R.id.chargerview_right_led_focus_imageview);
			rightViewState.chargerBalancePortImageView = (ImageView) _view.findViewById(R.id.chargerview_right_balance_port_imageview);

			rightViewState.chargerPlugImageView = (ImageView) _view.findViewById(R.id.chargerview_right_plug_imageview);
			rightViewState.chargerBalancePort2SImageView = (ImageView) _view.findViewById(R.id.chargerview_right_balance_port_2s_imageview);
			rightViewState.chargerBalancePort3SImageView = (ImageView) _view.findViewById(R.id.chargerview_right_balance_port_3s_imageview);
			rightViewState.chargerBalancePort4SImageView = (ImageView) _view.findViewById(R.id.chargerview_right_balance_port_4s_imageview);

			// These right-side plug ids are set only on dual models, because the right holder
			// exists only then.
			rightViewState.chargerPlugID2sImageResource = R.drawable.ui_charger_2973_2973_plug_2s_id_right;
			rightViewState.chargerPlugID3sImageResource = R.drawable.ui_charger_2973_2973_plug_3s_id_right;
			rightViewState.chargerPlugID4sImageResource = R.drawable.ui_charger_2973_2973_plug_4s_id_right;
			rightViewState.chargerPlugIDNiMHImageResource = R.drawable.ui_charger_2973_2973_plug_nimh_id_right;
			rightViewState.chargerPlugLegacyImageResource = R.drawable.ui_charger_2973_2973_plug_legacy_right;
		}
	}

	/**
	 * The image of the charger body, looked up in both layouts.
	 */
	public ImageView chargerBaseImageView;

	public PortViewState leftViewState;
	/**
	 * Null for single-port models and for views built by the AttributeSet constructor.
	 */
	public PortViewState rightViewState;

	/**
	 * An inner class, so each instance belongs to a ChargerView. Instances are created only in the
	 * model constructor.
	 */
	public class PortViewState
	{
		public ImageView chargerLedStatusChargeCompletedImageView;
		public ImageView chargerLedStatus1of4ImageView;
		public ImageView chargerLedStatus2of4ImageView;
		public ImageView chargerLedStatus3of4ImageView;
		public ImageView chargerLedStatus4of4ImageView;
		public ImageView chargerLedOptionBalanceImageView;
		public ImageView chargerLedOptionFastImageView;
		public ImageView chargerLedOptionStoreImageView;
		public ImageView chargerLedChemistryLiPoImageView;
		public ImageView chargerLedChemistryNiMHImageView;
		public ImageView chargerStartGreenImageView;
		public ImageView chargerStartBlueImageView;
		public ImageView chargerLedFocusImageView;
		public ImageView chargerBalancePortImageView;
		public ImageView chargerBalancePort2SImageView;
		public ImageView chargerBalancePort3SImageView;
		public ImageView chargerBalancePort4SImageView;
		public ImageView chargerPlugImageView;

		public ImageView chargerLedMaxxChargeImageView;

		/**
		 * Drawable resource ids, not views. Callers can assign one to chargerPlugImageView to show
		 * the matching plug. An id that is never assigned stays 0.
		 */
		public int chargerPlugID2sImageResource;
		public int chargerPlugID3sImageResource;
		public int chargerPlugID4sImageResource;
		public int chargerPlugIDNiMHImageResource;
		public int chargerPlugLegacyImageResource;
	}
}
