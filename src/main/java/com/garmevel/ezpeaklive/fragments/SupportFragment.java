/*
 * Shows a one-row support menu whose row opens a web page inside the app. onActivityCreated wires
 * the list view to an adapter over _listItems, and every onResume rebuilds that list. A tap reads
 * the tapped Item back from the adapter and packs its link into a Bundle under "url". It then
 * clears the whole fragment back stack and asks the activity to push the browser fragment with
 * those arguments.
 */
package com.garmevel.ezpeaklive.fragments;

import android.app.FragmentManager;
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
import com.garmevel.ezpeaklive.customviews.StatusbarView;

import java.util.ArrayList;

public class SupportFragment extends GarmevelFragment {

	public SupportFragment() {
		_trackingTitle = "support";
		_title = "SUPPORT MENU";
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_support, container, false);
	}


	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View inflatedView = getView();
		if (inflatedView != null) {
			_listView = inflatedView.findViewById(R.id.fragment_support_listview);
			if (_listView != null) {
				// Turns off the click sound for row taps.
				_listView.setSoundEffectsEnabled(false);
				_itemAdapter = new ItemAdapter(_activity, _listItems);
				_listView.setAdapter(_itemAdapter);

				_listView.setOnItemClickListener((parent, view, position, id) -> {
					// Reads the row back through the adapter, so the Item matches what the list
					// shows at that position.
					Item item = (Item) parent.getAdapter().getItem(position);

					if (item != null) {
						// Pass the selected link to the browser fragment
						Bundle args = new Bundle();
						args.putString("url", item.link);

						// Pop all fragments from the back stack
						FragmentManager fragmentManager = _activity.getFragmentManager();
						if (fragmentManager != null) {
							// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and the
							// Immediate form finishes before returning, so the stack is already
							// empty when pushFragment runs.
							fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}

						// Launch the fragment for viewing the support articles on the web
						_activity.pushFragment(R.layout.fragment_browser, args);
					}
				});
			}
		}
	}


	public void onResume() {
		super.onResume();

		if (StatusbarView.i != null) StatusbarView.i.showLogo(false);

		reloadData();
	}


	/**
	 * Rebuilt on each resume; the row's link is the value later passed to the browser fragment as
	 * "url".
	 */
	private void reloadData() {
		if (_itemAdapter != null) _itemAdapter.clear();
		_listItems.clear();

		_listItems.add(new Item(_activity, "EZ-Peak Live Support on vendor.example", "https://vendor.example/support"));

		if (_itemAdapter != null) _itemAdapter.notifyDataSetChanged();
	}


	class Item {
		final String title;
		final String link;
		final Context context;

		Item(Context context, String title, String link) {
			this.context = context;
			this.title = title;
			this.link = link;
		}
	}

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
		 * Always inflates a new row for a non-null item, ignoring any recycled convertView; for a
		 * null item it returns convertView unchanged, which may be null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			Item item = items.get(position);

			if (null != item) {
				view = vi.inflate(R.layout.list_item, parent, false);

				TextView titleView = view.findViewById(R.id.list_item_title);
				if (titleView != null) {
					titleView.setTypeface(MainActivity.typeface);
					titleView.setText(item.title);
				}
			}

			return view;
		}
	}

	private final ArrayList<Item> _listItems = new ArrayList<>();

	private ListView _listView;
	private ItemAdapter _itemAdapter = null;
}
