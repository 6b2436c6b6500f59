package at.meldalin.quatscha.common;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.entities.NewsItem;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.UnreadNewsCountChangedEvent;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.requests.FavoriteListRequest;
import at.meldalin.quatscha.requests.PingRequest;
import at.meldalin.quatscha.requests.SetRequest;
import at.meldalin.quatscha.response.NewsListResponse;
import at.meldalin.quatscha.util.Pair;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class NewsManager implements ResponseListener {
    private static NewsManager instance;
    private boolean requested = false;
    public AtomicInteger unreadCount = new AtomicInteger();
    
    private NewsManager() {}

    public static NewsManager getInstance() {
        if (instance == null) {
            instance = new NewsManager();
        }

        return instance;
    }
    
    public static void resetInstance() {
        instance = null;
    }

    public synchronized void fetchNews(ResponseListener listener, Object tag, boolean always) {
        int id = SessionManager.getInstance().getServerId();

        boolean result = requestNews(id, this, new PendingRequest(listener, tag, id, 15108), always);

        if (listener != null) {
            listener.onResponse((id == -1 ? new ResponseEvent(this, null, true, result, -1, tag, 15108) : new ResponseEvent(this, null, true, result, 100, tag, 15108)));
        }
    }

    public void deleteNewsOfType(int filter) {
        try {
            Set<Integer> ids = QuatschaApp.getLocalStore().getAllNewsIds(SessionManager.getInstance().getServerId(), filter);

            if (ids.size() > 0) {
                QuatschaApp.getLocalStore().deleteNewsForServer(SessionManager.getInstance().getServerId(), filter);
                QuatschaApp.getNetworkManager().sendRequest(new SetRequest(2, ids, this, new Object()));
            }
        } catch (Exception e) {
            AppLog.error("deleteAllNews", e);
        }
    }

    public void markAsRead(Set<Integer> ids) {
        try {
            if (ids == null)
                ids = QuatschaApp.getLocalStore().getUnreadNewsIds(SessionManager.getInstance().getServerId());

            if (ids.size() > 0) {
                QuatschaApp.getLocalStore().markNewsRead(SessionManager.getInstance().getServerId(), ids);

                QuatschaApp.getNetworkManager().sendRequest(new SetRequest(1, ids, this, new Object()));
                EventBus.getDefault().post(new UnreadNewsCountChangedEvent());
            }
        } catch (Exception e) {
            AppLog.error("markAllAsRead", e);
        }
    }

    public synchronized void loadNews(ResponseListener listener, Object tag) {
        int id = SessionManager.getInstance().getServerId();

        int unread = countUnread(id);

        boolean result = requestNews(id, this, new PendingRequest(listener, tag, id, 5), false);

        if (listener != null) {
            listener.onResponse((id == -1 ? new ResponseEvent(this, unread, true, result, -1, tag, 5) : new ResponseEvent(this, unread, true, result, 100, tag, 5)));
        }
    }

    private int countUnread(int id) {
        if (id != -1)
            return QuatschaApp.getLocalStore().getUnreadNewsCount(id);
        else
            return 0;
    }

    private boolean storeNews(Collection<NewsItem> list, int id) {
        if (id != -1)
            return QuatschaApp.getLocalStore().insertNewsItems(id, list);
        else
            return false;
    }

    private boolean requestNews(int pageID, ResponseListener listener, Object tag, boolean always) {
        boolean result = false;

        if (tag == null)
            tag = new Object();

        if (!requested || always) {
            QuatschaApp.getNetworkManager().sendRequest(new FavoriteListRequest(QuatschaApp.getLocalStore().getAllNewsIds(pageID, 0), listener, tag));

            requested = true;

            result = true;
        }

        return result;
    }

    @Override
    public synchronized void onResponse(ResponseEvent re) {
        boolean isFullNews = false;
        boolean refreshProfileCache;

        if (!re.isError() && re.getExtra() == 15108) {
            NewsListResponse payload = (NewsListResponse) re.getData();
            PendingRequest req = (PendingRequest) re.getState();

            // add newly received news to store
            try {
                storeNews(payload.newsItems, req.pageId);
                QuatschaApp.getLocalStore().insertSeparator(SessionManager.getInstance().getServerId());

                refreshProfileCache = false;
                for (NewsItem n : payload.newsItems) {

                    if (n.protocol == 2) {
                        checkProfilePic(n);

                        refreshProfileCache = true;
                    }

                    if (n.protocol == 33) {
                        isFullNews = true;
                    }
                }

                if (refreshProfileCache) {
                    ContentCache.getInstance().clear();
                }

                if (isFullNews) {
                    BillingInfo.postUpdate();
                    SessionManager.getInstance().getUser().restrict();
                }
            } catch (Exception e) {
                AppLog.error("insertNewNews", e);
            }

            // update news already stored
            try {
                for (Pair<Integer, Integer> i : payload.pairs) {
                    QuatschaApp.getLocalStore().updateStatusFlag(req.pageId, i.getFirst(), i.getSecond());
                }
            } catch (Exception e) {
                AppLog.error("updateNews", e);
            }

            // delete news from store
            try {
                for (Integer i : payload.ids) {
                    QuatschaApp.getLocalStore().deleteNews(i, req.pageId);
                }
            } catch (Exception e) {
                AppLog.error("deleteNews", e);
            }

            // update unread count
            unreadCount.set(countUnread(req.pageId));
            EventBus.getDefault().post(new UnreadNewsCountChangedEvent());

            // call original listener
            if (req.listener != null) {
                ResponseEvent result = null;
                if (req.requestType == 15108) {
                    result = (req.pageId == -1 ? new ResponseEvent(this, null, -1, req.tag, 15108) : new ResponseEvent(this, null, re.getResponseCode(), req.tag, 15108));
                } else if (req.requestType == 5) {
                    result = (req.pageId == -1 ? new ResponseEvent(this, -1, -1, req.tag, 5) : new ResponseEvent(this, countUnread(req.pageId), re.getResponseCode(), req.tag, 5));
                }

                req.listener.onResponse(result);
            }
        } else if (re.getExtra() == 15108 && re.getState() instanceof PendingRequest) {
            PendingRequest req = (PendingRequest) re.getState();

            // call original listener
            if (req.listener != null) {
                Object data = (req.requestType == 5 ? (Object) (req.pageId == -1 ? -1 : countUnread(req.pageId)) : null);
                req.listener.onResponse(new ResponseEvent(this, data, re.getResponseCode(), req.tag, req.requestType));
            }
        } else if (re.getExtra() == 15109) {
            unreadCount.set(countUnread(SessionManager.getInstance().getServerId()));
            EventBus.getDefault().post(new UnreadNewsCountChangedEvent());
        } else if ((re.getRequest() instanceof PingRequest)) {
            AppLog.info("got NewsPush");
            fetchNews(null, null, true);
        }
    }

    public void checkProfilePic(NewsItem n) {
        try {
            User user = SessionManager.getInstance().getUser();
            if (user != null && user.loaded && user.getProfileImage() > 0) {
                int img = user.getProfileImage();

                n.parseParams();
                HashMap p = n.params;
                int cnt = Integer.parseInt((String) p.get("cnt"));
                for (int i = 0; i < cnt; i++) {
                    if (Integer.parseInt((String) p.get("status" + i)) == 2
                            && Integer.parseInt((String) p.get("contentid" + i)) == img) {
                        user.loaded = false;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error("checkProfilePic", e);
        }
    }

    public static String getTypeFilter(int listType, boolean payOnly) {
        String result = "";

        switch (listType) {
            case 1: {
                result = " AND (type = " + (payOnly ? "10 OR type = " : "") + 13 + " OR type = " + 11 + " OR type = " + 1 + " OR type = " + 9 + " OR type = " + 12 + " OR type = " + 2 + ")";
                break;
            }
            case 2: {
                result = " AND (type = " + (payOnly ? "10 OR type = " : "") + 15 + " OR type = " + 33 + " OR type = " + 20 + " OR type = " + 14 + ")";
                break;
            }
            case 3: {
                result = " AND (type = " + (payOnly ? "10 OR type = " : "") + 29 + " OR type = " + 27 + " OR type = " + 28 + " OR type = " + 30 + " OR type = " + 31 + ")";
                break;
            }
            case 4: {
                result = " AND (type = " + (payOnly ? "10 OR type = " : "") + 7 + " OR type = " + 8 + " OR type = " + 3 + " OR type = " + 32 + " OR type = " + 16 + " OR type = " + 4 + " OR type = " + 5 + ")";
                break;
            }
            default: {
                break;
            }
        }

        return result;
    }

    public static UGCContentList[] parseNewsList(HashMap<String, Object> p) {
        int userId = SessionManager.getInstance().getUserId();
        ArrayList<UGCContent> contentColl = new ArrayList<UGCContent>();
        ArrayList<UGCContent> previewColl = new ArrayList<UGCContent>();

        int cnt = Integer.parseInt((String) p.get("cnt"));

        for (int i = 0; i < cnt; i++) {
            int status = Integer.parseInt((String) p.get("status" + i));
            int id = Integer.parseInt((String) p.get("contentid" + i));
            int type = Integer.parseInt((String) p.get("type" + i));
            String reason = (String) p.get("msg" + i);
            boolean isWallpaper = Integer.parseInt((String) p.get("hori" + i)) == 1;

            UGCContent c = new UGCContent((type == 1 ? UGCContentType.LiveImage : UGCContentType.LiveVideo), id);
            c.setSequence(userId);
            c.published = isWallpaper;
            c.deleteReason = reason;

            if (status == 2) {
                contentColl.add(c);
            } else {
                previewColl.add(c);
            }
        }

        return new UGCContentList[]{new UGCContentList(contentColl), new UGCContentList(previewColl)};
    }

    private class PendingRequest {
        private ResponseListener listener;
        private Object tag;
        private int pageId;
        private int requestType;

        private PendingRequest(ResponseListener listener, Object tag, int pageId, int requestType) {
            this.listener = listener;
            this.tag = tag;
            this.pageId = pageId;
            this.requestType = requestType;
        }
    }
}
