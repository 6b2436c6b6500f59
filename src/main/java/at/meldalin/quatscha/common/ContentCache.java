/*
 * Keeps short-lived in-memory copies of content lists, single content items and the session user's
 * album list, all shared through one lazily created instance. A list entry goes into one of two
 * LruCache maps, chosen by whether its parameter reports type one or type two; single items are
 * keyed by content id. Each entry records when it was stored. A read treats an entry older than
 * five minutes as absent and removes it then. Every public instance method is synchronized, so
 * reads, writes and clears do not interleave.
 */
package at.meldalin.quatscha.common;

import android.support.v4.util.LruCache;

import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.entities.UGCContentListParameter;

import java.util.ArrayList;

public class ContentCache
{
    private LruCache<UGCContentListParameter, ContentListEntry> contentListCache = null;
    private LruCache<UGCContentListParameter, ContentListEntry> pagedListCache = null;
    private LruCache<Integer, ContentEntry> contentCache = null;
    private ArrayList<UGCAlbum> albums = null;
    
    private static ContentCache instance;
    /**
     * Capacity of each LruCache. Entry sizes are not overridden, so each entry counts as one and
     * storing a 21st key evicts the least recently used one.
     */
    private static final int ITEM_LIMIT = 20;

    private ContentCache() {
	this.contentListCache = new LruCache<>(ITEM_LIMIT);
        this.pagedListCache = new LruCache<>(ITEM_LIMIT);
	this.contentCache = new LruCache<>(ITEM_LIMIT);
    }

    public static synchronized ContentCache getInstance() {
        if (instance == null) instance = new ContentCache();
        return instance;
    }

    /**
     * Empties the current instance before dropping it, so code still holding the old reference
     * sees empty caches; the next getInstance builds a new one.
     */
    public static synchronized void resetInstance()
    {
        if(instance != null)
        {
            instance.clear();
        }
        instance = null;
    }
    
    /**
     * trimToSize(0) evicts every entry. The albums list is emptied in place, which also empties
     * the list object the caller passed to setAlbums, since it is the same object.
     */
    public synchronized void clear()
    {
        this.contentListCache.trimToSize(0);
        this.contentCache.trimToSize(0);
        this.pagedListCache.trimToSize(0);
        if(this.albums != null)
        {
            this.albums.clear();
            this.albums = null;
        }
    }

    /**
     * True once more than 300000 ms have passed. An entry stored at 1000 and checked at 301001
     * gives 300001 and is expired, while a gap of exactly 300000 is not.
     */
    private boolean isExpired(long ts) {
        /* Five minutes expiration time */
	return ((System.currentTimeMillis() - ts) > (300 * 1000));
    }

    /**
     * Returns the cached list only if it is fresh and large enough, otherwise null, which callers
     * must treat as a miss. A parameter of neither type never finds an entry.
     */
    public synchronized UGCContentList getContentList(int minPageSize, UGCContentListParameter param) {
	ContentListEntry entry = null;
        if(param.isTypeOne())
        {
            entry = this.contentListCache.get(param);
        }
        else if(param.isTypeTwo())
        {
            entry = this.pagedListCache.get(param);
        }
	if (entry != null && entry.contentList != null)
        {
	    if (!isExpired(entry.timestamp))
            {
                // A short page is still accepted when it already holds the whole result. With
                // minPageSize 30 and a cached page size of 20, a total of 15 is returned, but a
                // total of 50 yields null and that entry stays cached.
                if (entry.contentList.getPageSize() >= minPageSize
                		|| entry.contentList.getTotal() <= entry.contentList.getPageSize())
                {
		    return entry.contentList;
		}
	    }
            else
            {
                if(param.isTypeOne())
                {
                    this.contentListCache.remove(param);
                }
                else if(param.isTypeTwo())
                {
                    this.pagedListCache.remove(param);
                }
	    }
	}
	return null;
    }

    public synchronized void removeContentList(UGCContentListParameter param)
    {
        // Any exception, such as one from a null param, is swallowed, so removal never fails the
        // caller.
        try
        {
            if(param.isTypeOne())
            {
                this.contentListCache.remove(param);
            }
            else if(param.isTypeTwo())
            {
                this.pagedListCache.remove(param);
            }
        }
        catch (Exception e)
        {
            /** Ignore */
        }
    }
    
    /**
     * A null param or list is ignored. Putting the same param again replaces the entry and
     * restarts its five-minute lifetime.
     */
    public synchronized void putContentList(UGCContentListParameter param, UGCContentList contentList)
    {
        if(param != null && contentList != null)
        {
            ContentListEntry entry = new ContentListEntry();
            entry.timestamp = System.currentTimeMillis();
            entry.contentList = contentList;
            if(param.isTypeOne())
            {
                this.contentListCache.put(param, entry);
            }
            else if(param.isTypeTwo())
            {
                this.pagedListCache.put(param, entry);
            }
        }
    }
    
    public synchronized UGCContent getContent(int contentId) {
        ContentEntry entry = this.contentCache.get(contentId);
        if (entry != null && entry.content != null) {
            if (!isExpired(entry.timestamp)) {
                return entry.content;
            } else {
                this.contentCache.remove(contentId);
            }
        }
        return null;
    }
    
    public synchronized void putContent(UGCContent content)
    {
        if(content != null)
        {
            ContentEntry entry = new ContentEntry();
            entry.timestamp = System.currentTimeMillis();
            entry.content = content;
            this.contentCache.put(content.getContentId(), entry);
        }
    }
    
    /**
     * Albums are served only for the session's own user; any other user id, or isOwnUser false,
     * yields null, the same as an empty cache.
     */
    public synchronized ArrayList<UGCAlbum> getAlbums(int userId, boolean isOwnUser)
    {
        if(!isOwnUser || (userId != SessionManager.getInstance().getUserId()))
        {
            return null;
        }
        return this.albums;
    }
    
    /**
     * Stores the given list object itself, and only for the session's own user; other calls are
     * dropped silently.
     */
    public synchronized void setAlbums(int userId, boolean isOwnUser, ArrayList<UGCAlbum> albums)
    {
        if(isOwnUser && (userId == SessionManager.getInstance().getUserId()))
        {
            this.albums = albums;
        }
    }
    
    /**
     * Drops the reference without emptying the list, unlike clear.
     */
    public synchronized void clearAlbums()
    {
        this.albums = null;
    }
    
    /**
     * A container class needed to implement object expiration in conjunction with
     * {@link LruCache}.
     */
    private static class ContentListEntry
    {
        long timestamp;
        UGCContentList contentList;
    }
    
    private static class ContentEntry
    {
        long timestamp;
        UGCContent content;
    }
}
