package at.meldalin.quatscha.common;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.events.EntryListHolder;
import at.meldalin.quatscha.events.FlagHolder;
import at.meldalin.quatscha.events.ThreadListAnsweredEvent;
import at.meldalin.quatscha.events.TimeHolder;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.requests.BlockedIdsRequest;
import at.meldalin.quatscha.requests.EntityArrayLegacyRequest;
import at.meldalin.quatscha.requests.EntityArrayRequest;
import at.meldalin.quatscha.requests.FavoriteIdsRequest;
import at.meldalin.quatscha.requests.IntListQueryRequest;
import at.meldalin.quatscha.requests.IntListRequest;
import at.meldalin.quatscha.requests.UserRecordListRequest;
import at.meldalin.quatscha.util.UIUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class EntityListCache implements ResponseListener {
    private static EntityListCache instance;
    private ArrayList<UserRecord>[] lists = new ArrayList[4];
    private ArrayList<UserRecord>[] sortedLists = new ArrayList[4];
    private boolean[] complete = new boolean[4];
    private int responseCount = 0;

    public void reset() {
        for (int i = 0; i < lists.length; i++)
            lists[i] = new ArrayList<UserRecord>();

        for (int i = 0; i < sortedLists.length; i++)
            sortedLists[i] = new ArrayList<UserRecord>();

        complete = new boolean[4];
        responseCount = 0;
    }

    public static synchronized EntityListCache getInstance() {
        if (instance == null) {
            instance = new EntityListCache();
            instance.reset();
            EventBus.getDefault().register(instance);
        }
        return instance;
    }
    
    public static void destroyInstance() {
        if (instance != null) {
            instance.reset();
            EventBus.getDefault().unregister(instance);
        }
        
        instance = null;
    }

    private ArrayList<UserRecord> getList(int index) {
        return lists[index];
    }

    private ArrayList<UserRecord> getSortedList(int index) {
        return sortedLists[index];
    }

    public boolean isComplete(int index) {
        return complete[index];
    }

    ArrayList<UserRecord> collectPinned(int roomId) {
        ArrayList<UserRecord> pinnedEntities = new ArrayList<UserRecord>(3);

        for (UserRecord k : getList(0)) {
            if (k.isPlainRecord() && k.getRoomId() == roomId) {
                pinnedEntities.add(k);
                break;
            }
        }
        for (UserRecord k : getList(1)) {
            if (k.isPlainRecord() && k.getRoomId() == roomId) {
                pinnedEntities.add(k);
                break;
            }
        }
        for (UserRecord k : getList(3)) {
            if (k.isPlainRecord() && k.getRoomId() == roomId) {
                pinnedEntities.add(k);
                break;
            }
        }

        return pinnedEntities;
    }

    public ArrayList<UserRecord> collectFeatured(int roomId) {
        ArrayList<UserRecord> featuredEntities = new ArrayList<UserRecord>(3);

        for (UserRecord k : getList(2)) {
            if (k.isRoomListing() && k.getRoomId() == roomId) {
                featuredEntities.add(k);
                break;
            }
        }

        for (UserRecord k : getList(0)) {
            if (k.isRoomListing() && k.getRoomId() == roomId) {
                featuredEntities.add(k);
                break;
            }
        }

        for (UserRecord k : getList(1)) {
            if (k.isRoomListing() && k.getRoomId() == roomId) {
                featuredEntities.add(k);
                break;
            }
        }

        for (UserRecord k : getList(3)) {
            if (k.isRoomListing() && k.getRoomId() == roomId) {
                featuredEntities.add(k);
                break;
            }
        }

        return featuredEntities;
    }

    public int getTotal(int listIndex) {
        int result = 0;
        for (UserRecord k : getList(listIndex))
            result += k.age;
        return result;
    }

    void sortPrimary() {
        sortList(0);
        sortList(3);
        sortList(1);
    }

    void sortAll() {
        sortList(0);
        sortList(2);
        sortList(1);

        sortList(3);
    }

    void postPrimary() {
        postUpdate(0);
        postUpdate(3);
        postUpdate(1);
    }

    void postAll() {
        postUpdate(0);
        postUpdate(3);
        postUpdate(1);
        postUpdate(2);
    }

    public void requestRefresh(int listIndex) {
        QuatschaApp.getNetworkManager().sendRequest(new UserRecordListRequest(20, listIndex, this, null));
    }

    public void requestMore(int listIndex) {
        QuatschaApp.getNetworkManager().sendRequest(new UserRecordListRequest((getList(listIndex).size() + 20), listIndex, this, null));
    }

    public void requestRemove(int targetId) {
        QuatschaApp.getNetworkManager().sendRequest(new EntityArrayLegacyRequest(targetId, this, null));
    }

    public void requestHide(int targetId) {
        QuatschaApp.getNetworkManager().sendRequest(new EntityArrayRequest(targetId, this, null));
    }

    public void requestAccept(ArrayList<Integer> ids) {
        if (ids != null && ids.size() > 0)
            QuatschaApp.getNetworkManager().sendRequest(new BlockedIdsRequest(ids, this, null));
    }

    public void requestReject(ArrayList<Integer> ids) {
        if (ids != null && ids.size() > 0)
            QuatschaApp.getNetworkManager().sendRequest(new FavoriteIdsRequest(ids, this, null));
    }

    public void requestClear(ArrayList<Integer> ids) {
        if (ids != null && ids.size() > 0) {
            resetFirstFlags(ids);
            QuatschaApp.getNetworkManager().sendRequest(new IntListQueryRequest(ids, this, null));
        }
    }

    public void requestDiscard(ArrayList<Integer> ids) {
        if (ids != null && ids.size() > 0) {
            resetSecondFlags(ids);
            QuatschaApp.getNetworkManager().sendRequest(new IntListRequest(ids, this, null));
        }
    }

    public void requestSyncFlags(int listIndex) {
        ArrayList<UserRecord> list = getList(listIndex);

        if (listIndex != 2) {
            ArrayList<Integer> ids = new ArrayList<>();
            for (UserRecord k : list)
                if (k.isPlainRecord() && k.age > 0)
                    ids.add(k.getRoomId());
            requestClear(ids);
        }
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (UserRecord k : list)
            if (k.isRoomListing() && k.age > 0)
                ids.add(k.getRoomId());
        requestDiscard(ids);
    }


    void sortList(int index) {
        // records with a positive count come first; within each group the newest comes first
        Comparator<UserRecord> comparator = new Comparator<UserRecord>() {
            @Override
            public int compare(UserRecord object1, UserRecord object2) {
                return compareRecords(object1, object2);
            }

            public int compareRecords(UserRecord k1, UserRecord k2) {
                long diff;
                if (k2.age > 0 && k1.age > 0) {
                    diff = k2.lastActive - k1.lastActive;

                    if (diff == 0) return 0;
                    else if (diff > 0) return 1;
                    else return -1;
                } else if (k2.age > 0 && k1.age == 0) {
                    return 1;
                } else if (k2.age == 0 && k1.age > 0) {
                    return -1;
                } else {
                    diff = k2.lastActive - k1.lastActive;

                    if (diff == 0) return 0;
                    else if (diff > 0) return 1;
                    else return -1;
                }
            }
        };

        ArrayList<UserRecord> list = getList(index);
        Collections.sort(list, comparator);

        sortedLists[index] = new ArrayList<UserRecord>(list);
        insertSeparators(sortedLists[index], index);
    }

    public void onEventBackgroundThread(TimeHolder event) {
        postUpdate(event.value);
    }

    void postUpdate(int listIndex) {
        EventBus.getDefault().post(new EntryListHolder(listIndex, getSortedList(listIndex)));
    }

    void refreshAll() {
        for (UserRecord r : getList(0))
            r.expireCache();
        for (UserRecord r : getList(1))
            r.expireCache();
        for (UserRecord r : getList(2))
            r.expireCache();
        for (UserRecord r : getList(3))
            r.expireCache();
    }

    private void insertSeparators(ArrayList<UserRecord> list, int listIndex) {
        int separatorPos = -1;
        int position = 0;

        ArrayList<UserRecord> toRemove = new ArrayList<UserRecord>(2);

        // find the first record without a count and drop records that are neither kind
        for (UserRecord record : list) {
            if (separatorPos == -1 && (record.isRoomListing() || record.isPlainRecord()) && record.age == 0)
                separatorPos = position;

            if (!record.isPlainRecord() && !record.isRoomListing())
                toRemove.add(record);
            else
                position++;
        }
        for (UserRecord k : toRemove)
            list.remove(k);

        if (separatorPos != -1)
            list.add(separatorPos, new UserRecord(2));

        if (AppConfig.isMatchFilterShown && separatorPos > 4 && listIndex == 0)
            list.add(separatorPos - 1, new UserRecord(4));

        if (separatorPos == 0)
            list.add(0, new UserRecord(3));
    }


    @Override
    public synchronized void onResponse(ResponseEvent event) {
        Object request = event.getRequest();
        if (request instanceof UserRecordListRequest) {
            handleListResponse(event);
        } else if (request instanceof EntityArrayLegacyRequest || request instanceof EntityArrayRequest) {
            handleItemResponse(event);
        } else if (request instanceof BlockedIdsRequest) {
            if (!event.isError()) {
                try {
                    for (int id : ((BlockedIdsRequest) request).ids) {
                        MessageCache.getInstance().removeOlderBucket(id);
                    }

                    MessageCache.getInstance().updatePendingCount(((BlockedIdsRequest) request).result3);
                } catch (Exception e) {
                }

                requestRefresh(0);
            }
        } else if (request instanceof FavoriteIdsRequest) {
            if (!event.isError()) {
                try {
                    for (int id : ((FavoriteIdsRequest) request).ids) {
                        MessageCache.getInstance().removePagedBucket(id);
                    }

                    MessageCache.getInstance().updatePendingCount(((FavoriteIdsRequest) request).result2);
                } catch (Exception e) {
                }

                requestRefresh(0);
            }
        } else if (request instanceof IntListQueryRequest) {
            resetFirstFlags(((IntListQueryRequest) request).ids);
            MessageCache.getInstance().updatePendingCount(((IntListQueryRequest) request).result6);
        } else if (request instanceof IntListRequest) {
            resetSecondFlags(((IntListRequest) request).ids);
            MessageCache.getInstance().updatePendingCount(((IntListRequest) request).result5);
        }
    }

    private void resetFirstFlags(ArrayList<Integer> ids) {
        for (Integer id : ids) {
            for (UserRecord record : collectPinned(id)) {
                record.age = 0;
            }
        }
        sortPrimary();
        postPrimary();
    }

    private void resetSecondFlags(ArrayList<Integer> ids) {
        for (Integer id : ids) {
            ArrayList<UserRecord> featureList = collectFeatured(id);
            for (UserRecord record : featureList) {
                record.age = 0;
            }
        }
        sortAll();
        postAll();
    }

    private void handleListResponse(ResponseEvent event) {
        if (!event.isError()) {
            int listIndex = ((UserRecordListRequest) event.getRequest()).kind;

            int oldCount = getList(listIndex).size();

            lists[listIndex] = (ArrayList<UserRecord>) event.getData();
            int expected = ((UserRecordListRequest) event.getRequest()).ownerId;

            if (lists[listIndex].size() < expected)
                complete[listIndex] = true;
            else {
                complete[listIndex] = false;

                if (oldCount == lists[listIndex].size())
                    complete[listIndex] = true;
            }

            Calendar calendar = Calendar.getInstance();
            long cacheDate = (System.currentTimeMillis() + calendar.getTimeZone().getOffset(System.currentTimeMillis())) / 86400000;

            for (UserRecord r : lists[listIndex])
                r.country = UIUtils.formatShortDate(cacheDate, calendar, r.lastActive, QuatschaApp.getAppContext());

            if (lists[listIndex].size() > 0) {
                sortList(listIndex);
                postUpdate(listIndex);
            }

            if (listIndex == 0) {
                MessageCache.getInstance().updatePendingCount(((UserRecordListRequest) event.getRequest()).nextCursor);

                if (expected == 20) {
                    requestRefresh(2);
                    requestRefresh(1);
                    requestRefresh(3);
                }
            }

            responseCount++;
            if (responseCount == 4)
                ActivityEventCache.requestRefresh();
        }

        EventBus.getDefault().post(new ThreadListAnsweredEvent());
    }

    private void handleItemResponse(ResponseEvent event) {
        if (!event.isError()) {
            boolean isFull;
            UserRecord[] list = (UserRecord[]) event.getData();
            if (list == null || list.length == 0)
                return;

            if (list[0].isRoomListing()) {
                ArrayList<UserRecord> featureList = collectFeatured(list[0].getRoomId());
                isFull = featureList.size() == 4;

                for (UserRecord k : featureList) {
                    k.copyDetailFrom(list[0]);
                }

                if(featureList.size() > 0)
                    EventBus.getDefault().post(new FlagHolder(true, list[0].getRoomId()));

            } else {
                ArrayList<UserRecord> pinnedList = collectPinned(list[0].getRoomId());
                isFull = pinnedList.size() == 3;

                for (UserRecord k : pinnedList) {
                    k.copyBasicFrom(list[0]);
                }
            }
            if (!isFull)
                requestRefresh(0);

            if (event.getRequest() instanceof EntityArrayRequest)
                MessageCache.getInstance().updatePendingCount(((EntityArrayRequest) event.getRequest()).count);
            else
                MessageCache.getInstance().updatePendingCount(((EntityArrayLegacyRequest) event.getRequest()).count);
        }
    }

    public void addEntry(UserRecord ur) {
        Calendar calendar = Calendar.getInstance();
        long cacheDate = (System.currentTimeMillis() + calendar.getTimeZone().getOffset(System.currentTimeMillis())) / 86400000;

        ur.country = UIUtils.formatShortDate(cacheDate, calendar, ur.lastActive, QuatschaApp.getAppContext());

        lists[0].add(ur);
        lists[2].add(ur);

        sortAll();
        postAll();
    }
}
