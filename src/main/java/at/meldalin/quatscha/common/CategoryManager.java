/*
 * Provides the category options for the server currently selected in SessionManager, held in one
 * lazily created instance. Each public read goes through updateFromCache. That method resets state
 * when no server is selected and restores the loaded flag and last-load time from the local store
 * when the server id changes. It then sends a GetAlbumsRequest, with this object as listener, when
 * data is missing or older than twelve hours. onResponse writes the result to the local store and,
 * when it belongs to the current server, into memory. getCategoryIcon is a separate static lookup
 * of drawable resources.
 */
package at.meldalin.quatscha.common;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.UserAttributeOption;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.requests.GetAlbumsRequest;

import java.util.ArrayList;
import java.util.List;

public class CategoryManager implements ResponseListener {

	/**
	 * Created lazily by getInstance and dropped by reset; the next getInstance after reset starts
	 * with no categories and currentId -1.
	 */
	private static CategoryManager instance;
	
	private ArrayList<UserAttributeOption> categories = null;
	/**
	 * -1 means no server is selected; updateFromCache compares this with SessionManager's server
	 * id to detect a switch.
	 */
	private int currentId = -1;
	private boolean loaded;
	/**
	 * Time of the last successful load in milliseconds, restored from local store value 19 when
	 * the server changes.
	 */
	private long lastLoad;
	/**
	 * Time of the last request sent, used to keep requests at least two minutes apart.
	 */
	private long lastAttempt;
	
	private CategoryManager() {
		
	}
	
	public static CategoryManager getInstance() {
		if (instance == null) {
			instance = new CategoryManager();
		}
		return instance;
	}

    public static void reset(){
        instance = null;
    }

    /**
     * Maps a user level to a drawable for server types 1, 3 and 4; any other server type, or a
     * level not listed for that type (for example level 6 on server type 1), returns 0.
     */
    public static int getCategoryIcon(int userLevel) {
        switch (SessionManager.getInstance().getServerType()) {
            case 1:
            {
                switch (userLevel) {
                    case 1:
                        return R.drawable.ic_private_chats;
                    case 2:
                        return R.drawable.ic_freundschaften;
                    case 3:
                        return R.drawable.ic_coffee;
                    case 4:
                        return R.drawable.ic_echte_dates;
                    case 5:
                        return R.drawable.ic_beziehung_und_partnerschaft;
                    case 7:
                        return R.drawable.ic_sport_aktivitaeten;
                    case 8:
                        return R.drawable.ic_freizeit_aktivitaeten;
                }
                break;
            }
            case 3:
            {
                switch (userLevel) {
                    case 1:
                        return R.drawable.ic_private_chats;
                    case 2:
                        return R.drawable.ic_freundschaften;
                    case 3:
                        return R.drawable.ic_coffee;
                    case 4:
                        return R.drawable.ic_sex_dates;
                    case 5:
                        return R.drawable.ic_sex_beziehung;
                    case 6:
                        return R.drawable.ic_beziehung_und_partnerschaft;
                    case 7:
                        return R.drawable.ic_cybersex;
                    case 8:
                        return R.drawable.ic_erotikparties;
                    case 9:
                        return R.drawable.ic_swingerclubs;
                }
                break;
            }
            case 4:
            {
                switch (userLevel) {
                    case 1:
                        return R.drawable.ic_private_chats;
                    case 2:
                        return R.drawable.ic_coffee;
                    case 3:
                        return R.drawable.ic_sex_dates;
                    case 4:
                        return R.drawable.ic_blowjob;
                    case 5:
                        return R.drawable.ic_gaysex;
                    case 6:
                        return R.drawable.ic_webcam;
                    case 7:
                        return R.drawable.ic_sex_beziehung;
                    case 8:
                        return R.drawable.ic_cybersex;
                    case 9:
                        return R.drawable.ic_beziehung_und_partnerschaft;
                }
                break;
            }
        }
        return 0;
    }

	/**
	 * Resets ids and timestamps but keeps the categories list; the next updateFromCache with a
	 * server whose id is not -1 treats it as a switch and sets categories to null.
	 */
	public void clearState() {
		this.currentId = -1;
		this.loaded = false;
		this.lastLoad = 0;
		this.lastAttempt = 0;
	}

	@Override
	public void onResponse(ResponseEvent event) {
    	// Errors change nothing, so the next try waits until lastAttempt is more than two minutes
    	// old.
    	if (!event.isError()) {
            // The server id comes from the request, so a response that arrives after a server
            // switch is still stored under the server it was made for.
            int serverId = ((GetAlbumsRequest)event.getRequest()).getServerId();
            QuatschaApp.getLocalStore().replaceActivityEventCategories(
                    serverId, (List) event.getData());
            // Records the load time under value 19 so a later switch back to this server restores
            // lastLoad from it.
            QuatschaApp.getLocalStore().setLongValue(
                    serverId, 19, 0L, System.currentTimeMillis());

    		// Results are stored under the server id the request reports. They mark the data loaded
    		// only when that id is still currentId.
    		if (serverId == currentId) {
    			categories = (ArrayList<UserAttributeOption>) event.getData();
    			loaded = true;
    			lastLoad = System.currentTimeMillis();
    		}
    	}
	}
	
	/**
	 * Only runs the staleness check; a request goes out only if the conditions in updateFromCache
	 * hold.
	 */
	public void refresh() {
		updateFromCache();
	}
	
	public ArrayList<UserAttributeOption> getCategories() {
		updateFromCache();
		// Falls back to the local store for currentId when memory is empty, for example right
		// after a switch, where updateFromCache set categories to null; whatever the store returns
		// is passed on unchanged.
		if (categories == null || categories.size() == 0) {
			categories = QuatschaApp.getLocalStore().getActivityEventCategories(currentId);
		}
		return categories;
	}

	public UserAttributeOption findCategory(int id) {
		updateFromCache();
		// Nothing is searched while loaded is false, so before the first load for a server, ids
		// resolve to null and getCategoryName returns an empty string.
		if (loaded) {
			if (categories == null || categories.size() == 0) {
				categories = getCategories();
			}
			if (categories != null) {
	    		for (UserAttributeOption o : categories) {
	    			if (o.optionId == id) {
	    				return o;
	    			}
	    		}
			}
		}
		return null;
	}
	
	public String getCategoryName(int id) {
		String s = "";
		UserAttributeOption option = findCategory(id);
		if (option != null) {
			s = option.label;
		}
		return s;
	}

	private void updateFromCache() {
		// With no server selected everything is reset, and currentId -1 also blocks the request
		// below.
		if (SessionManager.getInstance().getServer() == null) {
			currentId = -1;
			loaded = false;
			lastLoad = 0;
			lastAttempt = 0;
		}
		else if (SessionManager.getInstance().getServerId() != currentId) {
			currentId = SessionManager.getInstance().getServerId();
			categories = null;
			List<UserAttributeOption> cachedValues = QuatschaApp.getLocalStore().getActivityEventCategories(currentId);
			// loaded reflects only whether the store already holds categories for the new server;
			// the list itself is read later by getCategories.
			if (cachedValues != null && cachedValues.size() > 0) {
				loaded = true;
			}
			else {
				loaded = false;
			}
			Long ts = QuatschaApp.getLocalStore().getLongValue(
					currentId, 19, 0L);
			lastLoad = (ts != null) ? ts.longValue() : 0;
			lastAttempt = 0;
		}
		// Requests only when data is missing or older than 12 hours (43,200,000 ms), a server and
		// user are present, spectating is allowed, and the last attempt is more than 2 minutes
		// (120,000 ms) old.
		if ((!loaded ||  System.currentTimeMillis() - lastLoad > (1000 * 60 * 60 * 12))
			&& currentId != -1
			&& SessionManager.getInstance().getUser() != null
			&& SessionManager.getInstance().isSpectatorAllowed()
			&& System.currentTimeMillis() - lastAttempt > (1000 * 60 * 2)) {
	    	// If sending fails, lastAttempt is set 10,800 ms in the past, so the two-minute gate
	    	// opens again after about 109 seconds instead of 120.
	    	if (QuatschaApp.getNetworkManager().sendRequest(new GetAlbumsRequest(this, null))) {
	    		lastAttempt = System.currentTimeMillis();
	    	}
	    	else {
	    		// request not sent: move the last attempt back slightly
	    		lastAttempt = System.currentTimeMillis() - 10800L;
	    	}
		}
	}

}
