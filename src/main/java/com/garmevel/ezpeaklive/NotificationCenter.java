package com.garmevel.ezpeaklive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of observers keyed by notification name. Handlers always run on the UI thread of
 * MainActivity.i.
 */
public class NotificationCenter {
    protected final String TAG = getClass().getSimpleName();

    private ConcurrentHashMap<String, ArrayList<NotificationObserver>> _observerMap = new ConcurrentHashMap<>();

    public NotificationCenter() {
        super();
    }

    /**
     * Observers are compared by identity, so the same instance is registered at most once per
     * name.
     */
    public void addObserver(NotificationObserver observer, String name) {
        synchronized(this) {
            ArrayList<NotificationObserver> observerList = _observerMap.get(name);
            if (observerList == null) {
                observerList = new ArrayList<>();
                _observerMap.put(name, observerList);
            } else {
                for (NotificationObserver targetObserver : observerList) {
                    if (targetObserver == observer)
                        return; // Observer already exists in the list of observers for this notification name, so don't add it again
                }
            }
            observerList.add(observer);
        }
    }

    /**
     * Goes through every name, and each removal takes effect at once.
     */
    public void removeObserver(NotificationObserver observer) {
        for (String name : _observerMap.keySet()) // Remove this observer from all notifications
            this.removeObserver(observer, name);
    }

    public void removeObserver(NotificationObserver observer, String name) {
        synchronized(this) {
            final ArrayList<NotificationObserver> observerList = _observerMap.get(name);
            if (observerList == null)
                return;
            // Removal happens at once under the lock; dispatch loops iterate a copy of the list,
            // so it never modifies a list while a dispatch loop is iterating it.
            Iterator<NotificationObserver> iterator = observerList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == observer) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    public void postNotificationName(String name) {
        this.postNotificationName(name, null);
    }

    public void postNotificationName(final String name, final HashMap<String, Object> userInfo) {
        synchronized(this) {
            // Notifications posted before MainActivity.i exists, or while no observer is
            // registered, are dropped rather than queued.
            if (_observerMap == null || _observerMap.size() == 0 || MainActivity.i == null)
                return;

            final ArrayList<NotificationObserver> observerList = _observerMap.get(name);

            if (observerList != null && observerList.size() != 0) {
                // Delivery happens after this method returns. The userInfo map is passed to every
                // handler as the same object.
                MainActivity.i.runOnUiThread(() -> {
                    final ArrayList<NotificationObserver> snapshot;
                    synchronized(NotificationCenter.this) {
                        snapshot = new ArrayList<>(observerList);
                    }
                    for (NotificationObserver targetObserver: snapshot)
                        targetObserver.handleNotification(name, userInfo);
                });
            }
        }
    }
};

// EOF
