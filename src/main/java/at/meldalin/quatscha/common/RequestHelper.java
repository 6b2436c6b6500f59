/*
 * Builds request objects for the networking layer and either answers them at once from
 * ContentCache or hands them to the network manager obtained from QuatschaApp. Three methods can
 * use the cache: content lists, single content and albums. Each of them builds the request before
 * the cache lookup, so a cache hit can still be wrapped in a ResponseEvent that carries that
 * request and the caller, and it is delivered to the listener synchronously on the calling thread.
 * A cache hit returns true. Every other path returns whatever sendRequest reports. The remaining
 * methods wrap their arguments in one request and always go to the network.
 */
package at.meldalin.quatscha.common;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.requests.CheckStatusRequest;
import at.meldalin.quatscha.requests.UpdateUserIdsRequest;
import at.meldalin.quatscha.requests.UGCAlbumListRequest;
import at.meldalin.quatscha.requests.UGCCommentListRequest;
import at.meldalin.quatscha.requests.UGCContentRequest;
import at.meldalin.quatscha.requests.UGCContentListRequest;
import at.meldalin.quatscha.requests.ContentDeleteRequest;
import at.meldalin.quatscha.requests.IntArrayAndIntRequest;
import at.meldalin.quatscha.requests.VerifyRequest;
import at.meldalin.quatscha.requests.ArrayStringRequest;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.entities.UGCContentListParameter;

import java.util.ArrayList;

public class RequestHelper {

	/**
	 * Answers a content-list query for the given command from the cache when ContentCache holds a
	 * list for the same command and parameter, and over the network otherwise.
	 */
	public static boolean requestContentList(
			UGCContentListParameter parameter, int command,
			ResponseListener listener, Object caller) {
		boolean requestSent = true;

		UGCContentListRequest request = null;
		// If the request cannot be built, the call returns false before the cache or the network
		// is consulted, so the listener hears nothing.
		try {
			request = new UGCContentListRequest(parameter, command, listener,
					caller);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		UGCContentList oldResult = ContentCache.getInstance().getContentList(
				command, parameter);
		if (oldResult != null) {
			// A hit reaches the listener inside this call, and requestSent stays true although
			// nothing went over the network.
			listener.onResponse(new ResponseEvent(request, oldResult, true,
					false, 100, caller, 15166));
		} else {
			requestSent = QuatschaApp.getNetworkManager().sendRequest(request);
		}

		return requestSent;
	}
	
	/**
	 * The cache is keyed only by content id, so a cached item is reused whatever comment options
	 * were requested, unless complete comments are asked for.
	 */
	public static boolean requestContent(UGCContent content, boolean loadComments, boolean loadCompleteComments, ResponseListener listener,
			Object caller) {
		boolean requestSent = true;
		UGCContentRequest request = new UGCContentRequest(content, loadComments, listener, caller);
		UGCContent oldResult = ContentCache.getInstance().getContent(content.getContentId());
		// Example: with loadComments true and a cached item whose comments field is null,
		// loadCompleteComments flips to true, so the cached copy is skipped and the request goes
		// to the server.
		if (loadComments &&oldResult!=null&& oldResult.comments == null) {
			AppLog.info("NO COMMNETS IN CACHE");
			loadCompleteComments = true;
		}
		// A null listener also sends the request, even when the item is cached, because a cache
		// hit would have nobody to receive it.
		if (oldResult != null && listener != null&&!loadCompleteComments) {
			listener.onResponse(new ResponseEvent(request, oldResult, true, false,
					100, caller, 15169));
			AppLog.info("UGC CONTENT FROM CACHE");

		} else {
			AppLog.info("UGC CONTENT FROM SERVER");
			requestSent = QuatschaApp.getNetworkManager().sendRequest(request);
		}
		return requestSent;

	}

	/**
	 * Always goes to the network; offset and limit are passed to the request unchanged and nothing
	 * is read from or written to the cache here.
	 */
	public static boolean requestContentRating(UGCContent content,
			int offset, int limit, ResponseListener listener, Object caller) {
		UGCCommentListRequest request = new UGCCommentListRequest(offset, limit, 0,
				content, listener, caller);
		return QuatschaApp.getNetworkManager().sendRequest(request);
	}

	public static boolean requestNamed(int sessionId, String loginName, ResponseListener listener, Object caller) {
		VerifyRequest request = new VerifyRequest(sessionId, loginName, listener, caller);
		return QuatschaApp.getNetworkManager().sendRequest(request);
	}

	public static boolean requestByIds(int contentId, int commentId, ResponseListener listener, Object caller) {
		CheckStatusRequest request = new CheckStatusRequest(contentId, commentId, listener,
				caller);
		return QuatschaApp.getNetworkManager().sendRequest(request);

	}

	public static boolean requestAlbums(
			int fanId, boolean loadDetails,
			ResponseListener listener, Object caller) {
		boolean requestSent = true;

		UGCAlbumListRequest request = new UGCAlbumListRequest(
				fanId, loadDetails, listener, caller);

		// Cached albums are keyed by both fanId and loadDetails, so a list fetched without details
		// does not answer a request for details.
		ArrayList<UGCAlbum> oldResult = ContentCache.getInstance().getAlbums(fanId, loadDetails);
		if (oldResult != null && listener != null) {
			listener.onResponse(new ResponseEvent(request, oldResult, true,
					false, 100, caller, 15167));
		} else {
			requestSent = QuatschaApp.getNetworkManager().sendRequest(request);
		}

		return requestSent;
	}

	public static boolean requestTextIds(
			int[] ids, String text, ResponseListener listener, Object caller) {
		ArrayStringRequest request = new ArrayStringRequest(ids, text,listener, caller);
		return QuatschaApp.getNetworkManager().sendRequest(request);
	}
	
	public static boolean requestTypedIds(
			int[] ids, ResponseListener listener, Object caller) {
		// The int argument of the request is fixed at 3; callers only choose the ids.
		IntArrayAndIntRequest request = new IntArrayAndIntRequest(ids, 3, listener,caller );
		return QuatschaApp.getNetworkManager().sendRequest(request);
	}
	
	public static boolean requestIdsWithCount(
			int[] ids,int number, ResponseListener listener, Object caller) {
		ContentDeleteRequest request = new ContentDeleteRequest(ids, number, listener,caller);
		return QuatschaApp.getNetworkManager().sendRequest(request);
	}

	public static boolean requestIdList(
			int[] ids, ResponseListener listener, Object caller) {
		UpdateUserIdsRequest request = new UpdateUserIdsRequest(ids, listener, caller);
		return QuatschaApp.getNetworkManager().sendRequest(request);
	}

}
