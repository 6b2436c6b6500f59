/*
 * Shows thumbnails of ContentObject images and videos in ImageViews, loading them on a thread pool
 * and keeping recent ones in a small soft-referenced LRU cache. display either sets a cached
 * bitmap at once or tags the view with a new fetch task. When the task finishes, it stores the
 * bitmap in the cache and sets it only if the view is still tagged with that same task, so a view
 * reused for other content does not show a stale image. Thumbnails come from the media store or
 * from a content stream, depending on whether the content is compressed and whether it is an image
 * or a video.
 */
package at.meldalin.quatscha.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.BitmapUtils;
import at.meldalin.quatscha.entities.ContentObject;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ImageLoader {

	/**
	 * Set by every display call and read by background tasks, so a running task uses the values
	 * from the most recent call.
	 */
	private int targetWidth;
	private boolean scaleImages;

	/**
	 * Values are soft references, so the collector may reclaim cached bitmaps under memory
	 * pressure; a cleared entry reads as a miss.
	 */
	private final HashMap<ContentObject, SoftReference<Bitmap>> cache;

	/**
	 * A cached pool creates threads as needed, so many fetches can run side by side.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();

	public ImageLoader() {
		// access-ordered map, drops the least recently used entry above 50 entries
		cache = new LinkedHashMap<ContentObject, SoftReference<Bitmap>>(25, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<ContentObject, SoftReference<Bitmap>> eldest) {
				return this.size() > 50;
			}
		};
	}

	/**
	 * A cache hit clears the view's tag before setting the bitmap, which makes any pending task
	 * for this view skip its delivery.
	 */
	public void display(ContentObject content, ImageView imageView, int targetWidth, boolean scaleImages) {
		this.targetWidth = targetWidth;
		this.scaleImages = scaleImages;
		Bitmap bitmap = getCached(content);
		if (bitmap == null) {
			startFetch(content, imageView);
		} else {
			imageView.setTag(null);
			imageView.setImageBitmap(bitmap);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startFetch(ContentObject content, ImageView imageView) {
		// Null content blanks the view and clears the tag so an older task cannot fill it later.
		if (content == null) {
			imageView.setTag(null);
			imageView.setImageDrawable(null);
		} else {
			BitmapFetchTask task = new BitmapFetchTask(imageView.getContext(), imageView);
			imageView.setTag(new TaskTag(task)); // mark the bitmap as currently being loaded
			imageView.setMinimumWidth(targetWidth);
			// From Honeycomb on, the task runs on the pool instead of AsyncTask's default
			// executor; on earlier versions a rejected task is dropped silently, leaving the view
			// tagged and empty.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(executor, content);
			else
				try {
					task.execute(content);
				} catch (RejectedExecutionException e) { }
		}
	}
	
	/**
	 * Returns the task a view is tagged with, or null when there is no view, the tag is something
	 * else, or the task was already collected.
	 */
	private static BitmapFetchTask taskOf(ImageView imageView) {
		if (imageView != null) {
			Object tag = imageView.getTag();
			if (tag instanceof TaskTag) {
				return ((TaskTag) tag).getTask();
			}
		}
		return null;
	}

	private void putCache(ContentObject content, Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (cache) {
				cache.put(content, new SoftReference<Bitmap>(bitmap));
			}
		}
	}

	private Bitmap getCached(ContentObject content) {
		Bitmap bitmap = null;
		// The lookup is synchronized too, because get on an access-ordered map moves the entry and
		// so changes the map.
		synchronized (cache) {
			SoftReference<Bitmap> ref = cache.get(content);
			if (ref != null)
				bitmap = ref.get();
		}
		return bitmap;
	}

	public void clearCache() {
		cache.clear();
	}

	static class TaskTag {
		/**
		 * Weak so a tagged view does not keep a finished task alive.
		 */
		private final WeakReference<BitmapFetchTask> taskRef;

		public TaskTag(BitmapFetchTask task) {
			taskRef = new WeakReference<BitmapFetchTask>(task);
		}

		public BitmapFetchTask getTask() {
			return taskRef.get();
		}
	}

	class BitmapFetchTask extends AsyncTask<ContentObject, Void, Bitmap> {
		/**
		 * Weak so a pending task does not keep a closed screen's view alive; if the view is
		 * collected, the result is cached but not shown.
		 */
		private final WeakReference<ImageView> viewRef;

		private final Context context;
		private ContentObject content;

		public BitmapFetchTask(Context context, ImageView view) {
			viewRef = new WeakReference<ImageView>(view);
			this.context = context;
		}

		@Override
		protected Bitmap doInBackground(ContentObject... content) {
			return fetchBitmap(content);
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			deliverBitmap(bitmap);
		}

		/**
		 * Compressed images are decoded from their content stream and rotated, and compressed
		 * videos take their media store id from the last URI segment. Uncompressed items are
		 * looked up in the media store by file path when no id is known. A mini thumbnail is then
		 * read, rotated for images and, with scaling on, scaled to targetWidth. Any failure or
		 * cancellation returns null.
		 */
		protected Bitmap fetchBitmap(ContentObject... content) {
			Bitmap bitmap = null;
			this.content = content[0];
			if (isCancelled()) {
				return null;
			} else {
				try {
					if (this.content.isCompressed) {
						if (this.content.isImage()) {
							InputStream input = null;
							try {
								input = QuatschaApp.getAppContext().getContentResolver().openInputStream(this.content.uri);
							} catch (FileNotFoundException e) {
								// file may not exist anymore (ignore)
							} catch (Exception e) {
								AppLog.error("getFileAsStreamURI ", e);
							}
							if (input != null) {
								bitmap = BitmapUtils.decodeStream(input, -1, -1, !(this.content.isVisible()));
								if (this.content.getRotationDegrees() != 0 && bitmap != null) {
									bitmap = BitmapUtils.rotateBitmap(bitmap, this.content.getRotationDegrees());
								}
							}
						} else {
							if (this.content.uri != null) {
								String uri = this.content.uri.toString();
								try {
									// The id is the text after the last slash, e.g. a URI ending
									// in "/42" gives 42; a non-numeric tail throws and leaves
									// bitmap null.
									long dbId = Long.parseLong(uri.substring(uri.lastIndexOf("/") + 1, uri.length()));
									BitmapFactory.Options options = new BitmapFactory.Options();
									// Sample size 2 reads the thumbnail at half width and height.
									options.inSampleSize = 2;
									bitmap = MediaStore.Video.Thumbnails.getThumbnail(QuatschaApp.getAppContext().getContentResolver() , dbId ,
											MediaStore.Video.Thumbnails.MINI_KIND, options);
								} catch (Exception e) { }
							}
						}
					} else {
						if (this.content.isImage()) {
							if (this.content.uploadId <= 0) {
								Cursor cursor = null;
								try {
									cursor = QuatschaApp.getAppContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {android.provider.MediaStore.Images.ImageColumns._ID, android.provider.MediaStore.Images.ImageColumns.ORIENTATION},  
											android.provider.MediaStore.Images.ImageColumns.DATA + " = ? ",
											new String[] { this.content.uri.toString().replace("file://", "")},
											MediaStore.Images.ImageColumns._ID + " DESC");
									if (cursor != null && cursor.moveToNext()) {
										// look up media store id and orientation by file path
										this.content.uploadId = cursor.getInt(0);
										this.content.setRotationDegrees(cursor.getInt(1));
									}
								} finally {
									if (cursor != null)
										cursor.close();
								}
							}
							try {
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inSampleSize = 2;
								bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), this.content.uploadId, MediaStore.Images.Thumbnails.MINI_KIND, options);
							} catch (OutOfMemoryError e) {
								// After running out of memory, bitmap stays null and the task ends
								// up returning null.
								System.gc();
								AppLog.error("", e);
							} catch (Exception e) {
								AppLog.error("", e);
							}
							if (this.content.getRotationDegrees() != 0 && bitmap != null) {
								bitmap = BitmapUtils.rotateBitmap(bitmap, this.content.getRotationDegrees());
							}
							if (scaleImages && bitmap != null && targetWidth > 0) {
								try {
									bitmap = BitmapUtils.scaleToWidth(bitmap, targetWidth, -1);
								} catch (OutOfMemoryError e) {
									System.gc();
									AppLog.error("", e);
								}
							}
						} else {
							// look up media store id by file path
							if (this.content.uploadId <= 0) {
								Cursor cursor = null;
								try {
									cursor = QuatschaApp.getAppContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {android.provider.MediaStore.Video.VideoColumns._ID},
											android.provider.MediaStore.Video.VideoColumns.DATA + " = ? ",
											new String[] { this.content.uri.toString().replace("file://", "")},
											MediaStore.Video.VideoColumns._ID + " DESC");
									if (cursor != null && cursor.moveToNext()) {
										this.content.uploadId = cursor.getInt(0);
									}
								} finally {
									if (cursor != null)
										cursor.close();
								}
							}
							try {
								bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), this.content.uploadId, MediaStore.Video.Thumbnails.MINI_KIND, null);
							} catch (OutOfMemoryError e) {
								System.gc();
								AppLog.error("", e);
							} catch (Exception e) {
								AppLog.error("", e);
							}
							if (scaleImages && bitmap != null && targetWidth > 0)
								bitmap = BitmapUtils.scaleToWidth(bitmap, targetWidth, -1);
						}
					} 
					// Checked again after the slow work so a task cancelled meanwhile returns
					// null.
					if (!isCancelled()) {
						if (bitmap != null && !isCancelled()) {
							return bitmap; // fetched bitmap successfully
						}
					}
				} catch (Exception e) {
					AppLog.error("imagefetcher", e);
				}
			}
			return null;
		}

		protected void deliverBitmap(Bitmap bitmap) {
			// A cancelled task neither caches nor shows its result.
			if (isCancelled()) {
				bitmap = null;
			}
			if (bitmap != null) {
				putCache(this.content, bitmap);
				final ImageView imageView = viewRef.get();
				final BitmapFetchTask task = taskOf(imageView);
				// Only the task the view is still tagged with may set its image; if the view was
				// collected, taskOf returns null and this check fails.
				if (this == task) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

	}

}
