/*
 * Lists the saved charge profiles that match the battery the charger port reports, so one can be
 * reused in the wizard. reloadData picks a profile set from the chargerPort state (LiPo with a
 * known cell count, LiPo without one, or NiMH), refills _listItems and has ItemAdapter redraw the
 * rows; it runs on every onResume and after each delete. A tap copies capacity, chemistry, LiPo
 * option and current from the chosen profile into the delegate's coreProfile and moves the wizard
 * to its next page. A long press asks for confirmation and then deletes the profile. The delegate
 * is told not to allow progress once the views are set up.
 */
package com.garmevel.ezpeaklive.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.traxxasdb.CoreProfile;
import com.garmevel.ezpeaklive.traxxasdb.ManagedObjectContext;
import com.garmevel.ezpeaklive.util.StringUtil;
import com.garmevel.peaklink.PeakMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class WizardProfileSelectionFragment extends WizardDialogFragment {

	public WizardProfileSelectionFragment() {
		_trackingTitle = "wizard_profile_selection";
	}

	/**
	 * Backing list shared with _itemAdapter, because ArrayAdapter keeps the list it is given.
	 * reloadData therefore refills this same object and never replaces it, or the adapter would
	 * keep drawing the old rows.
	 */
	private final ArrayList<Item> _listItems = new ArrayList<Item>();
	private ListView _listView;
	private ItemAdapter _itemAdapter = null;
	private TextView _textView;

	/**
	 * Starts empty so the loop in reloadData has something to run over. When the port reports an
	 * ID battery, no query runs and the previous contents stay.
	 */
	private CoreProfile[] _profiles = new CoreProfile[0];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wizard_profile_selection, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With no view, all setup is skipped and the list stays unattached.
		final View _view = getView();

		if (_view != null) {
			_textView = (TextView) _view.findViewById(R.id.fragment_wizard_profile_selection_textview);

			if (_textView != null) {
				_textView.setTypeface(MainActivity.typeface);
			}

			_listView = (ListView) _view.findViewById(R.id.fragment_wizard_profile_selection_listview);

			if (_listView != null) {

				_listView.setSoundEffectsEnabled(false);

				// The adapter starts over an empty list; its rows are filled by reloadData in
				// onResume, which the fragment lifecycle runs after onActivityCreated.
				_itemAdapter = new ItemAdapter(_activity, _listItems);
				_listView.setAdapter(_itemAdapter);

				_listView.setOnItemLongClickListener(
						(parent, v, position, id) -> {

							// A null row returns false, so the long press is not consumed.
							final Item item = ((Item)parent.getAdapter().getItem(position));
							if(item == null) {
								return false;
							}

							// The dialog needs the shared activity instance as its context. When
							// that instance is null, no dialog opens, but the press is still
							// reported as handled.
							MainActivity a = MainActivity.i;
							if (a != null) {
								AlertDialog.Builder alertBuilder = new AlertDialog.Builder(a);
								alertBuilder.setTitle(R.string.ProfileSelectionView_Alert_Delete_Title);
								alertBuilder.setMessage(String.format(
										java.util.Locale.getDefault(),
										StringUtil.loc(R.string.ProfileSelectionView_Alert_Delete_Message),
										item.profile.get_name()));

								alertBuilder.setPositiveButton(R.string.Alert_Button_Delete,
										(dialogInterface, i) -> {
											// The deleted row only disappears because reloadData
											// queries the store again. Inside the lambda, `this`
											// is the fragment, so the lock is held on the
											// fragment's monitor.
											ManagedObjectContext.sharedContext.deleteObject(item.profile);
											synchronized (this) {
												WizardProfileSelectionFragment.this.reloadData();
											}
										});

								alertBuilder.setNegativeButton(R.string.Alert_Button_Cancel,
										(dialogInterface, i) -> { });

								alertBuilder.show();
							}

							return true;
						}
				);

				_listView.setOnItemClickListener(
						(parent, v, position, id) -> {

							final Item item = ((Item)parent.getAdapter().getItem(position));
							if(item == null) {
								return;
							}

							// Only these four fields are copied. The delegate profile keeps its
							// own name, cell count and last-used time.
							if(item.profile != null && delegate != null)
							{
								// Copy the basic profile values from the selected profile into the delegate's profile
								if(delegate.coreProfile != null) {
									final CoreProfile profile = item.profile;

									delegate.coreProfile.set_capacityValue(profile.get_capacityValue());
									delegate.coreProfile.set_chemistryValue(profile.get_chemistryValue());
									delegate.coreProfile.set_lipoOptionValue(profile.get_lipoOptionValue());
									delegate.coreProfile.set_currentValue(profile.get_currentValue());
								}

								// Advances even when the delegate has no coreProfile, in which
								// case nothing is copied.
								delegate.wizardNextPage();
							}
						}
				);
			}

			if (delegate != null)
			{
				delegate.wizardAllowProgress(false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-queries on every resume so the rows match the current store and charger state.
		reloadData();
	}

	private void updateUI() {
	}

	private void reloadData() {

		// Example: a LiPo with a batteryConfig reporting 3 cells uses the 3-cell query; a null
		// batteryConfig or a count of 0 falls back to all LiPo profiles. A non-LiPo battery gets
		// the NiMH set.
		if (!chargerPort.isId()) {
			if (chargerPort.isLiPoDetected()) {
				short battery_cells = 0;
				if (chargerPort.batteryConfig != null) {
					battery_cells = chargerPort.batteryConfig.get_cell_count();
				}

				if (battery_cells > 0) {
					_profiles = CoreProfile.allActiveLegacyLiPoInstancesWithCells(battery_cells);
				} else {
					_profiles = CoreProfile.allActiveLegacyLiPoInstances();
				}
			} else {
				_profiles = CoreProfile.allActiveLegacyNiMHInstances();
			}
		}

		// Clearing through the adapter empties the same shared list that _listItems refers to.
		if(_itemAdapter != null) {
			_itemAdapter.clear();
		}

		_listItems.clear();
		for (final CoreProfile profile : _profiles) {
			final Item item = new Item(_activity, profile);
			_listItems.add(item);
		}

		// The list was refilled directly rather than through adapter add calls, so the ListView
		// has to be told to redraw.
		if(_itemAdapter != null) {
			_itemAdapter.notifyDataSetChanged();
		}
	}

	/****************************/
	/* Data Structures          */
	/****************************/

	public class Item {

		final Context context;
		/**
		 * The profile that the row displays, and the one acted on by tap and long press.
		 */
		final CoreProfile profile;

		public Item(Context c, CoreProfile chargerProfile) {

			context = c;
			profile = chargerProfile;
		}
	}

	public class ItemAdapter extends ArrayAdapter<Item> {

		private final Context context;
		private final ArrayList<Item> items;
		private final LayoutInflater vi;

		public ItemAdapter(Context context, ArrayList<Item> items) {

			// Resource id 0 is passed because getView inflates list_item_profile itself.
			super(context, 0, items);

			this.context = context;
			this.items = items;

			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Setup view
			View itemView = convertView;
			// convertView is returned only when the item is null; otherwise a fresh row is
			// inflated on each call.
			final Item item = items.get(position);
			if (item != null) {

				itemView = vi.inflate(R.layout.list_item_profile, parent, false);

				TextView textView_profileName
						= (TextView)itemView.findViewById(R.id.list_item_profile_name_textview);
				if (textView_profileName != null) {
					textView_profileName.setTypeface(MainActivity.typeface);
					textView_profileName.setText(item.profile.get_name());
				}

				TextView textView_profileDetail
						= (TextView)itemView.findViewById(R.id.list_item_profile_info_textview);
				if (textView_profileDetail != null) {
					textView_profileDetail.setTypeface(MainActivity.typeface);

					String val = null;
					// Only ID or legacy LiPo profiles whose option value maps to an enum constant
					// get the option label. Any constant other than FAST or STORAGE is shown as
					// Balance, and an unmapped value falls through to the plain format below.
					if ((item.profile.get_chemistryValue() == PeakMessage.CHEMISTRY.ID_LIPO.getVal()) ||
							(item.profile.get_chemistryValue() == PeakMessage.CHEMISTRY.LEGACY_LIPO.getVal())) {
						String lipoOptionStr = null;
						final PeakMessage.LIPO_OPTION option = PeakMessage.LIPO_OPTION.fromVal(item.profile.get_lipoOptionValue());
						if (option != null) {
							switch (option) {
								case FAST:
									lipoOptionStr = StringUtil.loc(R.string.ProfileSelectionView_LiPoOption_Fast);
									break;
								case STORAGE:
									lipoOptionStr = StringUtil.loc(R.string.ProfileSelectionView_LiPoOption_Storage);
									break;
								default:
									lipoOptionStr = StringUtil.loc(R.string.ProfileSelectionView_LiPoOption_Balance);
									break;
							}

							val = String.format(
									java.util.Locale.getDefault(),
									StringUtil.loc(R.string.ProfileSelectionView_DetailWithLiPoOption),
									item.profile.get_capacityValue(),
									item.profile.get_currentValue(),
									lipoOptionStr);
						}
					}

					if (val == null) {
						val = String.format(
								java.util.Locale.getDefault(),
								StringUtil.loc(R.string.ProfileSelectionView_DetailWithoutLiPoOption),
								item.profile.get_capacityValue(),
								item.profile.get_currentValue());
					}

					textView_profileDetail.setText(val);
				}

				TextView textView_lastUsed
						= (TextView) itemView.findViewById(R.id.list_item_profile_last_used_textview);
				if (textView_lastUsed != null) {
					textView_lastUsed.setTypeface(MainActivity.typeface);

					// Both values are in seconds, since the stored last-set time is a float of
					// epoch seconds. A last-set time in the future gives a negative duration,
					// which shows as "just now".
					final long now = System.currentTimeMillis() / 1000L;
					final long last_set = (long)item.profile.get_lastSetValue();
					final long duration = now - last_set;

					String lastUsedStr = null;

					// < 60 seconds
					if (duration < 60) {
						lastUsedStr = StringUtil.loc(R.string.ProfileSelectionView_ProfileDetail_LastUsedJustNow);
					}
					// < 2 hours
					else if (duration < (60 * 60 * 2)) {

						final String singular = StringUtil.loc(R.string.Time_Minute_Singular);
						final String plural = StringUtil.loc(R.string.Time_Minute_Plural);
						// Integer division truncates. Example: 150 s gives 2 minutes; 7199 s gives
						// 119 minutes; 7200 s moves to hours and gives 2.
						final long minutes = (duration / 60);
						final String minuteTime = (minutes == 1) ? singular : plural;

						lastUsedStr = String.format(
								java.util.Locale.getDefault(),
								StringUtil.loc(R.string.ProfileSelectionView_ProfileDetail_LastUsedTime),
								minutes,
								minuteTime);
					}
					// < 2 days
					else if (duration < (60 * 60 * 24 * 2)) {

						final String singular = StringUtil.loc(R.string.Time_Hour_Singular);
						final String plural = StringUtil.loc(R.string.Time_Hour_Plural);
						// Example: 172799 s gives 47 hours; at 172800 s the days branch gives 2.
						final long hours = (duration / (60 * 60));
						final String hourTime = (hours == 1) ? singular : plural;

						lastUsedStr = String.format(
								java.util.Locale.getDefault(),
								StringUtil.loc(R.string.ProfileSelectionView_ProfileDetail_LastUsedTime),
								hours,
								hourTime);
					}
					// < 14 days
					else if (duration < (60 * 60 * 24 * 14)) {

						final String singular = StringUtil.loc(R.string.Time_Day_Singular);
						final String plural = StringUtil.loc(R.string.Time_Day_Plural);
						// Example: 1209599 s gives 13 days; from 1209600 s the absolute date is
						// shown.
						final long days = (duration / (60 * 60 * 24));
						final String dayTime = (days == 1) ? singular : plural;

						lastUsedStr = String.format(
								java.util.Locale.getDefault(),
								StringUtil.loc(R.string.ProfileSelectionView_ProfileDetail_LastUsedTime),
								days,
								dayTime);
					}
					// date
					else {
						// Converts back to milliseconds for Date. A formatter is created for every
						// row that reaches this branch.
						final Date d = new Date(last_set * 1000L);
						SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", java.util.Locale.getDefault());
						final String dateStr = sdf.format(d);

						lastUsedStr = String.format(
								java.util.Locale.getDefault(),
								StringUtil.loc(R.string.ProfileSelectionView_ProfileDetail_LastUsedDate),
								dateStr);
					}

					textView_lastUsed.setText(lastUsedStr);
				}
			}

			return itemView;
		}
	}

}
