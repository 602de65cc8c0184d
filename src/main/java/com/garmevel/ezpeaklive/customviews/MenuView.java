/*
 * Side menu whose rows are rebuilt from the current selection. reloadData refills the shared item
 * list with four fixed entries, plus a tester entry when a shared setting enables it, and marks
 * the row that matches _selectedMenuItem. The constructor inflates the layout, publishes the view
 * in the static i and takes the MainViewModel from its static. onSetup must then be called with
 * the activity to wire the list, adapter and click handler. A click maps the row position to a
 * screen, empties the fragment back stack, pushes that fragment through the activity and refreshes
 * the highlight.
 */
package com.garmevel.ezpeaklive.customviews;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.util.StringUtil;

import java.util.ArrayList;

public class MenuView extends LinearLayout {

    public void onSetup(MainActivity activity) {
        // Returns before anything is wired when inflation produced no view, leaving _activity and
        // the list unset.
        if (this._view == null) return;
        this._activity = activity;

        // ListView
        this._listView = this._view.findViewById(R.id.view_menu_listview);
        if (_listView != null) {
            _listView.setSoundEffectsEnabled(false);
            // The adapter wraps _listItems itself, so reloadData changes the very list it shows.
            this._itemAdapter = new MenuView.ItemAdapter(this._activity, this._listItems);
            this._listView.setAdapter(this._itemAdapter);
            this._listView.setOnItemClickListener((parent, view, position, id) -> {
                Item item = (Item)parent.getAdapter().getItem(position);
                if (item != null) {
                    // Stays 0 when no screen should be pushed, which skips the navigation block
                    // below.
                    int layoutId = 0;
                    Bundle bundle = new Bundle();

                    // Positions follow the order in which reloadData adds rows: 0 Home, 1 About, 2
                    // Settings, 3 web page, and 4 tester, which exists only when testing is
                    // enabled.
                    switch (position) {
                        case 0: {
                            // Tapping Home while Home is already selected only closes the menu and
                            // posts NotifyFocusOnConnect, with no fragment pushed.
                            if (this._selectedMenuItem == MenuView.MenuItem.Home) {
                                this._activity.showMenu(false);
                                this._mainViewModel.notificationCenter.postNotificationName("NotifyFocusOnConnect");
                            } else {
                                this._selectedMenuItem = MenuView.MenuItem.Home;
                                layoutId = R.layout.fragment_home;
                            }
                            break;
                        }
                        case 1: {
                            this._selectedMenuItem = MenuView.MenuItem.About;
                            layoutId = R.layout.fragment_about;
                            break;
                        }
                        case 2: {
                            this._selectedMenuItem = MenuView.MenuItem.Settings;
                            layoutId = R.layout.fragment_settings_app;
                            break;
                        }
                        case 3: {
                            // The URL reaches the pushed fragment in the bundle under the key url;
                            // every other case pushes an empty bundle.
                            bundle.putString("url", "https://www.vendor.example/");
                            this._selectedMenuItem = MenuItem.GarmevelWeb;
                            layoutId = R.layout.fragment_browser;
                            break;
                        }
                        case 4: {
                            this._selectedMenuItem = MenuItem.Tester;
                            layoutId = R.layout.fragment_tester;
                            break;
                        }
                        // Any other position only closes the menu.
                        default: {
                            this._activity.showMenu(false);
                            break;
                        }
                    }
                    if (layoutId != 0) {
                        FragmentManager fgm = this._activity.getFragmentManager();
                        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry,
                        // so menu screens do not pile up under the new one.
                        if (fgm != null) fgm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        this._activity.pushFragment(layoutId, bundle);
                        // Rebuilds the rows so the new selection gets the highlighted background.
                        reloadData();
                    }
                }
            });
        }
        // Home is the selection after setup, whether or not the list view was found.
        this._selectedMenuItem = MenuItem.Home;
        reloadData();
    }

    public void reloadData() {
        // ArrayAdapter built on a list edits that list, so clearing the adapter already empties
        // _listItems; the second clear covers the case with no adapter.
        if (this._itemAdapter != null) this._itemAdapter.clear();
        this._listItems.clear();

        this._listItems.add(new Item(this._activity, StringUtil.loc(R.string.Menu_Home), (this._selectedMenuItem == MenuView.MenuItem.Home)));
        this._listItems.add(new Item(this._activity, StringUtil.loc(R.string.Menu_About), (this._selectedMenuItem == MenuView.MenuItem.About)));
        this._listItems.add(new Item(this._activity, StringUtil.loc(R.string.Menu_Preferences), (this._selectedMenuItem == MenuView.MenuItem.Settings)));
        this._listItems.add(new Item(this._activity, StringUtil.loc(R.string.Menu_GarmevelWeb), (this._selectedMenuItem == MenuItem.GarmevelWeb)));
        // The tester row appears only when kKey_Testing_Enabled is true in shared settings; a
        // stale Tester selection simply shows no highlight.
        if (this._mainViewModel.sharedSettings.getBoolean("kKey_Testing_Enabled", false)) { this._listItems.add(new Item(this._activity, "TESTER", (this._selectedMenuItem == MenuItem.Tester))); }
        if (this._itemAdapter != null) this._itemAdapter.notifyDataSetChanged();
    }

    // Declare
    final String TAG = this.getClass().getSimpleName();

    // Singleton
    public static MenuView i = null;

    // View
    final private MainViewModel _mainViewModel;
    MainActivity _activity;
    View _view;

    // ListView
    ArrayList<MenuView.Item> _listItems = new ArrayList<>();
    ListView _listView = null;
    ItemAdapter _itemAdapter = null;
    /**
     * Read by reloadData to choose the highlighted row; changing it needs a reloadData call to
     * show.
     */
    public MenuItem _selectedMenuItem;

    public enum MenuItem {
        Home,
        About,
        Settings,
        GarmevelWeb,
        Tester
    }

    public class Item {
        protected Context context;
        protected boolean selected;
        protected String title;

        public Item(Context context, String title, boolean selected) {
            this.context = context;
            this.title = title;
            this.selected = selected;
        }
    }

    public class ItemAdapter extends ArrayAdapter<Item> {

        private Context context;
        private ArrayList<Item> items;
        private LayoutInflater vi;

        public ItemAdapter(Context context, ArrayList<Item> items) {
            super(context, 0, items);
            this.context = context;
            this.items = items;
            this.vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A new row is inflated on each call, and the passed-in view is returned unchanged only
         * when the item is null. Selected rows get the gradient background and others the plain
         * one, with white text in both.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Item item = items.get(position);

            if (item != null) {
                view = this.vi.inflate(R.layout.item_menu, parent, false);
                if (item.selected)
                    view.setBackgroundResource(R.drawable.temp_blue_gradient);
                else
                    view.setBackgroundResource(R.drawable.ui_menu_menu_background);

                TextView titleTextView = view.findViewById(R.id.item_menu_title_textview);
                if (titleTextView != null) {
                    titleTextView.setTypeface(MainActivity.typeface);
                    titleTextView.setText(item.title);
                    titleTextView.setTextColor(0xFFFFFFFF);
                }
            }

            return view;
        }
    }

    public MenuView(Context context) {
        this(context, null);
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._view = LayoutInflater.from(context).inflate(R.layout.view_menu, this, true);
        i = this;

        // Read once from the MainViewModel static, so that instance must already exist when the
        // menu is inflated.
        this._mainViewModel = MainViewModel.i;
    }
}
