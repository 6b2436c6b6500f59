/*
 * Holds the location option list for the server that SessionManager reports, backed by the local
 * store. refresh runs before every read. It reloads from the store when the server changes and,
 * when the list is missing or older than 48 hours, sends a label and option request at most once
 * per two minutes. onResponse writes each list to the store under the request's server id and
 * adopts the option list only when that id is the current server.
 */
package at.meldalin.quatscha.common;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.OptionItem;
import at.meldalin.quatscha.events.OptionListUpdatedEvent;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.requests.LabelListRequest;
import at.meldalin.quatscha.requests.OptionListRequest;

import de.greenrobot.event.EventBus;

import java.util.List;

public class UserListCache implements ResponseListener {
    private static UserListCache instance = null;

    private long lastUpdateTime;
    private long lastRequestTime;
    private boolean loaded;
    private List<OptionItem> locations;

    /**
     * -1 means no server; refresh then sends no requests.
     */
    private int serverId = -1;

    private UserListCache() {

    }

    /**
     * Clears all cached state, including locations, so the next read reloads from the store.
     */
    public void reset() {
        serverId = -1;
        loaded = false;
        locations = null;
        lastUpdateTime = 0;
        lastRequestTime = 0;
    }

    private void refresh() {
        // Without a server the flags and times reset, but locations keeps its last list.
        if (SessionManager.getInstance().getServer() == null) {
            serverId = -1;
            loaded = false;
            lastUpdateTime = 0;
            lastRequestTime = 0;
        } else if (SessionManager.getInstance().getServerId() != serverId) {
            serverId = SessionManager.getInstance().getServerId();
            List<OptionItem> storedLocations = QuatschaApp.getLocalStore().getLocations(serverId);
            // An empty stored list counts as not loaded and leaves locations as it was.
            loaded = storedLocations != null && storedLocations.size() > 0;
            if (loaded)
                locations = storedLocations;
            // The key (serverId, 10, 0L) must match the one saveSyncTime uses in onResponse, or
            // every start looks stale.
            Long updateTime = QuatschaApp.getLocalStore().getLongValue(serverId, 10, 0L);
            lastUpdateTime = updateTime != null ? updateTime : 0;
            lastRequestTime = 0;
        }

        // reload when nothing is cached or the cache is older than two days
        if (!loaded || System.currentTimeMillis() - lastUpdateTime > (48 * 60 * 60 * 1000)) {
            // lastRequestTime becomes 0 when sending the option request fails, so the next read
            // retries at once. The label request's result is not checked.
            if (serverId != -1 && System.currentTimeMillis() - lastRequestTime > 120000) {
                QuatschaApp.getNetworkManager().sendRequest(new LabelListRequest(this, null));
                boolean reqStatus = QuatschaApp.getNetworkManager().sendRequest(new OptionListRequest(this, null));
                lastRequestTime = reqStatus ? System.currentTimeMillis() : 0;
            }
        }
    }

    @Override
    public void onResponse(ResponseEvent response) {
        if (!response.isError()) {
            if (response.getRequest() instanceof OptionListRequest) {
                int rId = ((OptionListRequest) response.getRequest()).getServerId();
                // Stored under the request's server id, so a reply that arrives after a server
                // switch still updates that server's stored data.
                QuatschaApp.getLocalStore().replaceLocations(rId, (List<OptionItem>) response.getData());
                // Writes the sync time under the same key refresh reads, so a later start sees
                // this update.
                QuatschaApp.getLocalStore().setLongValue(rId, 10, 0L, System.currentTimeMillis());
                if (rId == serverId) {
                    locations = (List<OptionItem>) response.getData();
                    loaded = true;
                    lastUpdateTime = System.currentTimeMillis();
                }
                EventBus.getDefault().post(new OptionListUpdatedEvent());
            }

            if (response.getRequest() instanceof LabelListRequest) {
                int rId = ((LabelListRequest) response.getRequest()).getServerId();
                QuatschaApp.getLocalStore().replaceLanguages(rId, (List) response.getData());
            }
        }
    }
    public static UserListCache getInstance() {
        if (instance == null)
            instance = new UserListCache();

        return instance;
    }

    /**
     * Only drops the reference; the next getInstance builds an empty cache, which refresh then
     * fills from the store.
     */
    public static void clearInstance() {
        instance = null;
    }

    public List<OptionItem> getLocations() {
        refresh();
        // Refills an empty list from the store for the current serverId.
        if (locations == null || locations.size() == 0) {
            locations = QuatschaApp.getLocalStore().getLocations(serverId);
        }
        // Returns null until loaded, even when locations holds a list.
        return loaded ? locations : null;
    }

    /**
     * Returns null unless loaded. Otherwise it walks the list and returns the first item with that
     * locationId, or null.
     */
    public OptionItem getLocation(int locationId) {
        refresh();
        if (loaded) {
            if (locations == null || locations.size() == 0) {
                locations = getLocations();
            }
            if (locations != null) {
                for (OptionItem location : locations) {
                    if (location.locationId == locationId) {
                        return location;
                    }
                }
            }
        }
        return null;
    }

    public String getLocationName(int locationId) {
        OptionItem location = getLocation(locationId);
        // An unknown id, or a list not yet loaded, yields an empty name rather than null.
        return location != null ? location.name : "";
    }
}
