/*
 * Builds the About screen as a list of rows: the app version, the build time, two protocol rows
 * shown only in tester mode, a privacy-policy row that opens the in-app browser, and a section
 * with the latest firmware version for each charger model. onResume loads the charger models and
 * then calls reloadData, which rebuilds the shared item list and tells the adapter created in
 * onActivityCreated to redraw. Between onStart and onStop the screen observes charger-ready and
 * firmware-version notifications and rebuilds the list on each one. Holding the version row for
 * three seconds flips tester mode and rebuilds both the menu and this list.
 */
package com.garmevel.ezpeaklive.fragments;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevel.ezpeaklive.BuildConfig;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.NotificationObserver;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.customviews.StatusbarView;
import com.garmevel.ezpeaklive.traxxasdb.CoreChargerModel;
import com.garmevel.ezpeaklive.util.StringUtil;
import com.garmevel.peaklink.PeakMessage;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AboutFragment extends GarmevelFragment implements NotificationObserver
{
  public AboutFragment() {
    super();

    this._trackingTitle = "about";
    this._title = StringUtil.loc(R.string.About_Title);
  }

  /**
   * A two-column row with a title and a detail value, drawn with the list_item_detail layout.
   */
  private class DetailItem extends Item {
    final String detail;

    DetailItem(final Context context, final String title, final String detail) {
      super(context, title);
      this.detail = detail;
    }
  }

  /**
   * A header row that has only a title; the adapter draws it with the section layout and makes it
   * non-clickable.
   */
  private class SectionItem extends Item {
    SectionItem(final Context context, final String title) {
      super(context, title);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    assert(inflater != null);

    final View pView = inflater.inflate(R.layout.fragment_about, container, false);

    return pView;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    final View pView = this.getView();
    if (pView == null) return;

    final ListView listView = (ListView) pView.findViewById(R.id.fragment_about_listview);
    if (listView != null) {
      // The adapter wraps _listItems itself, so reloadData can refill that list in place and then
      // only needs to notify the adapter.
      this._listItemAdapter = new ItemAdapter(this._activity, this._listItems);
      listView.setAdapter(this._listItemAdapter);

      listView.setOnItemClickListener((a, v, position, id) -> {
        assert(this._listItemAdapter != null);

        final Item item = this._listItemAdapter.getItem(position);
        if (item == null) return;

        // Rows are matched by their localized title text, so only the privacy-policy row reacts to
        // a tap and every other row is ignored.
        if (item.title.equals(StringUtil.loc(R.string.About_GarmevelPrivacyPolicy_Title))) {
          // Set before the browser is pushed, so shouldShowBackButton reports true and
          // backButtonTouched knows it must pop that browser.
          this._showBackButton = true;
          final Bundle args = new Bundle();
          final String tosUrl = "https://m.vendor.example/tos";
          args.putString("url", tosUrl);
          this._activity.pushFragment(R.layout.fragment_browser, args);
        }
      });
    }
  }

  @Override public void onDestroy()
  {
    super.onDestroy();
  }

  @Override public void onResume()
  {
    super.onResume();

    // Must be assigned before reloadData runs, because reloadData iterates this array to build the
    // firmware section.
    this._models = CoreChargerModel.allModels();

    if (StatusbarView.i != null) {
      StatusbarView.i.showLogo(false);
    }

    this.reloadData();
  }

  @Override public void onStart()
  {
    super.onStart();

    this._mainViewModel.notificationCenter.addObserver(this, "NotifyChargerReadyChanged");
    this._mainViewModel.notificationCenter.addObserver(this, "NotifyFirmwareVersionUpdated");

    // Reset on each start so the back button is hidden again when this screen is shown anew.
    this._showBackButton = false;
  }

  @Override public void onStop()
  {
    super.onStop();

    this._mainViewModel.notificationCenter.removeObserver(this);
  }

  /**
   * Base row type: the subclass decides how the adapter draws the row, and the title is also the
   * key that the click and touch handling compare against.
   */
  class Item
  {
    final Context context;
    final String title;

    Item(final Context context, final String title) {
      this.context = context;
      this.title = title;
    }
  }

  private class ItemAdapter extends ArrayAdapter<Item>
  {
    private final Context context;
    private final ArrayList<Item> items;
    private final LayoutInflater inflater;

    ItemAdapter(final Context context, final ArrayList<Item> items) {
      super(context, 0, items);

      this.context = context;
      this.items = items;

      final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      assert(inflater != null);
      this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // Each call inflates a fresh row view instead of reusing convertView, so every row gets
      // exactly the listeners its own item needs.
      Item item = this.items.get(position);
      if (item == null) {
        return convertView;
      }
      if (item instanceof SectionItem) {
        final SectionItem sectionItem = (SectionItem) item;
        View view = this.inflater.inflate(R.layout.list_item_section, parent, false);
        if (view != null) {
          view.setClickable(false);
          view.setLongClickable(false);

          final TextView titleTextView = (TextView) view.findViewById(R.id.list_item_section_textview);
          titleTextView.setTypeface(MainActivity.typeface);
          titleTextView.setText(sectionItem.title);
        }
        return view;
      } else if (item instanceof DetailItem) {
        final DetailItem detailItem = (DetailItem) item;
        convertView = this.inflater.inflate(R.layout.list_item_detail, parent, false);
        if (convertView != null) {
          if (detailItem.title.equals(StringUtil.loc(R.string.About_Version_Title))) {
            // Holding the version row for three seconds toggles tester mode
            convertView.setOnTouchListener(new View.OnTouchListener()
            {
              // Records whether the finger is still down; the delayed runner checks it so that a
              // release before three seconds does nothing.
              private int _lastEvent = MotionEvent.ACTION_UP;

              final Handler handler = new Handler();
              final Runnable runner = () -> {
                // The toggle runs only if no UP or CANCEL arrived after the DOWN that scheduled
                // it; for example, a DOWN followed by an UP after one second removes the callback,
                // so the toggle never runs.
                if (this._lastEvent == MotionEvent.ACTION_DOWN) {
                  _activity.runOnUiThread(() -> {
                    boolean newTestingMode = false;

                    if (_mainViewModel.testerMode()) {
                      Toast.makeText(_activity, "Testing mode disabled.", Toast.LENGTH_LONG).show();
                    } else {
                      newTestingMode = true;
                      Toast.makeText(_activity, "Testing mode enabled.", Toast.LENGTH_LONG).show();
                    }
                    // The new value is the inverse of the current one, and the notification lets
                    // other observers react to the change.
                    _mainViewModel.setTesterMode(newTestingMode);
                    _mainViewModel.notificationCenter.postNotificationName("NotifyTesterModeChanged");

                    // Reload menu and this screen
                    _activity.menuView.reloadData();
                    reloadData();
                  });
                }
              };

              @Override
              public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                  // Moves keep the pending timer running, so small finger movement during the hold
                  // still counts.
                  case MotionEvent.ACTION_MOVE:
                    break;

                  case MotionEvent.ACTION_DOWN:
                    this._lastEvent = MotionEvent.ACTION_DOWN;
                    // Schedules the toggle to run 3000 ms after touch-down.
                    this.handler.postDelayed(this.runner, 3000);
                    break;

                  default:
                    // Any other action, such as UP or CANCEL, ends the hold and cancels the
                    // pending toggle.
                    this._lastEvent = MotionEvent.ACTION_UP;
                    this.handler.removeCallbacks(this.runner);
                    break;
                }

                // Consuming every event makes sure this listener receives the whole gesture,
                // including the final UP.
                return true;
              }

            });
          } else {
            convertView.setLongClickable(false);
          }
          convertView.setClickable(false);

          final TextView titleTextView = (TextView) convertView.findViewById(R.id.list_item_detail_title);
          if (titleTextView != null) {
            titleTextView.setTypeface(MainActivity.typeface);
            titleTextView.setText(detailItem.title);
          }

          final TextView detailTextView = (TextView) convertView.findViewById(R.id.list_item_detail_secondary);
          if (detailTextView != null) {
            detailTextView.setTypeface(MainActivity.typeface);
            detailTextView.setText(detailItem.detail);
          }
        }
      }

      return convertView;
    }
  }

  private ArrayList<Item> _listItems = new ArrayList<>();
  private ItemAdapter _listItemAdapter = null;
  private boolean _showBackButton = false;

  private void reloadData()
  {
    // ArrayAdapter.clear empties the list it wraps, which is _listItems; the second clear empties
    // the list even before an adapter exists.
    if (this._listItemAdapter != null) {
      this._listItemAdapter.clear();
    }
    this._listItems.clear();

    final Date buildTime = BuildConfig.buildTime;
    assert (buildTime != null);
    final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
    final String buildTimeString = dateFormat.format(buildTime);
    assert (buildTimeString != null);

    this._listItems.add(new DetailItem(this._activity,
      StringUtil.loc(R.string.About_Version_Title),
      String.format("%s", this._mainViewModel.appVersion)));
    this._listItems.add(new DetailItem(this._activity,
      StringUtil.loc(R.string.About_BuildDate_Title),
      buildTimeString));

    // The protocol-version and library-version rows appear only while tester mode is on, so
    // toggling the mode adds or removes these two rows on the next reload.
    if (this._mainViewModel.testerMode()) {
      this._listItems.add(new DetailItem(this._activity,
        StringUtil.loc(R.string.About_PeakLinkProtocolVersion_Title),
        String.format(Locale.getDefault(), "%d", 3)));
      this._listItems.add(new DetailItem(this._activity,
        StringUtil.loc(R.string.About_PeakLinkLibraryVersion_Title),
        "2.1.0"));
    }

    // The ">" detail marks the row as one that opens another screen; taps on it are handled by the
    // click listener set in onActivityCreated.
    this._listItems.add(new DetailItem(this._activity,
      StringUtil.loc(R.string.About_GarmevelPrivacyPolicy_Title), ">"));

    this._listItems.add(new SectionItem(this._activity, StringUtil.loc(R.string.About_Section_AvailableFirmware_Title)));

    // For each model, the model value is mapped to the message enum to look up the latest known
    // firmware string; a model with no known version (null) gets no row.
    for (final CoreChargerModel model : this._models) {
      assert (model != null);
      final PeakMessage.MODEL_REFERENCE modelReference = PeakMessage.MODEL_REFERENCE.fromVal(model.get_modelValue());
      final String versionString = this._mainViewModel.latestVersionStringForModel(modelReference);
      if (versionString != null) {
        // Don't show EZ Peak Live (v3) Versions
        if (model.get_modelValue() != PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_CHARGER_V3.getVal()) {
          this._listItems.add(new DetailItem(this._activity, model.get_name(), versionString));
        }
      }
    }

    // The list was changed in place, so the adapter only needs to be told to redraw.
    if (this._listItemAdapter != null) {
      this._listItemAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void handleNotification(String notificationName, HashMap<String,Object> parameters)
  {
    // Both notification names lead to a full rebuild of the list; the charger-ready case runs
    // reloadData and then continues into the firmware case.
    switch (notificationName) {
      case "NotifyChargerReadyChanged":
        this.reloadData();
        // Fall through.
      case "NotifyFirmwareVersionUpdated":
        this.reloadData();
        break;
    }
  }

  /**
   * Charger models loaded in onResume; the field stays null until the first resume.
   */
  private CoreChargerModel[] _models;

  @Override
  public boolean shouldShowBackButton()
  {
    return this._showBackButton;
  }

  @Override
  public void backButtonTouched()
  {
    // Acts only when the browser was pushed from this screen: it pops the whole back stack, clears
    // the flag and hides the status-bar back button, and then the base class still handles the
    // touch.
    if (this._showBackButton) {
      final FragmentManager fm = this._activity.getFragmentManager();
      if (fm != null) {
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        this._showBackButton = false;
        this._activity.statusbarView.showBackButton(false);
      }
    }

    super.backButtonTouched();
  }
}
