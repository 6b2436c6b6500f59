/*
 * Downloads one image from a URL off the main thread, scales it up or down to fit a 120dp square
 * while keeping its aspect ratio, and hands the result to a listener on the main thread. The
 * download starts in the constructor, so creating the object is all a caller does. The listener
 * receives null when the download or decoding fails.
 */
package at.meldalin.quatscha.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageDownloader {

	private OnBitmapLoadedListener listener;

	/**
	 * Starts the task at once, so the instance should be created on the main thread, as AsyncTask
	 * expects.
	 */
	public ImageDownloader(String url, OnBitmapLoadedListener listener) {
		this.listener = listener;
		new DownloadTask().execute(url);
	}

	private class DownloadTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... url) {
			return download(url);
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			deliverBitmap(bitmap);
		}

		/**
		 * Only the first URL is used. A stream that does not decode to a BitmapDrawable ends in
		 * the generic catch and yields null.
		 */
		@SuppressWarnings("deprecation")
		protected Bitmap download(String... url) {
			InputStream is = null;
			try {
				is = (InputStream) new URL(url[0]).getContent();
				Drawable d = Drawable.createFromStream(is, "name");
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int newWidth = UIUtils.dpToPx(120);
				int newHeight = UIUtils.dpToPx(120);

				float scaleWidth = (float) newWidth / width;
				float scaleHeight = (float) newHeight / height;

				// The smaller factor wins so both sides fit: with a 240 px target, a 480x240 image
				// gives 0.5 and 1.0, both become 0.5, and the result is 240x120.
				if (scaleWidth > scaleHeight)
					scaleWidth = scaleHeight;
				else
					scaleHeight = scaleWidth;

				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);

				Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
						true);

				return resizedBitmap;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				return null;
			} finally {
				// Closing in finally releases the stream on success and failure alike.
				if (is != null)
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}

		protected void deliverBitmap(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// The listener may be null, in which case the bitmap is dropped.
			if (listener != null) {
				listener.onBitmapLoaded(bitmap);
			}
		}

	}

	public interface OnBitmapLoadedListener {
		void onBitmapLoaded(Bitmap bitmap);
	}

}
