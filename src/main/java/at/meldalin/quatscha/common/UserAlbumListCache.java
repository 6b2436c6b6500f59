package at.meldalin.quatscha.common;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.requests.MediaListRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks whether the current server's media items are in the local store and how old they are. A
 * MediaListRequest refreshes them when missing or stale. currentServerId -1 means no server.
 */
public class UserAlbumListCache implements ResponseListener
{
    private static UserAlbumListCache instance;
    
    private boolean hasData;
    private long lastLoadTime;
    private long lastRequestTime;
    private ArrayList<MediaItem> cachedList = null;
    private int currentServerId = -1;
    

    private UserAlbumListCache() {
    }

    public static UserAlbumListCache getInstance() {
        if (instance == null) instance = new UserAlbumListCache();
        return instance;
    }

    public static void resetInstance()
    {
        instance = null;
    }
    
    /**
     * Resetting to -1 forces the next refreshIfNeeded to reload state from the local store.
     */
    public void clear()
    {
        this.currentServerId = -1;
        this.cachedList = null;
        this.hasData = false;
        this.lastLoadTime = 0;
        this.lastRequestTime = 0;
    }

	private void refreshIfNeeded()
    {
        /* Reset in case there is no server */
        if(SessionManager.getInstance().getServer() == null)
        {
            this.currentServerId = -1;
            this.cachedList = null;
            this.hasData = false;
            this.lastLoadTime = 0;
            this.lastRequestTime = 0;
        }
        else
        {
            /* Re-load data if the server has changed */
            if(SessionManager.getInstance().getServerId() != this.currentServerId)
            {
                this.currentServerId = SessionManager.getInstance().getServerId();
                this.cachedList = null;
                
                List l = QuatschaApp.getLocalStore().getLiveCategories(this.currentServerId);
                this.hasData = (l != null && l.size() > 0);
                // List type 12 and key 0L must match the values onResponse writes with
                // setListTimestamp.
                Long ts = QuatschaApp.getLocalStore().getLongValue(this.currentServerId, 12, 0L);
                this.lastLoadTime = (ts != null ? ts.longValue() : 0);
                this.lastRequestTime = 0;
            }
        }
        
        /* Reload data every 12 hours or if no data at all */
        if(!this.hasData || (System.currentTimeMillis() - this.lastLoadTime) > (1000 * 60 * 60 * 12))
        {
            if(this.currentServerId != -1
                    && SessionManager.getInstance().getUser() != null
                    && QuatschaApp.getConnection().isConnected()
                    && ((System.currentTimeMillis() - this.lastRequestTime) > (2 * 60 * 1000)))
            {
                MediaListRequest request = new MediaListRequest(this, null);
                if (QuatschaApp.getNetworkManager().sendRequest(request))
                {
                    this.lastRequestTime = System.currentTimeMillis();
                }
                else
                {
                    /* Request could not be queued: back-date the request time slightly */
                    this.lastRequestTime = System.currentTimeMillis() - 10800L;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
	public void onResponse(ResponseEvent event) {
        if (!event.isError())
        {
        	MediaListRequest pListRequest = (MediaListRequest) event.getRequest();
        	int serverId = pListRequest.getServerId();
            // The server id comes from the request, so the reply is stored for the server asked
            // even if the session's server has changed since.
            QuatschaApp.getLocalStore().replaceLiveCategories(serverId, (List<MediaItem>) event.getData());
            QuatschaApp.getLocalStore().setLongValue(serverId, 12, 0L, System.currentTimeMillis());
            /* Update in-memory state */
            if(serverId == this.currentServerId)
            {
                this.hasData = true;
                this.cachedList = null;
                this.lastLoadTime = System.currentTimeMillis();
            }
        }
	}

    public void reload()
    {
        refreshIfNeeded();
    }
    

    /**
     * Re-reads the local store only while the held list is null or empty. A non-empty list is
     * returned as is.
     */
    public ArrayList<MediaItem> getList() {
        refreshIfNeeded();
        
        if(this.cachedList == null || this.cachedList.size() == 0)
        {
            this.cachedList = QuatschaApp.getLocalStore().getLiveCategories(this.currentServerId);
        }
        return this.cachedList;
    }
}
