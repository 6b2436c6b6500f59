/*
 * Holds billing info objects by id in memory. getBillingInfo returns a cached object or null and,
 * on a miss, sends a GetBillingInfoRequest in the background; saveBillingInfo stores an object and
 * posts a BillingInfoChangedEvent so listeners can read it again.
 */
package at.meldalin.quatscha.common;

import android.util.SparseArray;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.events.BillingInfoChangedEvent;
import at.meldalin.quatscha.requests.GetBillingInfoRequest;

import de.greenrobot.event.EventBus;

public class BillingInfoCache {

	private static SparseArray<BillingInfo> cache = new SparseArray<BillingInfo>(2);	
	
	public static void clearCache() {
		cache = new SparseArray<BillingInfo>(2);
	}

	public static BillingInfo getBillingInfo(int infoId) {
		BillingInfo bi = cache.get(infoId);
		AppLog.info("getBillingInfo " + infoId + " " + bi);
		
		// Every miss sends a new request because requests already in flight are not tracked;
		// callers see null until saveBillingInfo runs.
		if (bi == null) {
			// request in background
			QuatschaApp.getNetworkManager().sendRequest(new GetBillingInfoRequest(infoId, null, null));
		}
		return bi;
	}

	public static void saveBillingInfo(int infoId, BillingInfo info) {
		AppLog.info("saveBillingInfo " + infoId + " " + info);
		cache.put(infoId, info);	
		EventBus.getDefault().post(new BillingInfoChangedEvent());
	}

}
