package at.meldalin.quatscha.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers to decode, rotate and scale bitmaps of local images.
 */
public class BitmapUtils {

    /**
     * Decodes the whole stream and closes it. With reqWidth and reqHeight above 0 the image is
     * subsampled by a power of two so that it is still at least that large; -1 keeps the full
     * size. lowMemory decodes with 16 bits per pixel (RGB_565) instead of 32. Returns null if the
     * data cannot be read or decoded.
     */
    public static Bitmap decodeStream(InputStream input, int reqWidth, int reqHeight, boolean lowMemory) {
        if (input == null) {
            return null;
        }
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            AppLog.error("decodeStream", e);
            return null;
        } finally {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        if (reqWidth > 0 && reqHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
        }
        if (lowMemory) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Returns a copy turned clockwise by the given degrees (the source is recycled), or the
     * source itself for 0.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Scales to the given width; a height of -1 keeps the aspect ratio. The source is recycled
     * when a new bitmap is made.
     */
    public static Bitmap scaleToWidth(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || bitmap.getWidth() <= 0) {
            return bitmap;
        }
        if (height < 0) {
            height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        }
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
