/*
 * Collects the chunks of an image download in memory. When the connection calls prepare, it
 * decodes them into the app's image cache and reports the result. All read calls must come before
 * prepare, because prepare closes and drops the buffer. Once the cached bitmap is built, the
 * manager is told the request finished so a waiting send can start. The optional listener then
 * gets a ResponseEvent with code 100 and the caller's tag.
 */
package at.meldalin.quatscha.net;

import at.meldalin.netio.connection.ChunkSource;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.entities.ImageHolder;
import at.meldalin.quatscha.entities.ImageInfo;
import at.meldalin.quatscha.requests.MessageSendRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageReceiver implements  ChunkSource {

		private MessageSendRequest callback;
		private ByteArrayOutputStream buffer;
		private ImageInfo request;
		private Object tag;
		private ResponseListener listener;
		/**
		 * Wall-clock start time, used for the download timing sent to analytics.
		 */
		private long startTime;
		
		public ImageReceiver( ImageInfo request, MessageSendRequest callback, ResponseListener listener, Object tag) {
			this.request = request;
			this.callback = callback;
			this.buffer = new ByteArrayOutputStream();
			this.tag = tag;
			this.listener = listener;
			startTime = System.currentTimeMillis();
		}
		@Override
		public void release() {
			
		}

		@Override
		public void prepare() {
			byte [] bytes = buffer.toByteArray();
			closeBuffer();
			
			try {
				uk.co.senab.bitmapcache.CacheableBitmapDrawable bi = QuatschaApp.getImageCache()
			    .put(request.getFileName(), new ByteArrayInputStream(bytes));
			   if (AppConfig.isInitialized) AppLog.info("sendRequest 15022 ImageRequest sendData 0 receiveData " +(bytes.length)/(1024));
			    ImageHolder holder = new ImageHolder(request,bi);
			    // The analytics timing is sent only while the app is not yet initialized, and the
			    // size log only once it is.
			    if ( !AppConfig.isInitialized)
						QuatschaApp.getTracker().send(new com.google.android.gms.analytics.HitBuilders.TimingBuilder()
				        .setCategory("pic").setValue( System.currentTimeMillis()-startTime).setVariable("download").setLabel("dpic").build());
		    
				// Runs before the listener is notified, so the manager's throttle place is freed
				// first.
				QuatschaApp.getNetworkManager().onRequestFinished(callback);
				if ( listener != null)
				 listener.onResponse(new ResponseEvent(this,holder,100,tag));
				
		} catch ( final OutOfMemoryError ex) {
			// An OutOfMemoryError still finishes the request so the manager can dispatch waiting
			// sends, but the listener receives nothing.
			System.gc();
			 QuatschaApp.getNetworkManager().onRequestFinished(callback);
			 AppLog.error("", ex);
		}
			listener =null;
		}

		@Override
		public void setState(int state) {
			AppLog.warn("image erro "+state);
		}

		@Override
		public void finish() {
		}

		public void closeBuffer( ) {
			try {
				buffer.close();
			} catch (IOException e) {
				AppLog.error("ImageReceiver free" ,e);
			}
			buffer = null;
						
		}

		@Override
		public int read(byte[] bits, int offset, int length) {
			// Every chunk is appended in full, and the return value is always 0.
			buffer.write(bits,offset,length);
	        return 0;
		}

	}
