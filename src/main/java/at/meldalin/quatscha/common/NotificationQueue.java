/*
 * Queues in-app notification data arriving over the EventBus and always announces the head of the
 * queue. The singleton registers itself on the bus when first created, and destroy unregisters it.
 * onEvent appends and reposts the current head. dismiss posts a dismissal, removes the item and
 * announces the next head if one remains.
 */
package at.meldalin.quatscha.common;

import at.meldalin.quatscha.events.NotificationDismissedEvent;
import at.meldalin.quatscha.events.NotificationHolder;
import at.meldalin.quatscha.views.InAppNotificationView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class NotificationQueue {
    private static NotificationQueue instance = null;
    /**
     * Static, so it outlives the instance until destroy clears it. Every access holds its monitor.
     */
    private static final ArrayList<InAppNotificationView.NotificationData> queue = new ArrayList<InAppNotificationView.NotificationData>();

    private NotificationQueue() {

    }

    public static NotificationQueue getInstance() {
        if (instance == null) {
            instance = new NotificationQueue();
            // Registration happens only on creation, so events are received only after the first
            // getInstance call.
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    public static void destroy() {
        queue.clear();
        if (instance != null)
            EventBus.getDefault().unregister(instance);

        instance = null;
    }

    public void onEvent(InAppNotificationView.NotificationData data) {
        synchronized (queue) {
            queue.add(data);
            // Posts the head, not the new item. A second arrival reposts the notification already
            // showing.
            EventBus.getDefault().post(new NotificationHolder(queue.get(0)));
        }
    }

    public InAppNotificationView.NotificationData peek() {
        synchronized (queue) {
            return queue.size() > 0 ? queue.get(0) : null;
        }
    }

    public void dismiss(InAppNotificationView.NotificationData data) {
        synchronized (queue) {
            // The dismissal event is posted before removal, while the item is still queued.
            EventBus.getDefault().post(new NotificationDismissedEvent());
            queue.remove(data);
            if (queue.size() > 0)
                EventBus.getDefault().post(new NotificationHolder(queue.get(0)));
        }
    }

    /**
     * Removes without any event, so the next head is not announced.
     */
    public void removeWithoutEvent(InAppNotificationView.NotificationData data) {
        synchronized (queue) {
            queue.remove(data);
        }
    }
}
