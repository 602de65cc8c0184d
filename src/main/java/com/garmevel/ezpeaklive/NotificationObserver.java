/*
 * Callback that NotificationCenter calls on the UI thread for each observer registered under a
 * posted name.
 */
package com.garmevel.ezpeaklive;

import java.util.HashMap;

public interface NotificationObserver {
    /**
     * userInfo is null when the notification was posted through the single-argument
     * postNotificationName.
     */
    void handleNotification(String name, HashMap<String, Object> userInfo);
}

// EOF
