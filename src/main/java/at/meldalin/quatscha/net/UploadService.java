/*
 * Android service that uploads content objects one at a time over the app's connection and tracks
 * overall progress. Objects arrive through onStartCommand or enqueue and wait in pendingObjects.
 * sendUpload sends a ContentUploadRequest carrying a new request id. startUpload, when called with
 * that id, opens the content stream and runs an Upload in one of ten transfer slots. Completion
 * arrives through onPushReceived, keyed by that id in inFlight; it advances to the next pending
 * object and, once nothing is left, resets the counters and stops the service.
 */
package at.meldalin.quatscha.net;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;

import at.meldalin.netio.connection.Upload;
import at.meldalin.netio.connection.UploadListener;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.events.UploadFinishedEvent;
import at.meldalin.quatscha.events.UploadQueuedEvent;
import at.meldalin.quatscha.requests.ContentUploadRequest;
import at.meldalin.quatscha.requests.UploadPushRequest;
import at.meldalin.quatscha.entities.ContentObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("Registered")
public class UploadService  extends Service {
	
	/**
	 * Set in onCreate and cleared in finish, not in onDestroy.
	 */
	public static UploadService instance;
	

	/**
	 * Static, so ids start at 1 and keep rising across service instances.
	 */
	private final static  AtomicInteger nextRequestId = new AtomicInteger(1);
	/**
	 * Ten slots. A slot is freed by the upload listener on any event other than status 4, or by
	 * cancelAll.
	 */
	private Upload [] transfers = null;
	private AtomicInteger activeCount = new AtomicInteger();
	/**
	 * Total size of every object enqueued since the last reset; progress is measured against it.
	 */
	private long enqueuedBytes = 0;
	private Vector<ContentObject> pendingObjects;
	private long sentBytes = 0;
	/**
	 * Maps request id to content object from sendUpload until onPushReceived or cancelAll removes
	 * it.
	 */
	private SparseArray<ContentObject> inFlight = new SparseArray<ContentObject>(3);
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	
		AppLog.info("START UPLOADSERVICE");
		
		instance = this;
		pendingObjects = new Vector<ContentObject>(5);
		transfers = new Upload[10];

	}



	@Override
	public void onDestroy() {
		super.onDestroy();
	
		AppLog.info("UPLOADSERVICE STOPPED");
	}

    public final void enqueue(ContentObject co) {
       
    	pendingObjects.add(co);
    	// The object is sent at once only when nothing is active; otherwise it waits for
    	// sendNextPending.
    	if ( activeCount.get() < 1) {
    	sendUpload(co);
	    }
    	// Counted even when sent at once, so progress includes it.
    	enqueuedBytes += co.getSize();
    }

	private void sendUpload(ContentObject co) { 
		AppLog.info("SEND UPLOAD "+co.getPath()+" "+co.uri);
	
		final int sendReqId = nextRequestId.getAndIncrement();
		inFlight.put(sendReqId, co);
        QuatschaApp.getNetworkManager().sendRequest(new ContentUploadRequest(co,this,sendReqId));
	 
	     // Counted as active whether sendRequest handed the request to the connection or parked
	     // it.
	     activeCount.incrementAndGet();
	    
		  
	     // Removes only the first equal element, so an object enqueued twice keeps one entry in
	     // the queue.
	     pendingObjects.removeElement(co);
    }
 
	
public final void startUpload( ContentObject msgContent, int requestId,int CAT) {
	try {
		InputStream inputStream = null;
        AppLog.info("start UPLOADING");
		int tokenIdx = findFreeSlot();
        // With all ten slots busy, the object goes back to the end of the queue and its active
        // count is released.
        if ( tokenIdx == -1) {
        	// no free transfer slot, queue the object again
        	activeCount.decrementAndGet();
        	pendingObjects.addElement(msgContent);
        	return;
        }
		try {
		// Only objects without a caption get a stream and a transfer, while a captioned object
		// just releases its active count. A failure to open the stream is logged and leaves the
		// stream null.
		if (msgContent.getCaption() == null) {
			if ( msgContent.uri != null) {
                AppLog.info("start UPLOADING1 ");
			    inputStream =  QuatschaApp.getAppContext().getContentResolver().openInputStream(msgContent.uri);
			} else if (!TextUtils.isEmpty(msgContent.getPath())) {
                Uri fileUri = Uri.fromFile(new File(msgContent.getPath()));
                AppLog.info("start UPLOADING2 ");
                inputStream =  QuatschaApp.getAppContext().getContentResolver().openInputStream(fileUri);

            }
		    } else {
			activeCount.decrementAndGet();
		}
		} catch (FileNotFoundException e) {
			AppLog.error("getFileAsStreamURI ", e);
		} catch (Exception e) {
			AppLog.error("getFileAsStreamURI ", e);
		}
		
		// width and height are reused to carry the slot index and request id; the listener reads
		// width to free its slot.
		msgContent.width = tokenIdx;
		msgContent.height = requestId;

		if (msgContent.getCaption() == null) {
			UploadListener ml = new UploadListener() {

				@Override
				public void onEvent(Upload message, int status) {
					ContentObject msg = null;
					// status 4: upload started, no attachment handling
					if (status != 4) {
						// Any status other than 4 frees the slot: status 0 adds the object's size
						// to sentBytes, and the rest go to onUploadError.
						msg = ((ContentObject) message.attachment);
						transfers[msg.width] = null;

					}
					switch (status) {

					case 0:

						sentBytes += msg.getSize();

						break;
					case 4:
						
						break;
					default:
						
						onUploadError(msg);
						break;
					}
					
				}

				

			};
			transfers[tokenIdx] = new Upload(requestId, inputStream, QuatschaApp.getNetworkManager().getNetIo(),
					ml);
			transfers[tokenIdx].attachment = msgContent;

            // Without a stream, the transfer is cancelled and a status 2 event is fired by hand so
            // the slot is freed.
            if ( inputStream != null) {
			    transfers[tokenIdx].start();
            } else {
                try {transfers[tokenIdx].cancel();} catch (Exception ex) {AppLog.error("", ex);}
                ml.onEvent(transfers[tokenIdx], 2);
            }

		}
		} catch (Exception ex) {
        AppLog.error("sendC" , ex);
		}

		
	}

	private int findFreeSlot() {
		for (int i=0; i<transfers.length; i++) {
			if (transfers[i] == null) {
				return i;
			}
		}
		return -1;
	}

	
	public final void onUploadFinished(ContentObject success) {
		
		activeCount.decrementAndGet();
		onUploadError(success);

    	// sendNextPending starts an upload only when nothing is active.
    	sendNextPending();
   
	}
	
	private void onUploadError(ContentObject msg) {
	}
    

    private void sendNextPending() { 
    	if ( (activeCount.get() < 1) && (pendingObjects.size() > 0))	
    	sendUpload(pendingObjects.elementAt(0));
    }

	public double getProgress() {
		int uploading = getInFlightBytes();
		
		// Example: with 1000 bytes enqueued, 250 sent and 250 counted in slots, progress is
		// 100/1000 × 500 = 50.0. Reaching 1000 or more is capped at 100.0, and with nothing sent
		// or in flight the result is 0.0.
		return ( ( ( (double) sentBytes+ uploading) > 0 )? (
		( ( (double) sentBytes+ uploading) < enqueuedBytes)? 
			(100.0/((double) enqueuedBytes)) *((double)sentBytes + uploading): 100.0) : 0.0);
	}
	
	public ContentObject getFirstInFlight() {
		return (inFlight != null && inFlight.size() > 0)? inFlight.valueAt(0): null;
	}
	
	private int getInFlightBytes() {
		int total = 0;
		// Sums getTotalBytes over every occupied slot.
		for ( Upload up: transfers) {
			if ( up != null)
				total += up.getTotalBytes();
		}
		return total;
	}
	public final void cancelAll() {
		try {
		// Counters, the in-flight map and the queue are reset before the transfers are cancelled.
		// finish then posts the finished event and stops the service.
		activeCount.set(0);
		enqueuedBytes = 0;
		sentBytes = 0;
		 AppLog.info("completesend reset" + sentBytes);
		inFlight.clear();
	
			
			try {
				pendingObjects.removeAllElements();
				
		        if ( QuatschaApp.getNetworkManager().getNetIo() != null)
		    	QuatschaApp.getNetworkManager().getNetIo().expireRequests();
		     } catch ( Exception ex) {
		    	 AppLog.error(" netcancel ",ex);
		     }
			 // Slots are cancelled and emptied from the last to the first.
			 for ( int i= transfers.length-1; i>=0;i--) {
					if (transfers[i] != null) {
						transfers[i].cancel();
						transfers[i] = null;
					}
				}
			
		
		
		} catch ( Exception ex) {
			AppLog.error(" cancelUpl ",ex);
			
		}
		finish();

	}


    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// A null intent, as on a restart of a sticky service, returns START_NOT_STICKY.
    	if ( intent == null)
    		return START_NOT_STICKY;
    	ArrayList<ContentObject> GetMsgs = intent
		.getParcelableArrayListExtra("a.c.ucontent");

		if (GetMsgs != null) {
			for ( ContentObject msg: GetMsgs) {
				enqueue(msg);
		}
			// One queued event is posted per intent, whatever the size of the list.
			de.greenrobot.event.EventBus.getDefault().post(new UploadQueuedEvent());
		}
		return START_STICKY;
    }
	public void onPushReceived(UploadPushRequest pushReq) {
		AppLog.info("pushReceived "+pushReq.isFinished()+" "+pushReq.newsId);
			// The push's category is looked up as the request id handed out in sendUpload.
			ContentObject co = inFlight.get(pushReq.getCategory());
            // An unknown id resets the active count to zero instead of decrementing it, and a
            // positive newsId updates the user's profile image.
            if ( co == null) {
            	if (pushReq.newsId > 0) {
				SessionManager.getInstance().getUser().updateProfileImage(pushReq.newsId);
				}
	            activeCount.set(0);
            } else {
	            co.finishUpload(pushReq.message, pushReq.newsId);
	            activeCount.decrementAndGet();
            }
			inFlight.remove(pushReq.getCategory());
			
					
			// process next
			sendNextPending();
			// Only when the queue, the active count and the in-flight map are all empty are the
			// byte counters reset and the service finished.
			if (pendingObjects.size() ==0 && activeCount.get() == 0 && inFlight.size() == 0) {
				enqueuedBytes = 0;
			    sentBytes = 0;
				finish();
				AppLog.info("upload DONE");
			} else
			    AppLog.info("upload ongoing "+pendingObjects.size()+" "+activeCount.get()+" "+inFlight.size());
		
	}
	
	
	private void finish() {
		de.greenrobot.event.EventBus.getDefault().post(new UploadFinishedEvent());
		stopSelf();
		// Cleared after stopSelf, so callers see no instance once the service has finished.
		instance = null;
	}

	public boolean hasPending() {
		return ((pendingObjects.size() != 0) || (activeCount.get()!=0) || (inFlight.size() != 0) );
	}

}
