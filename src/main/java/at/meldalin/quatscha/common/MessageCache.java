/*
 * Caches chat entries in ChatEntryQueue buckets held in three maps: thread buckets, older buckets
 * and paged buckets. It also keeps a pending-request counter. The request and load methods read
 * the edge entry of a bucket to build a network request that names this object as listener, and
 * the load methods also post the cached list at once as an ItemListHolder on the EventBus.
 * onResponse sends message pages through handleMessageResponse, which merges entries, recomputes
 * display flags, updates user records in EntityListCache and posts the refreshed list; push
 * updates go through handlePushMessage. Thread bucket -1 is shared and merged into other thread
 * lists. Large buckets are trimmed at most once every two minutes.
 */
package at.meldalin.quatscha.common;

import android.util.SparseIntArray;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ChatEntry;
import at.meldalin.quatscha.entities.ChatEntryQueue;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.events.CountFlagHolder;
import at.meldalin.quatscha.events.ItemListHolder;
import at.meldalin.quatscha.events.PendingCountChangedEvent;
import at.meldalin.quatscha.events.RangeHolder;
import at.meldalin.quatscha.events.RatingHolder;
import at.meldalin.quatscha.events.SizeHolder;
import at.meldalin.quatscha.events.ToggleHolder;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.requests.EntryPageRequest;
import at.meldalin.quatscha.requests.EntryPageSyncRequest;
import at.meldalin.quatscha.requests.EntryPageTailRequest;
import at.meldalin.quatscha.requests.IntListWithIdRequest;
import at.meldalin.quatscha.requests.PagedEntityRequest;
import at.meldalin.quatscha.requests.EmptyRequest3;
import at.meldalin.quatscha.requests.SimpleRequest;
import at.meldalin.quatscha.requests.UpdateStatusRequest;
import at.meldalin.quatscha.response.MessageSyncResponse;
import at.meldalin.quatscha.util.UIUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageCache implements ResponseListener {
    private static MessageCache instance = null;

    /**
     * Keyed by thread id. Buckets here are created with sortById false, so adding to them never
     * touches user records.
     */
    private TreeMap<Integer, ChatEntryQueue> threadMessages = new TreeMap<>();
    /**
     * Keyed by the owner or partner id. Tail replies land here, and entries from thread -1 page
     * and sync replies are copied here by partner id.
     */
    private TreeMap<Integer, ChatEntryQueue> olderMessages = new TreeMap<>();
    /**
     * Keyed by the page value that paged replies carry as pageCount.
     */
    private TreeMap<Integer, ChatEntryQueue> pagedMessages = new TreeMap<>();
    /**
     * Set only through updatePendingCount; syncPending sends nothing while it is zero.
     */
    public AtomicInteger pendingRequests = new AtomicInteger();

    /**
     * Starts at 0, so the first message response always runs runSystemCheck.
     */
    private long lastSyncTime;

    private MessageCache() {

    }

    public synchronized void clearBuckets() {
        threadMessages.clear();
        olderMessages.clear();
        pagedMessages.clear();
    }

    /**
     * Lazily created under the class lock; destroy clears the buckets and drops the instance
     * without taking that lock.
     */
    public static synchronized MessageCache getInstance() {
        if (instance == null) {
            instance = new MessageCache();
        }
        return instance;
    }

    public static void destroy() {
        if (instance != null)
            instance.clearBuckets();
        instance = null;
    }
    /**
     * Get-or-create under the cache's monitor. This lock is separate from the per-bucket lock on
     * entries that readers and addMessage use.
     */
    private synchronized ChatEntryQueue getThreadBucket(int id) {
        ChatEntryQueue bucket = threadMessages.get(id);
        if (bucket == null) {
            bucket = new ChatEntryQueue(id, false);
            threadMessages.put(id, bucket);
        }
        return bucket;
    }
    private synchronized ChatEntryQueue getOlderBucket(int id) {
        ChatEntryQueue bucket = olderMessages.get(id);
        if (bucket == null) {
            bucket = new ChatEntryQueue(id, true);
            olderMessages.put(id, bucket);
        }
        return bucket;
    }
    private synchronized ChatEntryQueue getPagedBucket(int id) {
        ChatEntryQueue bucket = pagedMessages.get(id);
        if (bucket == null) {
            bucket = new ChatEntryQueue(id, true);
            pagedMessages.put(id, bucket);
        }
        return bucket;
    }

    /**
     * Removing a key that is absent is a no-op; any exception is only logged.
     */
    synchronized void removeOlderBucket(int id) {
        try {
            olderMessages.remove(id);
        } catch (Exception e) {
            AppLog.error("", e);
        }
    }

    synchronized void removePagedBucket(int id) {
        try {
            pagedMessages.remove(id);
        } catch (Exception e) {
            AppLog.error("", e);
        }
    }

    /**
     * Anchors on the timestamp of the first entry in the set's ordering, or 0 for an empty bucket.
     * No request is sent while modified is set. A sync reply sets modified when it is not
     * completed; completion, reload and trimming clear it.
     */
    public void requestNewer(int id) {
        long last = 0;
        ChatEntryQueue bucket = getThreadBucket(id);
        synchronized (bucket.entries) {
            if (!bucket.entries.isEmpty()) {
                last = bucket.entries.first().getTimestamp();
            }
        }
        if (!bucket.modified) {
            QuatschaApp.getNetworkManager().sendRequest(new EntryPageSyncRequest(id, last, 30, -1, AppConfig.isNotifyEnabled, this, null));
        }
    }

    /**
     * Anchors on the first entry's messageId (0 when empty) and asks for 30 entries with the
     * reverse flag true. Like requestNewer, it is skipped while the bucket is modified.
     */
    public void requestOlder(int id) {
        int offset = 0;
        ChatEntryQueue bucket = getOlderBucket(id);
        if (!bucket.entries.isEmpty()) {
            offset = bucket.entries.first().messageId;
        }
        if (!bucket.modified) {
            QuatschaApp.getNetworkManager().sendRequest(new EntryPageTailRequest(id, offset, 30, true, this, null));
        }
    }

    public void requestPaged(int id) {
        int offset = 0;
        ChatEntryQueue bucket = getPagedBucket(id);
        synchronized (bucket.entries) {
            if (!bucket.entries.isEmpty()) {
                offset = bucket.entries.first().messageId;
            }
        }
        if (!bucket.modified) {
            QuatschaApp.getNetworkManager().sendRequest(new PagedEntityRequest(id, offset, 30, true, this, null));
        }
    }

    /**
     * The anchor is the last entry's timestamp. The list is copied under the bucket lock so
     * addMessage on another thread cannot change it mid-copy. The shared bucket -1 is then merged
     * in and everything is sorted by ChatEntry.timeOrdering. A request goes out only when
     * forceRefresh is set, and the list is posted only if non-empty.
     */
    public void loadThread(int id, boolean forceRefresh) {
        long last = 0;
        ChatEntryQueue bucket = getThreadBucket(id);
        synchronized (bucket.entries) {
            if (!bucket.entries.isEmpty()) {
                last = bucket.entries.last().getTimestamp();
            }
        }

        ArrayList<ChatEntry> bucketList = null;
        synchronized (bucket.entries) {
            bucketList = new ArrayList<>(bucket.entries);
        }

        // Creates bucket -1 on first use, so it always exists after this call.
        TreeSet<ChatEntry> sharedEntries = getThreadBucket(-1).entries;
        synchronized (sharedEntries) {
            bucketList.addAll(sharedEntries);
        }
        Collections.sort(bucketList, ChatEntry.timeOrdering);

        if (forceRefresh) {
            QuatschaApp.getNetworkManager().sendRequest(new EntryPageRequest(id, last, 30, -1, AppConfig.isNotifyEnabled, this, null));
        }

        if (bucketList.size() > 0) {
            ItemListHolder holder = new ItemListHolder(bucketList, getThreadBucket(id).modified, id, false);
            EventBus.getDefault().post(holder);
        }
    }

    /**
     * The offset argument is the older-bucket key. A request always goes out, anchored on the
     * first messageId or -1 when empty. The cached copy is posted with thread id -1 and pageOffset
     * set to the key.
     */
    public void loadOlderMessages(int offset) {
        int last = -1;
        ChatEntryQueue bucket = getOlderBucket(offset);
        if (!bucket.entries.isEmpty()) {
            last = bucket.entries.first().messageId;
        }
        QuatschaApp.getNetworkManager().sendRequest(new EntryPageTailRequest(offset, last, 30, false, this, null));

        ArrayList<ChatEntry> bucketList = null;
        synchronized (bucket.entries) {
            bucketList = new ArrayList<>(bucket.entries);
        }

        if (bucketList.size() > 0) {
            ItemListHolder holder = new ItemListHolder(bucketList, getOlderBucket(offset).modified, -1, false);
            holder.pageOffset = offset;
            EventBus.getDefault().post(holder);
        }
    }

    /**
     * Mirrors loadOlderMessages for paged buckets. The list is posted with thread id -2 and the
     * key in pageCount.
     */
    public void loadPagedMessages(int offset) {
        int last = -1;
        ChatEntryQueue bucket = getPagedBucket(offset);
        if (!bucket.entries.isEmpty()) {
            last = bucket.entries.first().messageId;
        }
        QuatschaApp.getNetworkManager().sendRequest(new PagedEntityRequest(offset, last, 30, false, this, null));

        ArrayList<ChatEntry> bucketList = null;
        synchronized (bucket.entries) {
            bucketList = new ArrayList<>(bucket.entries);
        }

        if (bucketList.size() > 0) {
            ItemListHolder holder = new ItemListHolder(bucketList, getPagedBucket(offset).modified, -2, false);
            holder.pageCount = offset;
            EventBus.getDefault().post(holder);
        }
    }

    /**
     * Sends both sync requests only when the pending counter is above zero.
     */
    public void syncPending() {
        if (pendingRequests.get() > 0) {
            QuatschaApp.getNetworkManager().sendRequest(new SimpleRequest(this, null));
            QuatschaApp.getNetworkManager().sendRequest(new EmptyRequest3(this, null));
        }
    }

    /**
     * A null or empty list sends nothing. The reply is handled by the IntListWithIdRequest branch
     * of onResponse.
     */
    public void markAsRead(ArrayList<Integer> markAll, int partnerId) {
        if (markAll != null && markAll.size() > 0) {
            QuatschaApp.getNetworkManager().sendRequest(new IntListWithIdRequest(markAll, partnerId, this, null));
        }
    }

    void updatePendingCount(int count) {
        pendingRequests.set(count);
        EventBus.getDefault().post(new PendingCountChangedEvent());
    }

    /**
     * Trims every bucket in all three maps and refreshes EntityListCache. lastSyncTime is stamped
     * only on success, so after a logged exception the next message response tries again.
     */
    private void runSystemCheck() {
        try {
            trimBuckets(threadMessages.values());
            trimBuckets(olderMessages.values());
            trimBuckets(pagedMessages.values());
            EntityListCache.getInstance().refreshAll();
            lastSyncTime = System.currentTimeMillis();
        } catch (Exception e) {
            AppLog.error("syscheck", e);
        }
    }

    // drops the oldest entries of buckets holding 100 or more entries
    private void trimBuckets(Collection<ChatEntryQueue> buckets) {
        for (ChatEntryQueue bucket : buckets) {
            if (bucket.entries.size() >= 100) {
                ChatEntry last = null;
                int count = 0;
                // Walks to the 50th entry in set order. last stays non-null only when that count
                // is reached, which size >= 100 ensures.
                Iterator<ChatEntry> it = bucket.entries.iterator();
                while (it.hasNext()) {
                    last = it.next();
                    count++;
                    if (count >= 50)
                        break;
                    else
                        last = null;
                }

                synchronized (bucket.entries) {
                    if (last != null) {
                        // headSet excludes last, so 49 entries go. For example, 120 entries leave
                        // 71, starting at the former 50th. The bucket is then marked not modified.
                        SortedSet<ChatEntry> head = bucket.entries.headSet(last);
                        head.clear();
                        AppLog.info("DELETE THE HEAD");
                        bucket.modified = false;
                    }
                }
            }
        }
    }

    /**
     * Recomputes tag, hidden and read for a window of the set. With last true it covers the final
     * offset+3 entries; with last false it covers the first offset+2. For example, 40 entries with
     * offset 10 and last true process positions 28 to 40.
     */
    private void updateDayFlags(TreeSet<ChatEntry> entries, int offset, boolean last) {
        Calendar now = Calendar.getInstance();

        // Gives a local day index: UTC milliseconds plus the zone offset, divided by 86,400,000 ms
        // per day. formatShortDate compares against it.
        long daysSince1970 = (System.currentTimeMillis() + now.getTimeZone().getOffset(System.currentTimeMillis())) / 86400000;

        Calendar prevCal = null;
        int pos = 0;
        int mPos = 0;
        int dayCount = 0;
        int statusCount = 0;
        int length = entries.size();

        for (ChatEntry entry : entries) {
            pos++;
            if (last) {
                if ((length - offset-2) > pos) continue;
            } else {
                if ((offset+2) < pos) continue;
            }

            entry.tag = UIUtils.formatShortDate(daysSince1970, now, entry.getTimestamp(), QuatschaApp.getAppContext());

            // The first entry of the set is always hidden. When the window starts mid-set, the
            // first processed entry compares against the entry just below it via lower, which
            // exists because pos > 1.
            if (prevCal == null && pos == 1) {
                entry.hidden = true;
                mPos = 0;
            }
            else {
                Calendar current = prevCal != null ? prevCal : entries.lower(entry).getCalendar();
                if (UIUtils.isSameDay(current, entry.getCalendar())) {
                    entry.hidden = false;
                    mPos++;
                }
                else {
                    entry.hidden = true;
                    mPos = 0;
                }
                // mPos counts consecutive same-day entries since the last hidden one, so a long
                // same-day run is hidden again every sixth entry. For example, entries 1 and 7 of
                // one day are hidden and 2 to 6 are not. The count restarts at the window's edge.
                if (mPos >= 6) {
                    entry.hidden = true;
                    mPos = 0;
                }
            }

            prevCal = entry.getCalendar();

            if (dayCount == 0 && pos == 1) {
                entry.read = true;
                statusCount = 0;
            } else {
                // dayCount holds the previous processed entry's user id, or 0 before the first. In
                // that case the user id of the entry just below is used. read is true when the
                // sender changes, and the same six-entry rule forces it on long runs from one
                // sender.
                int dc = dayCount == 0 ? entries.lower(entry).getUserId() : dayCount;
                if (dc == entry.getUserId()) {
                    entry.read = false;
                    statusCount++;
                } else {
                    entry.read = true;
                    statusCount = 0;
                }
            }

            if (statusCount >= 6) {
                entry.read = true;
                statusCount = 0;
            }

            dayCount = entry.getUserId();
        }
    }

    /**
     * Adds under the bucket lock. TreeSet.add rejects an entry equal under the set's ordering, so
     * duplicates change nothing. Only sortById buckets push the entry's message, timestamp and
     * formatted date into user records whose lastActive is 0 or older. The method returns false on
     * every path.
     */
    private boolean addMessage(ChatEntryQueue bucket, ChatEntry entry) {
        TreeSet<ChatEntry> entries = bucket.entries;

        synchronized (bucket.entries) {
            if (entries.add(entry)) {

                if (bucket.sortById) {
                    // Room entries update featured records for the room; other entries update
                    // pinned records for the partner.
                    List<UserRecord> lq = entry.getRoomId() > 0 ? EntityListCache.getInstance().collectFeatured(entry.getRoomId()) : EntityListCache.getInstance().collectPinned(entry.getPartnerId());
                    for (UserRecord tmpURec : lq) {
                        if (tmpURec.lastActive == 0 || tmpURec.lastActive < entry.getTimestamp()) {
                            tmpURec.statusText = entry.getMessage();
                            tmpURec.lastActive = entry.getTimestamp();

                            Calendar now2 = Calendar.getInstance();
                            long daysSince19702 = (System.currentTimeMillis() + now2.getTimeZone().getOffset(System.currentTimeMillis())) / 86400000;
                            tmpURec.country = UIUtils.formatShortDate(daysSince19702, now2, tmpURec.lastActive, QuatschaApp.getAppContext());
                        }
                    }
                }
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public synchronized void onResponse(ResponseEvent response) {
        Object request = response.getRequest();
        if (!response.isError() && (request instanceof EntryPageRequest || request instanceof EntryPageSyncRequest || request instanceof EntryPageTailRequest || request instanceof PagedEntityRequest)) {
            handleMessageResponse(response);
        } else if (request instanceof UpdateStatusRequest) {
            handlePushMessage(response);
        } else if (request instanceof IntListWithIdRequest) {
            // Sets age from resultA on the pinned records for number, re-sorts and posts the
            // primary list, then takes the pending count from resultB.
            List<UserRecord> ul = EntityListCache.getInstance().collectPinned(((IntListWithIdRequest) request).number);
            for (UserRecord ur : ul) {
                ur.age = ((IntListWithIdRequest) request).resultA;
            }
            EntityListCache.getInstance().sortPrimary();
            EntityListCache.getInstance().postPrimary();
            updatePendingCount(((IntListWithIdRequest) request).resultB);
        }
    }

    private void handleMessageResponse(ResponseEvent response) {
        MessageSyncResponse msr = (MessageSyncResponse) response.getData();
        Object request = response.getRequest();
        // Tail replies go to the older bucket of ownerId, and paged replies go to the paged bucket
        // of pageCount. Page and sync replies go to the thread bucket of threadId.
        ChatEntryQueue bucket = request instanceof EntryPageTailRequest
                ? getOlderBucket(msr.ownerId) : (
                request instanceof PagedEntityRequest ? getPagedBucket(msr.pageCount) : getThreadBucket(msr.threadId));

        // Bucket -1 receives copies only from tail replies while notifications are disabled, and
        // then only when the request is non-reverse with kind > 0.
        ChatEntryQueue notificationBucket = null;
        if (response.getRequest() instanceof EntryPageTailRequest && !AppConfig.isNotifyEnabled) {
            notificationBucket = getThreadBucket(-1);
        }

        if (msr.reload) {
            // if we have no cache, we dont need ui update
            if (bucket.entries.isEmpty()) {
                msr.reload = false;
            }
            synchronized (bucket.entries) {
                bucket.entries.clear();
            }
            bucket.modified = false;
        }

        // The reply size is used both as a guard and as the window size passed to updateDayFlags.
        int mSize = msr.getEntries().size();
        // Used as id sets (the value 1 is ignored) for partners and rooms missing from
        // EntityListCache. If any are found, their removal or hiding is requested instead of
        // updating the pending count and re-sorting.
        SparseIntArray scUsers = new SparseIntArray();
        SparseIntArray scPages = new SparseIntArray();

        for (ChatEntry tmpEntry : msr.getEntries()) {
            int partnerId = -1;
            if (response.getRequest() instanceof EntryPageTailRequest) {
                partnerId = tmpEntry.getPartnerId();
                if (partnerId > 0 && EntityListCache.getInstance().collectPinned(partnerId).size() == 0 && mSize > 0) {
                    scUsers.put(partnerId, 1);
                }
            }

            if (response.getRequest() instanceof PagedEntityRequest && tmpEntry.getRoomId() > 0) {
                if (EntityListCache.getInstance().collectFeatured(tmpEntry.getRoomId()).size() == 0 && mSize > 0) {
                    scPages.put(tmpEntry.getRoomId(), 1);
                }
            }

            addMessage(bucket, tmpEntry);

            boolean sl = response.getRequest() instanceof EntryPageTailRequest && !((EntryPageTailRequest) response.getRequest()).reverse &&
                    ((EntryPageTailRequest) response.getRequest()).kind > 0;

            if (notificationBucket != null && sl) {
                addMessage(notificationBucket, tmpEntry);
            }

            // also add the entry to the partner's older bucket
            if (!(response.getRequest() instanceof EntryPageTailRequest) && msr.threadId == -1) {
                partnerId = tmpEntry.getPartnerId();
                if (partnerId > 0) {
                    if (EntityListCache.getInstance().collectPinned(partnerId).size() == 0 && mSize > 0) {
                        scUsers.put(partnerId, 1);
                    }
                    addMessage(getOlderBucket(partnerId), tmpEntry);
                }
            }
        }

        // Tail, paged, and thread -1 replies with ownerId > 0 update records and the list cache.
        // Page and sync replies for other threads skip this step.
        if (response.getRequest() instanceof EntryPageTailRequest || response.getRequest() instanceof PagedEntityRequest
                || (msr.threadId == -1 && msr.ownerId > 0)) {

            if (response.getRequest() instanceof EntryPageTailRequest) {
                List<UserRecord> sl = EntityListCache.getInstance().collectPinned(msr.ownerId);
                for (UserRecord ur : sl) {
                    ur.age = msr.age;
                }
            } else if (response.getRequest() instanceof PagedEntityRequest) {
                List<UserRecord> sl = EntityListCache.getInstance().collectFeatured(msr.pageCount);
                for (UserRecord ur : sl) {
                    ur.age = msr.age;
                }
            }

            if (scUsers.size() > 0 || scPages.size() > 0) {
                if (scUsers.size() > 0) {
                    for (int idx = 0; idx < scUsers.size(); idx++) {
                        EntityListCache.getInstance().requestRemove(scUsers.keyAt(idx));
                    }
                }
                if (scPages.size() > 0) {
                    for (int idx = 0; idx < scPages.size(); idx++) {
                        EntityListCache.getInstance().requestHide(scPages.keyAt(idx));
                    }
                }
            } else {
                // The reply's requestId becomes the new pending count.
                updatePendingCount(msr.requestId);
                if (response.getRequest() instanceof EntryPageTailRequest) {
                    EntityListCache.getInstance().sortPrimary();
                    EntityListCache.getInstance().postPrimary();
                } else if (response.getRequest() instanceof PagedEntityRequest) {
                    EntityListCache.getInstance().sortAll();
                    EntityListCache.getInstance().postAll();
                }
            }
        }

        // Page replies flag the newest mSize+3 entries. Thread buckets other than -1 merge the
        // shared bucket before posting, and the post carries the reply's reload flag.
        if (response.getRequest() instanceof EntryPageRequest) {
            synchronized (bucket.entries) {
                updateDayFlags(bucket.entries, mSize, true);
            }

            ArrayList<ChatEntry> bucketList = null;
            synchronized (bucket.entries) {
                bucketList = new ArrayList<ChatEntry>(bucket.entries);
            }

            if (msr.threadId != -1) {
                bucketList.addAll(getThreadBucket(-1).entries);
                Collections.sort(bucketList, ChatEntry.timeOrdering);
            }

            ItemListHolder holder = new ItemListHolder(bucketList, getThreadBucket(msr.threadId).modified, msr.threadId, msr.reload);
            EventBus.getDefault().post(holder);
        }

        // modified follows the reply's completed flag. The oldest mSize+2 entries are then
        // flagged, the list is merged the same way and posted.
        if (response.getRequest() instanceof EntryPageSyncRequest) {
            if (msr.completed) {
                bucket.modified = false;
            } else {
                bucket.modified = true;
            }

            synchronized (bucket.entries) {
                updateDayFlags(bucket.entries, mSize, false);
            }

            ArrayList<ChatEntry> bucketList = null;
            synchronized (bucket.entries) {
                bucketList = new ArrayList<ChatEntry>(bucket.entries);
            }

            if (msr.threadId != -1) {
                bucketList.addAll(getThreadBucket(-1).entries);
                Collections.sort(bucketList, ChatEntry.timeOrdering);
            }

            ItemListHolder holder = new ItemListHolder(bucketList, getThreadBucket(msr.threadId).modified, msr.threadId, msr.reload);
            EventBus.getDefault().post(holder);
        }

        if (response.getRequest() instanceof EntryPageTailRequest || response.getRequest() instanceof PagedEntityRequest) {
            // Reverse means a tail request with reverse set or a paged request with hasMore. Only
            // then does completed drive modified and the window sit at the start; otherwise the
            // newest entries are flagged and modified is left unchanged.
            boolean reverse = (response.getRequest() instanceof EntryPageTailRequest && ((EntryPageTailRequest) response.getRequest()).reverse) ||
                    (response.getRequest() instanceof PagedEntityRequest && ((PagedEntityRequest) response.getRequest()).hasMore);
            if (reverse) {
                if (msr.completed) {
                    bucket.modified = false;
                } else {
                    bucket.modified = true;
                }
                synchronized (bucket.entries) {
                    updateDayFlags(bucket.entries, mSize, false);
                }
            } else {
                synchronized (bucket.entries) {
                    updateDayFlags(bucket.entries, mSize, true);
                }
            }

            ArrayList<ChatEntry> bucketList = null;
            synchronized (bucket.entries) {
                bucketList = new ArrayList<ChatEntry>(bucket.entries);
            }

            // Carries ownerId and pageCount so the receiver can tell which older or paged bucket
            // the list belongs to.
            ItemListHolder holder = new ItemListHolder(bucketList, bucket.modified, msr.threadId, msr.reload);
            holder.pageOffset = msr.ownerId;
            holder.pageCount = msr.pageCount;

            EventBus.getDefault().post(holder);
        }

        // 120,000 ms, that is two minutes, since the last successful check.
        if (System.currentTimeMillis() - lastSyncTime > 120000) {
            runSystemCheck();
        }
    }

    private void handlePushMessage(ResponseEvent response) {
        UpdateStatusRequest us = (UpdateStatusRequest) response.getRequest();
        // type 1 with valueA -1, valueB > 0 and notifications on asks for 10 tail entries for
        // partner valueB past its last messageId. Otherwise it asks thread valueA for entries
        // after its last timestamp, and only when the push time is newer; for example, last 1000
        // and time 1000 send nothing.
        if (us.type == 1) {
            if (us.valueA == -1 && us.valueB > 0 && AppConfig.isNotifyEnabled) {
                ChatEntryQueue bucket = getOlderBucket(us.valueB);
                int last = -1;
                if (!bucket.entries.isEmpty()) {
                    last = bucket.entries.last().messageId;
                }
                QuatschaApp.getNetworkManager().sendRequest(new EntryPageTailRequest(us.valueB, last, 10, false, this, null));
            } else {
                ChatEntryQueue bucket = getThreadBucket(us.valueA);
                long last = bucket.entries.isEmpty() ? 0 : bucket.entries.last().getTimestamp();
                if (us.time > last) {
                    QuatschaApp.getNetworkManager().sendRequest(new EntryPageRequest(us.valueA, last, 10, us.valueB, AppConfig.isNotifyEnabled, this, null));
                } else {
                    AppLog.info("DONT SEND NEW_MSG_REQUEST");
                }
            }
        } else if (us.type == 7) {
            ChatEntryQueue bucket = getPagedBucket(us.valueA);
            // An empty bucket gives -1, so any valueD of 0 or more triggers a request.
            int last = bucket.entries.isEmpty() ? -1 : bucket.entries.last().messageId;
            if (last < us.valueD) {
                QuatschaApp.getNetworkManager().sendRequest(new PagedEntityRequest(us.valueA, last, 10, false, this, null));
            }
        } else if (us.type == 2) {
            if (us.valueA == -1) {
                // valueA -1 clears the selected entity; any other value selects the entity
                // BackgroundLoader holds for that id.
                BackgroundLoader.getInstance().setSelectedEntity(null);
            } else {
                RoomInfo ri = BackgroundLoader.getInstance().getEntity(us.valueA);
                BackgroundLoader.getInstance().setSelectedEntity(ri);
            }
            EventBus.getDefault().post(new SizeHolder(us.valueA));
        } else if (us.type == 5) {
            EventBus.getDefault().post(new RatingHolder(us.valueA));
        } else if (us.type == 3) {
            ChatEntryQueue bucket = getOlderBucket(us.valueC);
            for (ChatEntry tmpEntry : bucket.entries) {
                // Marks only the entry whose messageId equals valueD in older bucket valueC.
                if (tmpEntry.messageId == us.valueD) {
                    tmpEntry.setDelivered(true);
                }
            }
            EventBus.getDefault().post(new RangeHolder(us.valueC, us.valueD));
        } else if (us.type == 4) {
            ChatEntryQueue bucket = getOlderBucket(us.valueC);
            for (ChatEntry tmpEntry : bucket.entries) {
                // Marks every entry in older bucket valueC whose user id equals valueC. The
                // RangeHolder then carries -1 in place of a message id.
                if (tmpEntry.getUserId() == us.valueC) {
                    tmpEntry.setDelivered(true);
                }
            }
            EventBus.getDefault().post(new RangeHolder(us.valueC, -1));
        } else if (us.type == 6) {
            EventBus.getDefault().post(new CountFlagHolder(us.valueC, us.enabled5));
        } else if (us.type == 9) {
            EntityListCache.getInstance().requestRefresh(2);
        } else if (us.type == 8) {
            EntityListCache.getInstance().requestHide(us.valueA);
        } else if (us.type == 11) {
            EventBus.getDefault().post(new ToggleHolder(true));
        } else if (us.type == 10) {
            EventBus.getDefault().post(new ToggleHolder(true));
        }
    }
}
