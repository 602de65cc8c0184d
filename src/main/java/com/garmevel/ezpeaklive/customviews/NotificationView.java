/*
 * Notification list that collects text messages posted through the MainViewModel notification
 * center and shows them newest first. onSetup, called after construction with the activity,
 * registers for NotifyNotificationPosted, wires the adapter and the clear button, and fills the
 * list. Each accepted message is then appended to notifications by handleNotification, followed by
 * reloadData, which rebuilds the rows from that list in reverse. An empty list shows a single
 * placeholder row with the localized empty text. The constructor inflates the layout and publishes
 * the view in the static i.
 */
package com.garmevel.ezpeaklive.customviews;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.NotificationObserver;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

public class NotificationView extends LinearLayout implements NotificationObserver {

    public void onSetup(MainActivity activity) {
        // Returns before registering as an observer, so a view without inflated content never
        // receives posts.
        if (this._view == null) return;
        this._activity = activity;

        this._mainViewModel = MainViewModel.i;
        // Registering here rather than in the constructor means posts made before onSetup are not
        // received.
        this._mainViewModel.notificationCenter.addObserver(this, "NotifyNotificationPosted");

        // ListView
        this._listView = this._view.findViewById(R.id.view_notification_listview);
        if (_listView != null) {
            _listView.setSoundEffectsEnabled(false);
            this._itemAdapter = new NotificationView.ItemAdapter(this._activity, this._listItems);
            this._listView.setAdapter(this._itemAdapter);
            this._listView.setOnItemClickListener((parent, view, position, id) -> {
                Item item = (Item)parent.getAdapter().getItem(position);
            });
        }

        // Button
        this._clearButton = this._view.findViewById(R.id.view_notification_clear_button);
        if (this._clearButton != null) {
            this._clearButton.setTypeface(MainActivity.typeface);
            this._clearButton.setOnClickListener(view -> {
                // Emptying the backing list and reloading leaves only the placeholder row.
                notifications.clear();
                reloadData();
            });
        }

        reloadData();
    }

    public void reloadData() {
        if (this._itemAdapter != null) this._itemAdapter.clear();
        this._listItems.clear();

        if (notifications.size() > 0) {
            // Starting the iterator at size and walking backward gives newest first: stored [A, B,
            // C] shows C, B, A.
            ListIterator<Notification> iterator = this.notifications.listIterator(this.notifications.size());
            while(iterator.hasPrevious()) {
                Notification notification = iterator.previous();
                this._listItems.add(new Item(this._activity, notification));
            }
        } else {
            // The placeholder has no link and colour -1, which as an ARGB int is opaque white.
            this._listItems.add(new Item(this._activity, StringUtil.loc(R.string.Notification_EmptyText), null, -1));
        }

        if (this._itemAdapter != null) this._itemAdapter.notifyDataSetChanged();
    }

    // Implement
    @Override
    public void handleNotification(String notificationName, HashMap<String, Object> userInfo) {
        // Only this name with a non-null userInfo is handled; other names are ignored.
        if (notificationName.compareTo("NotifyNotificationPosted") == 0 && userInfo != null) {
            // Each value is cast to its boxed type; a missing key gives null, and a value of
            // another type throws ClassCastException.
            String text = (String)userInfo.get("text");
            String link = (String)userInfo.get("link");
            Integer color = (Integer)userInfo.get("color");
            Boolean voice = (Boolean)userInfo.get("voice");
            Boolean logging = (Boolean)userInfo.get("logging");
            Boolean display = (Boolean)userInfo.get("display");
            Short severity = (Short)userInfo.get("severity");

            Notification lastNotification = null;
            if (this.notifications.size() > 0) lastNotification = this.notifications.get(this.notifications.size() - 1);
            // A message is dropped only when it equals the latest one ignoring case, so "low
            // battery" after "Low battery" adds nothing, while a repeat of an older entry is still
            // added.
            if (text != null && (lastNotification == null || lastNotification.text.compareToIgnoreCase(text) != 0)) {
                // Empty text is skipped, which also keeps setCharAt(0) below within bounds.
                if (text.length() > 0) {
                    if (display != null && display) {
                        ;
                    }
                    if (voice != null && voice) {
                        ;
                    }
                    boolean log = true;
                    // Only an explicit false keeps the message out of the list; null counts as
                    // true, and the log line below is written either way.
                    if (logging != null && !logging) log = false;
                    MainViewModel.i.log(Log.INFO, TAG, "Adding notification : " + text);
                    // A missing colour defaults to -1, drawn as opaque white text.
                    if (color == null) color = -1;
                    StringBuilder builder = new StringBuilder(text);
                    // Capitalizes only the first character: "charger connected" becomes "Charger
                    // connected".
                    builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
                    text = builder.toString();

                    if (log) {
                        Notification notification = new Notification(text, link, color);
                        notifications.add(notification);
                        reloadData();
                    }
                }
            }
        }
    }

    // Declare
    final String TAG = this.getClass().getSimpleName();

    // Singleton
    public static NotificationView i = null;

    // View
    private final Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message message) {}
    };

    // Items
    private Button _clearButton;
    double _nextExpiresTimestamp;

    // ListView
    MainActivity _activity;
    MainViewModel _mainViewModel;
    View _view;
    /**
     * Kept oldest first; reloadData reverses the order for display.
     */
    public ArrayList<Notification> notifications = new ArrayList<>();
    ArrayList<Item> _listItems = new ArrayList<>();
    ListView _listView = null;
    ItemAdapter _itemAdapter = null;

    public class Notification {
        public String text;
        public String link;
        public int color;

        public Notification(String text, String link, int color) {
            this.text = text;
            this.link = link;
            this.color = color;
        }
    }

    public class Item {
        protected Context context;
        protected int color;
        protected String link;
        protected String text;

        public Item(Context context, Notification notification) {
            this(context, notification.text, notification.link, notification.color);
        }

        public Item(Context context, String text, String link, int color) {
            this.context = context;
            this.text = text;
            this.link = link;
            this.color = color;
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

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Item item = items.get(position);

            if (item != null) {
                // A new row is inflated for each call; the passed-in view is returned only for a
                // null item.
                view = this.vi.inflate(R.layout.item_notification, parent, false);

                TextView titleTextView = view.findViewById(R.id.item_menu_title_textview);
                if (titleTextView != null) {
                    titleTextView.setTypeface(MainActivity.typeface);
                    titleTextView.setText(item.text);
                    // The stored int is used directly as the ARGB text colour.
                    titleTextView.setTextColor(item.color);
                }
            }

            return view;
        }
    }

    public NotificationView(Context context) {
        this(context, null);
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._view = LayoutInflater.from(context).inflate(R.layout.view_notification, this, true);
        // Holds the most recently constructed notification view.
        i = this;
    }
}
