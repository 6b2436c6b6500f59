/*
 * Delivers decoded images for user content to a ResponseListener through three tiers. loadImage
 * first checks the in-memory cache and, on a hit, calls the listener right away on the caller's
 * thread. Otherwise a task on a fixed thread pool checks the disk cache and, on a miss, hands a
 * MessageSendRequest to the network layer with the same listener and tag. loadImageNoCache skips
 * both caches and always goes to the network.
 */
package at.meldalin.quatscha.common;

import android.graphics.BitmapFactory;
import android.os.Process;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ImageHolder;
import at.meldalin.quatscha.entities.ImageInfo;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.requests.MessageSendRequest;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader {
    /**
     * Core and maximum pool size are both the processor count, and the queue is unbounded, so
     * surplus tasks wait in line instead of being rejected; the one-second keep-alive applies only
     * to threads above the core size.
     */
    private static int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(cpuCount, // coreThreadsNum
            cpuCount, // maxThreadsNum
            1, // keepAliveTime
            keepAliveUnit, // timeUnit
            workQueue);

    public static void loadImage(int ugcMsgId, final ResponseListener listener, Object tag, UGCContentType type, int newWidth, int newHeight, int portrait, int format, String sizeSpec, int version, int density, int serverid) {
        final ImageHolder holder;

        ImageInfo requestMsg;
        // Arguments are passed in ImageInfo's own order, which places height before portrait and
        // width, unlike this method's parameter list.
        requestMsg = new ImageInfo(serverid, ugcMsgId, type, newHeight, portrait, newWidth, format, sizeSpec, version, density);

        // The request's file name is the cache key for both the memory and the disk lookup.
        if (QuatschaApp.getImageCache().containsInMemoryCache(requestMsg.getFileName())) {
            try {
                uk.co.senab.bitmapcache.CacheableBitmapDrawable entry = QuatschaApp.getImageCache().getFromMemoryCache(
                        requestMsg.getFileName());
                ImageHolder ih = new ImageHolder(requestMsg, entry);
                // A memory hit answers synchronously with code 100 and returns; any exception here
                // falls through to the asynchronous path below.
                listener.onResponse(new ResponseEvent(null, ih, true, false, 100, tag));
                return;
            } catch (Exception ex) {

            }
        }

        try {

            holder = new ImageHolder(requestMsg, null, listener, tag);
            executor.execute(new Runnable() {
                
                @Override
                public void run() {
                    
                    
                    try {

                        // Lowers the priority of the pool thread, which keeps that priority for
                        // later tasks run on it.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        uk.co.senab.bitmapcache.CacheableBitmapDrawable entry = QuatschaApp.getImageCache().getFromDiskCache(
                                holder.getRequest().getFileName(), (BitmapFactory.Options) null);

                        // On a disk miss, the network layer reports the result to the same fetcher
                        // and tag.
                        if (entry == null) {
                            QuatschaApp.getNetworkManager().sendRequest(
                                    new MessageSendRequest(holder.getRequest(), holder
                                            .getFetcher(), holder.getTag()));
                        } else {
                            holder.setBitmapEntry(entry);

                            // A disk hit is delivered on the pool thread, not the UI thread.
                            if (holder.getBitmapEntry() != null) {
                                if (holder.getFetcher() != null) {
                                    holder.getFetcher().onResponse(new ResponseEvent(null, holder, true, false,
                                            100, holder.getTag()));
                                }
                            }
                        }
                    } catch (OutOfMemoryError memEx) {
                        // On memory exhaustion the error is only logged after a GC request, and
                        // the listener is never called.
                        System.gc();
                        AppLog.error("", memEx);
                    }
                }

            });
        } catch (Exception ex) {
            AppLog.error("loadImage", ex);
        }
    }

    public static void loadImageNoCache(int MediaResourceId, final ResponseListener listener,
            Object tag, UGCContentType type, int newWidth, int newHeight, int portrait, int format,
            int version, int serverid) {

        ImageInfo requestMsg = new ImageInfo(serverid, MediaResourceId, type, newHeight, portrait, newWidth, format, null, version,
                0);

        // With no cache lookup, sizeSpec is null and density is 0.
        QuatschaApp.getNetworkManager().sendRequest(new MessageSendRequest(requestMsg, listener, tag));

    }
}
