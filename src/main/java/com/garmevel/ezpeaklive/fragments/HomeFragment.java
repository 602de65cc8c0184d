/*
 * Runs a horizontally paged home screen made of one ConnectFragment page plus one ChargerFragment
 * page per qualifying charger. Each page lives in its own LinearLayout holder, tagged with the
 * charger's connection id and sized to the activity's usable width. A toolbar of up to four nav
 * items mirrors the charger pages. updateUI adds pages for newly ready chargers, resizes every
 * holder, and then refreshes the toolbar and the chargers' focus LEDs; updateToolbarUI and
 * updateFocus both walk the holders in container order and resolve each tag through the link.
 * Notifications registered in onStart and removed in onStop trigger these refreshes, and page
 * changes reported by CustomHorizontalScrollView hide off-screen pages and rerun the toolbar
 * update. The _fragments list is kept in the same order as the container's holders, which the
 * page-index lookups in the back-button methods depend on.
 */
package com.garmevel.ezpeaklive.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.garmevel.ezpeaklive.Charger;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.NotificationObserver;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.customviews.StatusbarView;
import com.garmevel.ezpeaklive.extentions.CustomHorizontalScrollView;
import com.garmevel.ezpeaklive.traxxasdb.CoreCharger;
import com.garmevel.ezpeaklive.traxxasdb.CoreChargerModel;
import com.garmevel.peaklink.PeakMessage;
import com.garmevel.peaklink.PeakMessage_Focus_Led_Set_v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

/**
 * Acts at once as the notification observer, as a touch listener that only logs, and as the
 * delegate that CustomHorizontalScrollView calls with page changes.
 */
public class HomeFragment extends GarmevelFragment implements NotificationObserver, View.OnTouchListener, CustomHorizontalScrollView.HorizontalScrollViewDelegate {
    /**
     * Page fragments in display order. ConnectFragment is added first and charger fragments are
     * inserted at index 0, so ConnectFragment ends up last, matching the holder order in
     * _fragmentContainer.
     */
    private final ArrayList<GarmevelFragment> _fragments = new ArrayList<>();

    private LinearLayout _fragmentContainer;
    private CustomHorizontalScrollView _fragmentScrollView;
    private PercentFrameLayout _toolbarNavItemContainer;
    private NavItem _toolbarNavItem1;
    private NavItem _toolbarNavItem2;
    private NavItem _toolbarNavItem3;
    private NavItem _toolbarNavItem4;
    /**
     * The four toolbar slots in left-to-right order. updateToolbarUI fills them in container order
     * and stops after four chargers.
     */
    private NavItem[] _navItems;

    /**
     * Groups the views of one toolbar slot. page holds the container index of the charger page
     * that a tap on this slot scrolls to.
     */
    private class NavItem {
        public final ImageView highlight;
        public final ImageView charger;
        public final AutofitTextView title;
        public final ImageView focusLeft;
        public final ImageView focusRight;
        public final LinearLayout container;
        /**
         * Stays 0 until updateToolbarUI assigns the index of the holder shown in this slot.
         */
        public int page = 0;
        NavItem(LinearLayout container, ImageView highlight, ImageView charger, AutofitTextView title, ImageView focusLeft, ImageView focusRight) {
            this.container = container;
            this.highlight = highlight;
            this.charger = charger;
            this.title = title;
            this.focusLeft = focusLeft;
            this.focusRight = focusRight;
        }
    }

    /**
     * The status bar logo is shown only if the static StatusbarView.i already exists when the
     * fragment is constructed.
     */
    public HomeFragment() {
        super();
        this._trackingTitle = "home";
        this._title = "";
        if (StatusbarView.i != null) {
            StatusbarView.i.showLogo(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the toolbar slots, attaches the ConnectFragment page and hooks the scroll view's
        // layout listener; nothing happens if the view was never inflated.
        final View view = this.getView();

        if (view == null) {
            return;
        }

        View v;

        this._fragmentScrollView = view.findViewById(R.id.fragment_home_screen_fragment_scrollview);

        if (this._fragmentScrollView != null) {
            this._fragmentScrollView.delegate = this;
            // The listener counts global layout passes and calls updateUI only on the second one.
            // It is never removed, so later passes only increment the counter. The call is
            // synchronized on the fragment instance.
            this._fragmentScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private int _runCount = 0;

                @Override
                public void onGlobalLayout() {
                    _runCount++;

                    if (_runCount == 2) {
                        synchronized (HomeFragment.this) {
                            HomeFragment.this.updateUI();
                        }
                    }
                }
            });
        }

        this._toolbarNavItemContainer = view.findViewById(R.id.fragment_home_toolbar_nav_item_container);

        if (this._toolbarNavItemContainer != null) {
            this._toolbarNavItemContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                int h = _toolbarNavItemContainer.getHeight();
                int w = _toolbarNavItemContainer.getWidth();

                // Resizes only while the container spans the full root width; widthPercent becomes
                // 6*h/w, giving a width six times the height. Example: h=60 and w=1080 give
                // 360/1080, about 0.333, so the container becomes 360 px wide. After the relayout,
                // w no longer equals the root width, so the percentage is left alone.
                if (w == view.getWidth()) {
                    // size the nav item container's width from its height
                    ((PercentRelativeLayout.LayoutParams)_toolbarNavItemContainer.getLayoutParams()).getPercentLayoutInfo().widthPercent = (((float)h) * 6.0f) / (float)w;
                    _toolbarNavItemContainer.requestLayout();
                }
            });

            v = view.findViewById(R.id.fragment_home_toolbar_nav_item_1_container);

            if (v != null) {
                // Each slot container is tagged with its slot index, 0 to 3.
                v.setTag(0);

                ImageView indicatorRingImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_1_indicator_ring_imageview);
                ImageView chargerImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_1_charger_imageview);
                ImageView focusLeftImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_1_focus_left_imageview);
                ImageView focusRightImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_1_focus_right_imageview);
                AutofitTextView textView = view.findViewById(R.id.fragment_home_toolbar_nav_item_1_textview);

                if (textView != null) {
                    textView.setTypeface(MainActivity.typeface);
                }

                // The slot keeps whatever the lookups returned; any of the child views may be null
                // if its id is absent from the layout.
                this._toolbarNavItem1 = new NavItem((LinearLayout) v, indicatorRingImageView, chargerImageView, textView, focusLeftImageView, focusRightImageView);
            }

            v = view.findViewById(R.id.fragment_home_toolbar_nav_item_2_container);

            if (v != null) {
                v.setTag(1);

                ImageView indicatorRingImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_2_indicator_ring_imageview);
                ImageView chargerImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_2_charger_imageview);
                ImageView focusLeftImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_2_focus_left_imageview);
                ImageView focusRightImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_2_focus_right_imageview);
                AutofitTextView textView = view.findViewById(R.id.fragment_home_toolbar_nav_item_2_textview);

                if (textView != null) {
                    textView.setTypeface(MainActivity.typeface);
                }

                this._toolbarNavItem2 = new NavItem((LinearLayout) v, indicatorRingImageView, chargerImageView, textView, focusLeftImageView, focusRightImageView);
            }

            v = view.findViewById(R.id.fragment_home_toolbar_nav_item_3_container);

            if (v != null) {
                v.setTag(2);

                ImageView indicatorRingImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_3_indicator_ring_imageview);
                ImageView chargerImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_3_charger_imageview);
                ImageView focusLeftImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_3_focus_left_imageview);
                ImageView focusRightImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_3_focus_right_imageview);
                AutofitTextView textView = view.findViewById(R.id.fragment_home_toolbar_nav_item_3_textview);

                if (textView != null) {
                    textView.setTypeface(MainActivity.typeface);
                }

                this._toolbarNavItem3 = new NavItem((LinearLayout) v, indicatorRingImageView, chargerImageView, textView, focusLeftImageView, focusRightImageView);
            }

            v = view.findViewById(R.id.fragment_home_toolbar_nav_item_4_container);

            if (v != null) {
                v.setTag(3);

                ImageView indicatorRingImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_4_indicator_ring_imageview);
                ImageView chargerImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_4_charger_imageview);
                ImageView focusLeftImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_4_focus_left_imageview);
                ImageView focusRightImageView = view.findViewById(R.id.fragment_home_toolbar_nav_item_4_focus_right_imageview);
                AutofitTextView textView = view.findViewById(R.id.fragment_home_toolbar_nav_item_4_textview);

                if (textView != null) {
                    textView.setTypeface(MainActivity.typeface);
                }

                this._toolbarNavItem4 = new NavItem((LinearLayout) v, indicatorRingImageView, chargerImageView, textView, focusLeftImageView, focusRightImageView);
            }

            // Array order defines the slot order that updateToolbarUI fills and that the
            // four-charger cap in updateFocus corresponds to.
            this._navItems = new NavItem[]{
                    this._toolbarNavItem1,
                    this._toolbarNavItem2,
                    this._toolbarNavItem3,
                    this._toolbarNavItem4
            };

            for (final NavItem item : this._navItems) {
                // item is captured by reference, so page is read at tap time and follows whatever
                // updateToolbarUI last assigned.
                item.container.setOnClickListener(v1 -> _fragmentScrollView.scrollToPage(item.page));
            }
        }

        this._fragmentContainer = view.findViewById(R.id.fragment_home_screen_fragment_container);

        if (this._fragmentContainer != null) {
            FragmentManager fragmentManager = this.getFragmentManager();

            if (fragmentManager != null) {
                // The holder's tag is the simple class name "ConnectFragment", which every holder
                // loop skips by case-insensitive comparison. This page is added first, so later
                // charger pages inserted at index 0 push it to the end, where NotifyFocusOnConnect
                // scrolls via pages() - 1.
                ConnectFragment newFragment = new ConnectFragment();
                LinearLayout linearLayout = new LinearLayout(this._activity);
                linearLayout.setTag(newFragment.getClass().getSimpleName());
                linearLayout.setId(View.generateViewId());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this._activity.getUsableWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
                linearLayout.setLayoutParams(params);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                String fragmentTag = newFragment.getClass().getSimpleName();
                // Commit only schedules the transaction, so adding the holder to the container
                // right after the commit still puts the target id in the hierarchy before the
                // fragment's view is attached.
                transaction.replace(linearLayout.getId(), newFragment, fragmentTag);
                transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                transaction.addToBackStack(fragmentTag);
                transaction.commitAllowingStateLoss();
                this._fragmentContainer.addView(linearLayout);
                this._fragments.add(newFragment);
            }
        }

        // The scroll view stays hidden until onResume has run updateUI and made it visible again.
        this._fragmentScrollView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this._mainViewModel.notificationCenter != null) {
            // Exactly twelve names are registered. Two of them are spelled "Nofify..."; the case
            // labels in handleNotification use the same spelling, so the two places must change
            // together.
            this._mainViewModel.notificationCenter.addObserver(this, "NotifyBluetoothStateChanged");
            this._mainViewModel.notificationCenter.addObserver(this, "NotifyChargerModeChanged");
            this._mainViewModel.notificationCenter.addObserver(this, "NotifyChargerAvailabilityChanged");
            this._mainViewModel.notificationCenter.addObserver(this, "NotifyChargerReadyChanged");
            this._mainViewModel.notificationCenter.addObserver(this, "NotifyChargerRemoved");
            this._mainViewModel.notificationCenter.addObserver(this, "NotifyChargerNameChanged");
            this._mainViewModel.notificationCenter.addObserver(this, "NotifyFocusOnCharger");
            this._mainViewModel.notificationCenter.addObserver(this, "NotifyForceFocusOnCharger");
            this._mainViewModel.notificationCenter.addObserver(this, "NotifyHomeViewPauseScrolling");
            this._mainViewModel.notificationCenter.addObserver(this, "NotifyFocusOnConnect");
            this._mainViewModel.notificationCenter.addObserver(this, "NofifyChargerPortFocusChanged");
            this._mainViewModel.notificationCenter.addObserver(this, "NofifyChargerFragmentViewChanged");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pages are rebuilt before the scroll view is made visible, so the first visible frame
        // already includes every qualifying charger.
        this.updateUI();
        if (this._fragmentScrollView.getVisibility() != View.VISIBLE) {
            this._fragmentScrollView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Holder widths come from getUsableWidth, so updateUI recomputes them after rotation or
        // any other configuration change.
        this.updateUI();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this._mainViewModel.notificationCenter != null) {
            // Removes this observer from every name at once, matching the twelve registrations in
            // onStart.
            this._mainViewModel.notificationCenter.removeObserver(this);
        }

        // Turns off the focus LED on each connected charger that reports ready; the log line is
        // written only when sendMessage returns true.
        Charger[] chargers = this._link.connectedChargers();
        for (Charger charger : chargers) {
            PeakMessage_Focus_Led_Set_v1 msg = new PeakMessage_Focus_Led_Set_v1(PeakMessage.ACTIVE_FOCUS_LED_STATE.OFF);
            if (charger.ready()) {
                if (charger.sendMessage(msg) == true) {
                    MainViewModel.i.log(Log.DEBUG, TAG, String.format("Sent led focus message: off for charger: %s", charger.connectionId()));
                }
            }
        }
    }

    /**
     * Adds a page for each newly qualifying charger, updates the page count, refreshes the
     * toolbar, resets every holder to the usable width, and then either jumps to the newest page
     * or only updates the LEDs. It relies on onActivityCreated having found _fragmentContainer and
     * _fragmentScrollView.
     */
    private void updateUI() {
        if (this._activity == null) return;

        boolean shouldScrollToCharger = false;
        int w = this._activity.getUsableWidth();

        // check if we need to add a view for new charger
        Charger[] chargers = this._link.getChargers();

        View v;
        LinearLayout linearLayout;

        for (Charger charger : chargers) {
            // A charger gets a page only if it is ready and has a core charger with a non-empty
            // broadcast id and a model; any other charger is skipped on this pass and reconsidered
            // on the next updateUI.
            if (!charger.ready() || charger.coreCharger == null) {
                continue;
            }

            String coreChargerId = charger.coreCharger.get_broadcastId();

            if (coreChargerId == null || coreChargerId.length() == 0) {
                continue;
            }

            CoreChargerModel coreChargerModel = charger.coreCharger.get_model();

            if (coreChargerModel == null) {
                continue;
            }

            // check if any fragments contain this charger
            boolean needsFragment = true;

            // Holders are matched to the charger by exact connection-id comparison, so at most one
            // page is ever added per connection id.
            for (int i=0; i<this._fragmentContainer.getChildCount(); i++) {
                v = this._fragmentContainer.getChildAt(i);

                if (v == null || !(v instanceof LinearLayout)) {
                    continue;
                }

                linearLayout = (LinearLayout) v;
                Object tag = linearLayout.getTag();

                if (tag instanceof String) {
                    String tagStr = (String) tag;

                    if (tagStr.equalsIgnoreCase("ConnectFragment")) {
                        continue;
                    }

                    if (tagStr.compareTo(charger.connectionId()) == 0) {
                        needsFragment = false;
                        break;
                    }
                }
            }

            // The new holder and fragment both go to index 0, keeping the two lists aligned.
            // Example: pages [A, Connect] plus a new charger B become [B, A, Connect], and the
            // screen jumps to B.
            if (needsFragment) {
                String tag = charger.connectionId();
                FragmentManager fragmentManager = this.getFragmentManager();

                if (fragmentManager != null) {
                    LinearLayout layout = new LinearLayout(this._activity);
                    layout.setId(View.generateViewId());
                    layout.setTag(tag);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
                    layout.setLayoutParams(params);

                    ChargerFragment newFragment = new ChargerFragment();
                    // chargerId and charger are set before the commit, so both are in place when
                    // the fragment's lifecycle starts.
                    newFragment.chargerId = tag;
                    newFragment.charger = charger;
                    MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Presenting ChargerFragment [%s]", tag));
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // The fragment and back-stack entry use the connection id as their tag, the
                    // same string stored on the holder.
                    transaction.replace(layout.getId(), newFragment, tag);
                    transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                    transaction.addToBackStack(tag);
                    transaction.commitAllowingStateLoss();
                    this._fragmentContainer.addView(layout, 0);
                    this._fragments.add(0, newFragment);
                    shouldScrollToCharger = true;
                }
            }
        }

        // The page count includes the ConnectFragment page. Example: two chargers give 3 pages.
        this._fragmentScrollView.setPages(this._fragments.size());

        // updateToolbarUI ends with its own updateFocus call, so a pass without a new page sends
        // LED messages twice.
        this.updateToolbarUI();

        for (int i = 0; i < this._fragmentContainer.getChildCount(); i++) {
            v = this._fragmentContainer.getChildAt(i);

            if (v == null || !(v instanceof LinearLayout)) {
                continue;
            }

            linearLayout = (LinearLayout) v;

            ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
            // Every holder is reset to the current usable width, and the container width becomes
            // that width times the child count. Example: w=1080 with 3 holders gives 3240.
            params.width = w;
        }

        ViewGroup.LayoutParams containerParams = this._fragmentContainer.getLayoutParams();
        containerParams.width = w * this._fragmentContainer.getChildCount();

        // A newly added page is at index 0, so the screen jumps there immediately; otherwise only
        // the LED focus is refreshed.
        if (shouldScrollToCharger) {
            this.showChargerScreen(0);
        } else {
            this.updateFocus();
        }
    }

    private void updateToolbarUI() {
        // Every slot is hidden first; only slots filled below become visible again.
        for (NavItem item : this._navItems) {
            item.container.setVisibility(View.GONE);
        }

        View v;
        LinearLayout linearLayout;
        Object tag;
        String tagStr;
        int currentPage;

        currentPage = this._fragmentScrollView.currentPage();
        // Set to 1 when the current page is the last holder, which is the ConnectFragment page,
        // and then used to hide the whole toolbar. Example: with 3 holders and currentPage 2, the
        // flag is 1 and the toolbar goes GONE.
        int scrolledToRightMostPosition = this._fragmentContainer != null && currentPage == (this._fragmentContainer.getChildCount() - 1) ? 1 : 0;
        int currToolbarIdx = 0;

        for (int i = 0; i < this._fragmentContainer.getChildCount(); i++) {
            v = this._fragmentContainer.getChildAt(i);

            if (v == null || !(v instanceof LinearLayout)) {
                continue;
            }

            linearLayout = (LinearLayout) v;
            tag = linearLayout.getTag();

            if (tag instanceof String) {
                tagStr = (String) tag;

                if (tagStr.length() == 0 || tagStr.equalsIgnoreCase("ConnectFragment")) {
                    continue;
                }

                // Holders whose connection id the link no longer knows are skipped without taking
                // a slot.
                Charger matchingCharger = this._link.existingChargerForConnectionId(tagStr);

                if (matchingCharger == null) {
                    continue;
                }

                // Slots are taken in container order, so the first four known chargers fill slots
                // 0 to 3.
                NavItem item = this._navItems[currToolbarIdx];
                ChargerFragment chargerFragment = null;

                // The fragment is found by reference equality between its charger and the link's
                // charger object.
                for (GarmevelFragment garmevelFragment : this._fragments) {
                    if (garmevelFragment instanceof ChargerFragment) {
                        ChargerFragment candidate = (ChargerFragment) garmevelFragment;

                        if (matchingCharger == candidate.charger) {
                            chargerFragment = candidate;
                            break;
                        }
                    }
                }

                // Without a matching fragment the item stays GONE, but the index still advances.
                // That leaves a gap in the toolbar.
                if (chargerFragment != null) {
                    // page is the container index i, so skipped pages do not shift it.
                    item.page = i;

                    item.container.setVisibility(View.VISIBLE);
                    item.title.setText(String.format(Locale.getDefault(), "%s", matchingCharger.name()));

                    // For a dual-port charger the arrow for the port the fragment currently refers
                    // to is green and the other is gray. A single-port charger makes both arrows
                    // INVISIBLE, which keeps their layout space.
                    if (matchingCharger.isDualPort() == true) {
                        item.focusLeft.setVisibility(View.VISIBLE);
                        item.focusRight.setVisibility(View.VISIBLE);

                        item.focusLeft.setImageResource(chargerFragment.portRef == PeakMessage.PORT_REFERENCE.PORT_0 ? R.drawable.ui_charger_2973_2973_arrow_indicator_left_green : R.drawable.ui_charger_2973_2973_arrow_indicator_left_gray);
                        item.focusRight.setImageResource(chargerFragment.portRef == PeakMessage.PORT_REFERENCE.PORT_1 ? R.drawable.ui_charger_2973_2973_arrow_indicator_right_green : R.drawable.ui_charger_2973_2973_arrow_indicator_right_gray);
                    }
                    else {
                        item.focusLeft.setVisibility(View.INVISIBLE);
                        item.focusRight.setVisibility(View.INVISIBLE);
                    }

                    // hide the toolbar while the current charger page isn't showing its base fragment
                    if (currentPage == i && scrolledToRightMostPosition == 0 && chargerFragment.showingBaseFragment() == false) {
                        scrolledToRightMostPosition = 1;
                    }
                }

                // The thumbnail is chosen by model (the dual model versus any other) and by BLE
                // connection state, even for a slot left hidden above.
                if (matchingCharger.coreCharger != null) {
                    CoreChargerModel model = matchingCharger.coreCharger.get_model();

                    if (model != null) {
                        if (model.get_modelValue() == PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER.getVal()) {
                            if (matchingCharger.bleConnected()) {
                                item.charger.setImageResource(R.drawable.ui_charger_2973_2973_ezp_live_dual_thumb_connected);
                            } else {
                                item.charger.setImageResource(R.drawable.ui_charger_2973_2973_ezp_live_dual_thumb_not_connected);
                            }
                        } else {
                            if (matchingCharger.bleConnected()) {
                                item.charger.setImageResource(R.drawable.ui_toolbar_ezp_live_charger_thumb_connected);
                            } else {
                                item.charger.setImageResource(R.drawable.ui_toolbar_ezp_live_charger_thumb_not_connected);
                            }
                        }
                    }
                }

                // Compares the container index i with the scroll page, so only the slot for the
                // visible page shows its highlight ring.
                item.highlight.setVisibility(currentPage == i ? View.VISIBLE : View.GONE);

                currToolbarIdx++;

                // Chargers after the fourth slot get no toolbar entry.
                if (currToolbarIdx >= 4) {
                    break;
                }
            }
        }

        // The toolbar is hidden on the ConnectFragment page and whenever the current charger page
        // is not showing its base fragment.
        this._toolbarNavItemContainer.setVisibility(scrolledToRightMostPosition == 1 ? View.GONE : View.VISIBLE);

        this.updateFocus();
    }

    /**
     * The scroll is immediate, so currentPage already reports the new index when updateFocus reads
     * it.
     */
    private void showChargerScreen(int index) {
        this._fragmentScrollView.scrollToPageImmediate(index);
        this.updateFocus();
    }

    /**
     * Finds the charger on the current page and sets its focus LED to the port its fragment refers
     * to, and turns the LED off on every other counted charger. Unlike onStop, no ready() check is
     * made before sending.
     */
    private void updateFocus() {
        MainViewModel.i.log(Log.DEBUG, TAG, "updateFocus");
        // get which page we're scrolled to
        int currentPageIndex = this._fragmentScrollView.currentPage();
        // Counts only holders that resolve to a known charger, not raw container indices, so it
        // matches the page index as long as every page before the current one resolves. Example:
        // [A, B, Connect] at page 1 gives count 0 for A and 1 for B, so B matches. On page 2
        // nothing matches, and the second pass turns every counted LED off.
        int currFragmentidx = 0;
        Charger matchingCharger = null;

        for (int i=0; i<this._fragmentContainer.getChildCount(); i++) {
            View v = this._fragmentContainer.getChildAt(i);

            if (v == null || !(v instanceof LinearLayout)) {
                continue;
            }

            LinearLayout linearLayout = (LinearLayout) v;
            Object tag = linearLayout.getTag();

            if (tag instanceof String) {
                String tagStr = (String) tag;

                if (tagStr.equalsIgnoreCase("ConnectFragment")) {
                    continue;
                }

                Charger charger = this._link.existingChargerForConnectionId(tagStr);

                if (charger == null) {
                    continue;
                }

                if (currentPageIndex == currFragmentidx) {
                    matchingCharger = charger;
                    break;
                }

                currFragmentidx++;

                if (currFragmentidx >= 4) {
                    // don't consider any chargers after the first 4
                    break;
                }
            }
        }

        //turn off led for all chargers other than the one selected
        currFragmentidx = 0;

        for (int i = 0; i < this._fragmentContainer.getChildCount(); i++) {
            View v = this._fragmentContainer.getChildAt(i);

            if (v == null || !(v instanceof LinearLayout)) {
                continue;
            }

            LinearLayout linearLayout = (LinearLayout) v;
            Object tag = linearLayout.getTag();

            if (tag instanceof String) {
                String tagStr = (String) tag;

                if (tagStr.equalsIgnoreCase("ConnectFragment")) {
                    continue;
                }

                Charger charger = this._link.existingChargerForConnectionId(tagStr);

                if (charger == null) {
                    continue;
                }

                // matchingCharger may be null, in which case every counted charger is sent OFF.
                if (charger != matchingCharger) {
                    PeakMessage_Focus_Led_Set_v1 msg = new PeakMessage_Focus_Led_Set_v1(PeakMessage.ACTIVE_FOCUS_LED_STATE.OFF);
                    if (charger.sendMessage(msg) == true) {
                        MainViewModel.i.log(Log.DEBUG, TAG, String.format("Sent led focus message: off for charger: %s", tagStr));
                    }
                }
                else {
                    //this is the matching charger, let's check port and set the led accordingly
                    if (currentPageIndex == currFragmentidx) {
                        for (GarmevelFragment garmevelFragment : this._fragments) {
                            if (garmevelFragment instanceof ChargerFragment) {
                                ChargerFragment candidate = (ChargerFragment) garmevelFragment;

                                if (charger == candidate.charger) {
                                    // Only PORT_1 lights port 1; any other port reference,
                                    // including a default, lights port 0.
                                    if (candidate.portRef == PeakMessage.PORT_REFERENCE.PORT_1) {
                                        PeakMessage_Focus_Led_Set_v1 msg = new PeakMessage_Focus_Led_Set_v1(PeakMessage.ACTIVE_FOCUS_LED_STATE.ON_PORT_1);
                                        if (charger.sendMessage(msg) == true) {
                                            MainViewModel.i.log(Log.DEBUG, TAG, String.format("Sent led focus message: on for port 1 / charger: %s", charger.name()));
                                        }
                                    }
                                    else {
                                        PeakMessage_Focus_Led_Set_v1 msg = new PeakMessage_Focus_Led_Set_v1(PeakMessage.ACTIVE_FOCUS_LED_STATE.ON_PORT_0);
                                        if (charger.sendMessage(msg) == true) {
                                            MainViewModel.i.log(Log.DEBUG, TAG, String.format("Sent led focus message: off for port 0 / charger: %s", charger.name()));
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // Holders after the fourth counted charger receive no LED message from this pass.
                currFragmentidx++;

                if (currFragmentidx >= 4) {
                    // don't consider any chargers after the first 4
                    break;
                }
            }
        }
    }

    @Override
    public void backButtonTouched() {
        if (this._fragmentScrollView != null) {
            int idx = this._fragmentScrollView.currentPage();
            int i = 0;

            for (GarmevelFragment garmevelFragment : this._fragments) {
                if (garmevelFragment instanceof ChargerFragment) {
                    ChargerFragment chargerFragment = (ChargerFragment)garmevelFragment;

                    if (i == idx) {
                        chargerFragment.backButtonTouched();
                        break;
                    }
                }
                else if (garmevelFragment instanceof ConnectFragment) {
                    ConnectFragment connectFragment = (ConnectFragment)garmevelFragment;

                    if (i == idx) {
                        connectFragment.backButtonTouched();
                        break;
                    }
                }

                i++;
            }
        }
    }

    @Override
    public boolean shouldShowBackButton() {
        if (this._fragmentScrollView == null) return false;

        int idx = this._fragmentScrollView.currentPage();
        int i = 0;

        for (GarmevelFragment garmevelFragment : this._fragments) {
            if (garmevelFragment instanceof ChargerFragment) {
                ChargerFragment chargerFragment = (ChargerFragment)garmevelFragment;

                if (i == idx) {
                    return chargerFragment.shouldShowBackButton();
                }
            }
            else if (garmevelFragment instanceof ConnectFragment) {
                ConnectFragment connectFragment = (ConnectFragment)garmevelFragment;

                if (i == idx) {
                    return connectFragment.shouldShowBackButton();
                }
            }

            i++;
        }

        return super.shouldShowBackButton();
    }

    //region Charger actions

    private void chargerAvailableChanged(Charger charger) {
        this.updateUI();
    }

    /**
     * Ready changes go through the same rebuild, since readiness is one of the conditions for
     * getting a page.
     */
    private void chargerReadyChanged(Charger charger) {
        this.updateUI();
    }

    //endregion

    //region Scroll pausing

    private void pauseScrolling(boolean shouldPause) {
        this._fragmentScrollView.setLocked(shouldPause);

        if (!shouldPause) {
            this.horizontalScrollViewPageChanged(this._fragmentScrollView.currentPage());
        }
    }

    //endregion

    //region NotificationObserver

    @Override
    public void handleNotification(String name, HashMap<String, Object> data) {
        Charger charger;

        switch (name) {
            case "NotifyChargerAvailabilityChanged":
                charger = (Charger)data.get("charger");
                this.chargerAvailableChanged(charger);
                break;
            case "NotifyChargerRemoved": {
                // The core charger only gates the removal; which pages go is decided by comparing
                // holder tags with the link's current charger list.
                CoreCharger coreCharger = (CoreCharger)data.get("coreCharger");

                if (coreCharger == null) {
                    break;
                }

                Charger[] chargers = this._link.getChargers();

                // Children are copied first, so removing views inside the loop cannot shift the
                // indices being iterated.
                ArrayList<View> views = new ArrayList<View>();
                GarmevelFragment fragment;
                LinearLayout linearLayout;

                for (int i=0; i<this._fragmentContainer.getChildCount(); i++) {
                    views.add(this._fragmentContainer.getChildAt(i));
                }

                for (View v : views) {
                    if (v == null || !(v instanceof LinearLayout)) {
                        continue;
                    }

                    linearLayout = (LinearLayout)v;
                    Object tag = linearLayout.getTag();

                    if (!(tag instanceof String)) {
                        continue;
                    }

                    String tagStr = (String) tag;

                    if (tagStr.equalsIgnoreCase("ConnectFragment")) {
                        continue;
                    }

                    boolean found = false;

                    for (Charger knownCharger : chargers) {
                        if (tagStr.compareTo(knownCharger.connectionId()) == 0) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        // remove this view
                        this._fragmentContainer.removeView(v);
                        // Removes the first ChargerFragment whose charger's connection id equals
                        // the removed holder's tag; fragments with a null charger are passed over.
                        Iterator<GarmevelFragment> it = this._fragments.iterator();

                        while (it.hasNext()) {
                            fragment = it.next();

                            if (fragment instanceof ChargerFragment) {
                                ChargerFragment pageFragment = (ChargerFragment)fragment;

                                if (pageFragment.charger == null) {
                                    continue;
                                }

                                if (pageFragment.charger.connectionId().compareTo(tagStr) == 0) {
                                    it.remove();
                                    break;
                                }
                            }
                        }
                    }
                }

                // Steps back one page, never below 0, before rebuilding. Example: page 2 becomes
                // 1, and page 0 stays 0.
                this._fragmentScrollView.scrollToPageImmediate(Math.max(0, this._fragmentScrollView.currentPage() - 1));
                this.updateUI();
                break;
            }
            case "NotifyChargerReadyChanged":
                charger = (Charger)data.get("charger");
                this.chargerReadyChanged(charger);
                break;
            case "NotifyChargerNameChanged":
            case "NotifyBluetoothStateChanged":
                this.updateToolbarUI();
                break;
            case "NotifyFocusOnConnect":
                if (this._fragmentScrollView.locked() == false) {
                    // pages() - 1 is the ConnectFragment page, since that page is always last;
                    // nothing happens while scrolling is locked.
                    this._fragmentScrollView.scrollToPageImmediate(this._fragmentScrollView.pages() - 1);
                }
                break;
            case "NofifyChargerFragmentViewChanged":
                this.updateToolbarUI();
                break;
            case "NotifyForceFocusOnCharger":
                // Unlike NotifyFocusOnCharger, this case ignores the lock and matches by
                // connection id. It unlocks only to scroll and then relocks, leaving the user held
                // on this charger's page.
                charger = (Charger)data.get("charger");

                if (charger != null) {
                    View v;
                    LinearLayout linearLayout;

                    for (int i = 0; i < this._fragmentContainer.getChildCount(); i++) {
                        v = this._fragmentContainer.getChildAt(i);
                        if (v == null || !(v instanceof LinearLayout)) {
                            continue;
                        }

                        linearLayout = (LinearLayout) v;
                        Object tag = linearLayout.getTag();

                        if (tag instanceof String) {
                            String tagStr = (String) tag;

                            if (tagStr.equalsIgnoreCase("ConnectFragment")) {
                                continue;
                            }

                            Charger pageCharger = this._link.existingChargerForConnectionId(tagStr);

                            if (pageCharger == null) {
                                continue;
                            }

                            if (charger.connectionId().compareTo(pageCharger.connectionId()) == 0) {
                                //charger found, show this screen
                                this._fragmentScrollView.setLocked(false);
                                this._fragmentScrollView.scrollToPageImmediate(i);
                                this._fragmentScrollView.setLocked(true);

                                // Makes the base container visible on every ChargerFragment for
                                // this connection id, which may have been hidden by the
                                // page-change visibility rules.
                                for (GarmevelFragment garmevelFragment : this._fragments) {
                                    if (garmevelFragment instanceof ChargerFragment) {

                                        ChargerFragment pageFragment = (ChargerFragment) garmevelFragment;

                                        if (pageFragment.charger.connectionId().compareTo(charger.connectionId()) == 0) {
                                            pageFragment._baseContainer.setVisibility(View.VISIBLE);
                                        }

                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                break;
            // Only acts while unlocked, so a forced focus cannot be overridden. The charger is
            // matched by reference to the link's object.
            case "NotifyFocusOnCharger":
                if (this._fragmentScrollView.locked() == false) {
                    charger = (Charger) data.get("charger");

                    if (charger != null) {
                        View v;
                        LinearLayout linearLayout;

                        for (int i = 0; i < this._fragmentContainer.getChildCount(); i++) {
                            v = this._fragmentContainer.getChildAt(i);
                            if (v == null || !(v instanceof LinearLayout)) {
                                continue;
                            }

                            linearLayout = (LinearLayout) v;
                            Object tag = linearLayout.getTag();

                            if (tag instanceof String) {
                                String tagStr = (String) tag;

                                if (tagStr.equalsIgnoreCase("ConnectFragment")) {
                                    continue;
                                }

                                Charger pageCharger = this._link.existingChargerForConnectionId(tagStr);

                                if (pageCharger == null) {
                                    continue;
                                }

                                if (charger == pageCharger) {
                                    //charger found, show this screen
                                    this.showChargerScreen(i);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            // NotifyChargerModeChanged and any unknown name do nothing. The cases listed after
            // default still match, because a string switch jumps straight to the matching label.
            case "NotifyChargerModeChanged":
            default:
                break;
            case "NotifyHomeViewPauseScrolling":
                // The value is unboxed, so a missing or null "pause" entry throws
                // NullPointerException.
                this.pauseScrolling((boolean) data.get("pause"));
                break;
            case "NofifyChargerPortFocusChanged":
                this.updateToolbarUI();
                break;
        }
    }

    //endregion

    //region OnTouchListener

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scroll offset of the touched view is logged only for move events. Returning false
        // leaves the event unconsumed, so normal scrolling still handles it.
        float xPos = v.getScrollX();

        int action = event.getAction();

        if (action == MotionEvent.ACTION_MOVE) {
            MainViewModel.i.log(Log.DEBUG, TAG, String.format("Fragment X: %1.1f", xPos));
        }

        return false;
    }

    //endregion

    //region CustomHorizontalScrollViewDelegate

    @Override
    public void horizontalScrollViewPageChanged(int currentPage) {
        ConnectFragment connectFragment;
        View connectFragmentView;

        ChargerFragment chargerFragment;

        // i counts every fragment, so it is a page index in _fragments order. Example: with [A, B,
        // Connect] and currentPage 1, when the all-visible rule does not apply, A and Connect go
        // INVISIBLE and B stays VISIBLE.
        int i = 0;

        for (GarmevelFragment garmevelFragment : this._fragments) {
            if (garmevelFragment instanceof ChargerFragment) {
                chargerFragment = (ChargerFragment)garmevelFragment;

                // closeFragment is called on every charger page, including the current one, before
                // visibility is set.
                chargerFragment.closeFragment();

                if (chargerFragment._baseContainer != null) {
                    // on fast devices with at most 3 fragments keep every page visible
                    if (!(this._mainViewModel.bogoMIPS < 25.0f) && this._fragments.size() <= 3) {
                        chargerFragment._baseContainer.setVisibility(View.VISIBLE);
                    } else {
                        if (i != currentPage) {
                            chargerFragment._baseContainer.setVisibility(View.INVISIBLE);
                        } else {
                            chargerFragment._baseContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            else if (garmevelFragment instanceof ConnectFragment) {
                connectFragment = (ConnectFragment)garmevelFragment;
                // The ConnectFragment page is hidden through its root view, since it has no base
                // container.
                connectFragmentView = connectFragment.getView();

                if (connectFragmentView != null) {
                    // on fast devices with at most 3 fragments keep every page visible
                    if (!(this._mainViewModel.bogoMIPS < 25.0f) && this._fragments.size() <= 3) {
                        connectFragmentView.setVisibility(View.VISIBLE);
                    } else {
                        if (i != currentPage) {
                            connectFragmentView.setVisibility(View.INVISIBLE);
                        } else {
                            connectFragmentView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            i++;
        }

        // The back button reflects the newly current page's answer, and updateToolbarUI then moves
        // the highlight and refreshes the LEDs through updateFocus.
        this._activity.statusbarView.showBackButton(this.shouldShowBackButton());
        this.updateToolbarUI();
    }

    //endregion
}
