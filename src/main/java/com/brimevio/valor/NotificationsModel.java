/*
 * Keeps a list of notification models, the time of the last notification poll and an unseen count
 * as model properties, and merges each server result into them. performUpdate first lets the base
 * model apply the results. It then prepends notifications from a newer poll and drops any whose
 * ids the server lists for deletion. Finally it caps the stored list and the unseen count at
 * maxNotificationLength, writing back only the properties that changed.
 */
package com.brimevio.valor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsModel extends Model {

    private static final long serialVersionUID = 2210415514635761609L;
    /**
     * An empty, read-only map built once on first call and shared by every instance.
     */
    private static Map<String, String> MAPPING;
    /**
     * Default value for each property key, built lazily per instance and read-only afterwards; the
     * notification list defaults to an empty ArrayList and both counters default to 0.
     */
    private Map<String, Object> PROPERTIES;

    public static String mNotifications = "mNotifications";
    public static String mNotificationsLastUpdated = "mLastUpdated";
    public static String mNumUnseenNotifications = "mNumUnseenNotifications";
    /**
     * Upper bound for both the number of stored notifications and the unseen count written back.
     */
    public static int maxNotificationLength = 20;

    public Map<String, String> mapping() {
        if (MAPPING == null) {
            Map<String, String> mapping = new HashMap<String, String>();
            MAPPING = Collections.unmodifiableMap(mapping);
        }
        return MAPPING;
    }

    public Map<String, Object> propertyTypes() {
        if (PROPERTIES == null) {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put(mNotificationsLastUpdated, new Integer(0));
            properties.put(mNotifications, new ArrayList<Object>());
            properties.put(mNumUnseenNotifications, new Integer(0));
            PROPERTIES = Collections.unmodifiableMap(properties);
        }
        return PROPERTIES;
    }

    public boolean performUpdate(HashMap<String,Object> results) {
        // The base result is returned unchanged at the end; the list and counter below are read
        // after the base update, so they reflect whatever it set.
        boolean ret = super.performUpdate(results);
        ArrayList<NotificationModel> storedNotifications = (ArrayList<NotificationModel>)getProperty(mNotifications);
        int unseen = 0;
        if (getProperty(mNumUnseenNotifications) != null) {
            unseen = (Integer)getProperty(mNumUnseenNotifications);
        }
        // Comparing with the stored poll time means a result that repeats an older or equal poll
        // adds nothing a second time.
        Integer lastNotificationTime = (Integer)results.get("last_notification_poll");
        // A newer poll time means the results carry new notifications; prepend them to the stored list
        if (lastNotificationTime != null && (getProperty(mNotificationsLastUpdated) == null || lastNotificationTime > (Integer)getProperty(mNotificationsLastUpdated))) {
            setProperty(mNotificationsLastUpdated, lastNotificationTime);
            ArrayList<HashMap<String, Object>> latestNotifications = (ArrayList<HashMap<String, Object>> )results.get("notifications");
            // Every new entry counts as unseen up front, before any read flag is looked at.
            unseen += latestNotifications.size();
            // Each entry is inserted at index 0, so the server order is reversed: for server
            // entries [a, b] the stored list starts b, a.
            for (int i = 0;i < latestNotifications.size();i++) {
                HashMap<String, Object> notificationDictionary = latestNotifications.get(i);
                NotificationModel notification = new NotificationModel();
                notification.setProperty("mId", notificationDictionary.get("id"));
                notification.setProperty("mText", notificationDictionary.get("text"));
                notification.setProperty("mImage", notificationDictionary.get("image"));
                notification.setProperty("mCategory", notificationDictionary.get("category"));
                notification.setProperty("mAttribute",
                        new NotificationAttribute((String)notificationDictionary.get("attribute"),
                                notificationDictionary.get("attribute_data")));
                notification.setProperty("mDate", notificationDictionary.get("created_at"));
                storedNotifications.add(0, notification);
            }
            if (storedNotifications != null) {
                setProperty(mNotifications, storedNotifications);
            }
        }

        // On deletion the unseen count is rebuilt from scratch by counting surviving notifications
        // whose mIsRead is false, replacing the running total above.
        ArrayList<Long> notificationsToDelete = (ArrayList<Long>)results.get("notifications_delete");
        if (notificationsToDelete != null && notificationsToDelete.size() > 0) {
            ArrayList<NotificationModel> savedNotificationsAfterDelete = new ArrayList<NotificationModel>();
            unseen = 0;
            for (int i=0;i<storedNotifications.size();i++) {
                NotificationModel storedNotification = storedNotifications.get(i);
                if (!notificationsToDelete.contains(storedNotification.getProperty("mId"))) {
                    savedNotificationsAfterDelete.add(storedNotification);
                    if (!(Boolean)storedNotification.getProperty("mIsRead")) {
                        unseen += 1;
                    }
                }
            }
            // List equals compares element by element, so the property is replaced only when at
            // least one id matched.
            if (!storedNotifications.equals(savedNotificationsAfterDelete)) {
                setProperty(mNotifications, savedNotificationsAfterDelete);
                storedNotifications = savedNotificationsAfterDelete;
            }
        }
        // Keeps the first maxNotificationLength entries, which after prepending are the newest;
        // with 25 stored and a limit of 20, the last 5 are dropped.
        if (storedNotifications != null && storedNotifications.size() > maxNotificationLength) {
            List<NotificationModel> firstFiveItems = storedNotifications.subList(0, maxNotificationLength);
            ArrayList truncatedNotifications = new ArrayList(firstFiveItems);
            setProperty(mNotifications, truncatedNotifications);
        }
        unseen = (unseen > maxNotificationLength) ? maxNotificationLength : unseen;
        // Written only when a stored count exists and differs, so an unchanged count causes no
        // property update.
        if (getProperty(mNumUnseenNotifications) != null && (Integer)getProperty(mNumUnseenNotifications) != unseen) {
            setProperty(mNumUnseenNotifications, unseen);
        }
        return ret;
    }
}
