/*
 * Keeps up to four recent activity lists in memory, each keyed by a type, a group and a page,
 * together with the time it was stored. Lists go in through put and come back out by type through
 * get, findEvent, resolveType and countUnread, which all build their key with keyFor. fetch serves
 * a list that is at most five minutes old and otherwise sends an ActivityListRequest.
 * requestRefresh starts a chain in which fetchListener asks for the next list each time a response
 * arrives. All state is static and shared by every caller.
 */
package at.meldalin.quatscha.common;

import android.support.v4.util.LruCache;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.requests.ActivityListRequest;

import java.util.ArrayList;

public class ActivityEventCache {

    /**
     * Value key for the cache: equals and hashCode both use all three fields, so two keys built
     * from the same numbers find the same entry.
     */
    private static class CacheKey {
        public int category;
        public int group;
        public int page;

        /**
         * Parameters arrive in the order category, group, page; put and keyFor pass a list type as
         * the first one.
         */
        public CacheKey(int c, int g, int p) {
            page = p;
            group = g;
            category = c;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + category;
            result = prime * result + group;
            result = prime * result + page;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof CacheKey))
                return false;
            CacheKey other = (CacheKey) obj;
            if (category != other.category)
                return false;
            if (group != other.group)
                return false;
            if (page != other.page)
                return false;
            return true;
        }


    }

    private static class CacheEntry {
        /**
         * Wall-clock time in milliseconds when the list was stored; fetch compares it with the
         * five-minute limit.
         */
        public long timestamp;
        public ArrayList<ActivityEvent> events;

        public CacheEntry(long t, ArrayList<ActivityEvent> e) {
            timestamp = t;
            events = e;
        }
    }


    /**
     * Runs the chain started by requestRefresh: a response to type 0 requests type 2 with group 0,
     * type 2 requests type 1 with group 1, type 1 requests type 3 with group 1, and a response to
     * type 3 ends the chain. Each step fires without checking whether the response was an error,
     * and this listener stores nothing in the cache itself.
     */
    static ResponseListener fetchListener = new ResponseListener() {
        @Override
        public void onResponse(ResponseEvent event) {
            if (((ActivityListRequest) event.getRequest()).type == 0) {
                QuatschaApp.getNetworkManager().sendRequest(new ActivityListRequest(2, 0, 0, fetchListener, null));
            }
            else if (((ActivityListRequest) event.getRequest()).type == 2) {
                QuatschaApp.getNetworkManager().sendRequest(new ActivityListRequest(1, 1, 0, fetchListener, null));
            }
            else if (((ActivityListRequest) event.getRequest()).type == 1) {
                QuatschaApp.getNetworkManager().sendRequest(new ActivityListRequest(3, 1, 0, fetchListener, null));
            }
        }
    };

    /**
     * The capacity of four matches the four keys put accepts, so with LruCache's default entry
     * size of one they all fit without eviction.
     */
    private static LruCache<CacheKey, CacheEntry> cache = new LruCache<>(4);

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private static int currentCategory;

    public static void clearCache() {
        // Replaces the cache with a new empty one of the same capacity instead of clearing it in
        // place.
        cache = new LruCache<>(4);
    }

    public static void put(ArrayList<ActivityEvent> d, int type, int category, int page) {
        // Only the combinations (0,0,0), (1,1,0), (2,0,0) and (3,1,0) are stored; anything else,
        // such as page 1 of any list, is dropped silently. The second argument becomes the key's
        // group.
        if ((type == 0 && category == 0 && page == 0) || (type == 1 && category == 1 && page == 0) || (type == 2 && category == 0 && page == 0) || (type == 3 && category == 1 && page == 0))
            cache.put(new CacheKey(type, category, page), new CacheEntry(System.currentTimeMillis(), d));
    }

    public static ArrayList<ActivityEvent> get(int category) {
        // Looks the list up by type through keyFor and returns it whatever its age, unlike fetch.
        CacheEntry Ce = cache.get(keyFor(category));
        if (Ce != null)
            return Ce.events;
        return null;
    }

    /**
     * Returns the cached list only when it is at most 300000 ms old; on a miss or a stale entry it
     * sends a request with the caller's listener and returns null, so callers must handle null and
     * wait for that listener.
     */
    public static ArrayList<ActivityEvent> fetch(int category, int group, int page, ResponseListener listener, Object arg) {
        CacheEntry ce = cache.get(new CacheKey(category, group, page));
        if (ce != null) {
            // Example: an entry stored six minutes ago is 360000 ms old, which exceeds 1000 * 60 *
            // 5 = 300000, so it is requested again.
            if (System.currentTimeMillis() - ce.timestamp > (1000 * 60 * 5)) {
                QuatschaApp.getNetworkManager().sendRequest(new ActivityListRequest(category, group, page, listener, arg));
                // stale entry: request again and report nothing cached
                return null;
            }
            return ce.events;
        }
        QuatschaApp.getNetworkManager().sendRequest(new ActivityListRequest(category, group, page, listener, arg));
        return null;
    }

    /**
     * Linear search by id through the list for expectedType; returns null if that list is not
     * cached, is empty or lacks the id.
     */
    public static ActivityEvent findEvent(int eventId, int expectedType) {
        CacheEntry ce = cache.get(keyFor(expectedType));
        if (ce != null && ce.events != null && !ce.events.isEmpty()) {
            for (ActivityEvent e : ce.events) {
                if (e.id == eventId) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Returns expectedType if the event is in that list; otherwise the first of types 0, 1, 2, 3
     * (skipping expectedType) whose list holds the event, or 0 when none does. Example:
     * expectedType 2 with the event only in list 3 checks 0 and 1, skips 2 and returns 3.
     */
    public static int resolveType(int eventId, int expectedType) {
        ActivityEvent event = findEvent(eventId, expectedType);
        if (event == null) {
            if (expectedType != 0 && findEvent(eventId, 0) != null)
                expectedType = 0;
            else if (expectedType != 1 && findEvent(eventId, 1) != null)
                expectedType = 1;
            else if (expectedType != 2 && findEvent(eventId, 2) != null)
                expectedType = 2;
            else if (expectedType != 3 && findEvent(eventId, 3) != null)
                expectedType = 3;
            else
                expectedType = 0;
        }
        return expectedType;
    }

    public static void requestRefresh() {
        QuatschaApp.getNetworkManager().sendRequest(new ActivityListRequest(0, 0, 0, fetchListener, null));
    }

    public static int getCurrentCategory() {
        return currentCategory;
    }

    public static void setCurrentCategory(int currentCategory) {
        ActivityEventCache.currentCategory = currentCategory;
    }

    /**
     * Counts events in the type 3 list whose endTime is 0; returns 0 when that list is not cached.
     */
    public static int countUnread() {
        ArrayList<ActivityEvent> lihis = ActivityEventCache.get(3);
        int liuc = 0;
        if (lihis != null) {
            for (ActivityEvent ae : lihis) {
                if (ae.endTime == 0)
                    liuc++;
            }
        }
        return liuc;
    }

    /**
     * Maps a type to its fixed key: types 0 and 2 use group 0, types 1 and 3 use group 1, and page
     * is 0 in every case. Any other value yields a null key.
     */
    private static CacheKey keyFor(int expectedType) {
        CacheKey key = null;
        switch (expectedType) {
            case 0:
                key = new CacheKey(expectedType, 0, 0);
                break;
            case 1:
                key = new CacheKey(expectedType, 1, 0);
                break;
            case 2:
                key = new CacheKey(expectedType, 0, 0);
                break;
            case 3:
                key = new CacheKey(expectedType, 1, 0);
                break;
        }
        return key;
    }
}
