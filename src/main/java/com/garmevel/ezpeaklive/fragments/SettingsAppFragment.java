/*
 * Builds the preferences screen as a list with two rows: a three-way segmented choice for the
 * display-timeout preference and a checkbox for the analytics preference. Each row object reads
 * its starting value from _mainViewModel.sharedSettings when it is created. Acting as its own
 * change listener, it writes the new value back, applies any side effect and sends a select event.
 * onActivityCreated attaches the adapter, and every onResume rebuilds the rows so they show the
 * stored values; the adapter then builds each row view from scratch.
 */
package com.garmevel.ezpeaklive.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.customviews.StatusbarView;
import com.garmevel.ezpeaklive.util.StringUtil;

import java.util.ArrayList;

public class SettingsAppFragment extends GarmevelFragment {

	/**
	 * The base constructor set _title to the class name; this replaces it with the localized
	 * preferences title.
	 */
	public SettingsAppFragment() {
		_trackingTitle = "settings";
		_title = StringUtil.loc(R.string.Preferences_Title);
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings_app, container, false);
	}


	/**
	 * The adapter is created here, not in the constructor, because _activity (its Context) is only
	 * set by the base onActivityCreated, which must run first.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View inflatedView = getView();
		if (inflatedView != null) {
			// Find the list view and set the adapter
			ListView lv = (ListView) inflatedView.findViewById(R.id.fragment_settings_app_listview);
			if (lv != null) {
				_listItemAdapter = new ItemAdapter(_activity, _listItems);
				lv.setAdapter(_listItemAdapter);

				// Row taps are ignored; values change only through the checkbox and radio group
				// listeners attached in getView.
				lv.setOnItemClickListener((parent, view, position, id) -> {}
				);
			}
		}
	}


	/**
	 * super.onResume runs first, re-applying the display timeout setting and setting the status
	 * bar title, before the logo is hidden and the rows are rebuilt.
	 */
	public void onResume() {
		super.onResume();

		if (StatusbarView.i != null) StatusbarView.i.showLogo(false);

		reloadData();
	}


	/**
	 * The item constructors read sharedSettings through _mainViewModel, so this must only run
	 * after onActivityCreated has set that field. Rebuilding the rows, instead of updating them,
	 * means values changed elsewhere show up when the screen returns.
	 */
	private void reloadData() {
		if (_listItemAdapter != null) _listItemAdapter.clear();
		_listItems.clear();

		_listItems.add(new SegmentedItem(_activity,
			StringUtil.loc(R.string.Preferences_PreventDisplayTimeout_Title),
			_displayTimeoutValues,
			"kKey_Preferences_PreventDisplayTimeout"));

		_listItems.add(new CheckItem(_activity,
			StringUtil.loc(R.string.Preferences_Analytics_Title), "kKey_Analytic_Tracking_Enabled"));

		if (_listItemAdapter != null) _listItemAdapter.notifyDataSetChanged();
	}


	/**
	 * The adapter is built over _listItems and makes a new row view on every getView call, so each
	 * redraw attaches a freshly made control to the item.
	 */
	private class ItemAdapter extends ArrayAdapter<Item> {
		private final Context context;
		private final ArrayList<Item> items;
		private final LayoutInflater vi;

		ItemAdapter(Context context, ArrayList<Item> items) {
			super(context, 0, items);
			this.context = context;
			this.items = items;
			vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		/**
		 * Picks the row kind from the item's runtime type. Both kinds inflate list_item, set the
		 * title, and place a control in the list_item_accessory container. The item itself is the
		 * control's listener, and it keeps a reference to the latest control built for it.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = items.get(position);
			View view = null;

			if (item instanceof CheckItem) {
				CheckItem checkItem = (CheckItem) item;
				view = vi.inflate(R.layout.list_item, parent, false);
				if (view != null) {
					TextView titleView = view.findViewById(R.id.list_item_title);
					if (titleView != null) {
						titleView.setTypeface(MainActivity.typeface);
						titleView.setText(checkItem.title);
					}

					LinearLayout accessoryLayout = view.findViewById(R.id.list_item_accessory);
					if (accessoryLayout != null) {
						checkItem.checkBox = new CheckBox(context, null);
						// The box is set from the stored value before the listener is attached, so
						// this initial setChecked does not trigger a save or an analytics event.
						checkItem.checkBox.setChecked(checkItem.checked);
						checkItem.checkBox.setOnCheckedChangeListener(checkItem);

						// Add check box to the view
						accessoryLayout.addView(checkItem.checkBox);
					}
				}

			} else if (item instanceof SegmentedItem) {
				SegmentedItem segmentedItem = (SegmentedItem) item;
				view = vi.inflate(R.layout.list_item, parent, false);

				if (view != null) {
					TextView titleView = view.findViewById(R.id.list_item_title);
					if (titleView != null) {
						titleView.setTypeface(MainActivity.typeface);
						titleView.setText(segmentedItem.title);
					}

					LinearLayout accessoryLayout = view.findViewById(R.id.list_item_accessory);
					if (accessoryLayout != null) {
						segmentedItem.radioGroup = new RadioGroup(context, null);
						segmentedItem.radioGroup.setOrientation(RadioGroup.HORIZONTAL);

						// Stays -1 when the stored index matches no segment (for example a stored
						// 5 with three segments), and then no button is checked.
						int checkedId = -1;
						int index = 0;
						for (String segment : segmentedItem.segments) {
							// Converts 8 dp to pixels, rounded to nearest: at density 2.0 this is
							// 8 * 2 + 0.5 = 16.5, truncated to 16.
							int buttonPadding = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
							RadioButton button = new RadioButton(context, null);
							// An empty StateListDrawable replaces the default radio circle,
							// leaving only the radiobutton background and the text.
							button.setButtonDrawable(new StateListDrawable());
							button.setBackgroundResource(R.drawable.radiobutton);
							button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
							button.setTextColor(0xffffffff);
							button.setTypeface(MainActivity.typeface);
							button.setText(segment);

							segmentedItem.radioGroup.addView(button);

							// Buttons are matched to the stored value by their position in
							// segments, the same position that onCheckedChanged later stores.
							if (index == segmentedItem.selected_index) checkedId = button.getId();

							index += 1;
						}

						// Check the saved option before setting the listener to avoid an erroneous call to
						// the onCheckedChangeListener
						if (checkedId != -1) segmentedItem.radioGroup.check(checkedId);
						segmentedItem.radioGroup.setOnCheckedChangeListener(segmentedItem);

						// Add segmented button to view
						accessoryLayout.addView(segmentedItem.radioGroup);
					}
				}
			}

			// Falls back to convertView when the item is neither kind or inflation returned null;
			// convertView itself may be null.
			if (view == null) view = convertView;

			return view;
		}
	}


	private class Item {
		final String title;
		final Context context;

		Item(Context context, String title) {
			this.context = context;
			this.title = title;
		}
	}

	/**
	 * Checkbox row bound to one boolean preference; checked starts from the stored value, or false
	 * when nothing is stored.
	 */
	private class CheckItem extends Item implements CompoundButton.OnCheckedChangeListener {
		final String preference;
		boolean checked;
		CheckBox checkBox;

		CheckItem(Context context, String title, String preference) {
			super(context, title);
			checked = _mainViewModel.sharedSettings.getBoolean(preference, false);
			this.preference = preference;
		}

		/**
		 * Saves the new state with apply, which writes asynchronously. It then switches tracking
		 * to match and reports the row title as a select event.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			checkBox = (CheckBox) buttonView;
			checked = isChecked;

			// Save the value to the preferences
			SharedPreferences.Editor editor = _mainViewModel.sharedSettings.edit();
			if (editor != null) {
				editor.putBoolean(preference, checked);
				editor.apply();
			}

			// Update the tracking option based on this value
			_mainViewModel.setTrackingEnabled(isChecked);

			// Send analytics on this particular instance of use
			_mainViewModel.sendEventSelect(title);
		}
	}

	/**
	 * Row bound to one int preference that holds the index of the chosen segment; with nothing
	 * stored, the index defaults to 1, the second segment.
	 */
	private class SegmentedItem extends Item implements RadioGroup.OnCheckedChangeListener {
		final String[] segments;
		int selected_index;
		RadioGroup radioGroup;
		final String preference;

		SegmentedItem(Context context, String title, String[] segments, String preference) {
			super(context, title);
			selected_index = _mainViewModel.sharedSettings.getInt(preference, 1);
			this.segments = segments;
			this.preference = preference;
		}

		/**
		 * Takes the index from the checked button's position in the group, not from its id, so
		 * tapping the third button stores 2. The display timeout preference is applied at once
		 * instead of waiting for the next onResume.
		 */
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			radioGroup = group;
			int selectedId = radioGroup.getCheckedRadioButtonId();
			RadioButton button = radioGroup.findViewById(selectedId);
			selected_index = radioGroup.indexOfChild(button);

			// Save the value to the preferences
			SharedPreferences.Editor editor = _mainViewModel.sharedSettings.edit();
			if (editor != null) {
				editor.putInt(preference, selected_index);
				editor.apply();
			}

			// Cause changes to affected settings to take place
			if (preference.equals("kKey_Preferences_PreventDisplayTimeout")) {
				_activity.applyDisplayTimeoutSetting();
			}

			// Send analytics on this particular instance of use
			_mainViewModel.sendEventSelect(button.getText().toString());
		}
	}

	/**
	 * Option labels in stored-index order: 0 is the On label, 1 OnWhenCharging and 2 Off, so
	 * reordering them changes what saved indexes mean. They are resolved when the fragment is
	 * constructed.
	 */
	private final String[] _displayTimeoutValues = {
		StringUtil.loc(R.string.Preferences_DisplayTimeout_Option_On),
		StringUtil.loc(R.string.Preferences_DisplayTimeout_Option_OnWhenCharging),
		StringUtil.loc(R.string.Preferences_DisplayTimeout_Option_Off)
	};

	/**
	 * Backing list handed to the adapter; reloadData empties and refills it.
	 */
	private final ArrayList<Item> _listItems = new ArrayList<>();
	private ItemAdapter _listItemAdapter = null;
}
