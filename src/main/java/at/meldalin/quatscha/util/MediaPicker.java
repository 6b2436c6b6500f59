/*
 * Starts the camera app for a photo or video that is written to a new file under the public
 * Pictures/Quatscha directory. It then turns the result into a ContentObject with name, size, MIME
 * type and rotation. Each start method first checks storage permissions; if one is missing, it
 * requests only that one and returns, so capture has to be started again after the grant. The
 * output URI is kept in the static captureUri, which createContentObject falls back to, so only
 * one capture is tracked at a time.
 */
package at.meldalin.quatscha.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.entities.ContentObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaPicker {

    /**
     * Set whenever a capture intent is created and read back after the camera returns. Nothing
     * clears it.
     */
    private static Uri captureUri;

    /**
     * READ is checked from API 16 and WRITE from API 23, at most one request per call. The grant
     * result arrives under requestCode, and the caller then has to call this method again.
     */
    public static void startImageCapture(android.app.Activity activity, int requestCode) {

        if (Build.VERSION.SDK_INT >= 16) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= 23) {

            if (android.support.v4.content.ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        Intent intent = createImageCaptureIntent(activity);
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Follows the same flow as the Activity variant, but the permission request and the activity
     * result both go through the fragment.
     */
    public static void startImageCapture(android.support.v4.app.Fragment fragment, int requestCode) {

        if (Build.VERSION.SDK_INT >= 16) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= 23) {

            if (android.support.v4.content.ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        Intent intent = createImageCaptureIntent(fragment.getContext());
        if (intent != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Checks both permissions on every API level and requests them with code 0 rather than
     * requestCode, so the permission result arrives under 0.
     */
    public static void startVideoCapture(android.support.v4.app.Fragment fragment, int requestCode) {

        if (android.support.v4.content.ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            return;
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            return;
        }

        Intent intent = createVideoCaptureIntent(fragment.getContext());
        if (intent != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    public static Uri getCaptureUri() {
        return captureUri;
    }

    /**
     * Describes the media at optUri[0], or at captureUri when no URI is given. MIME type, uri,
     * isCompressed and, for images, rotation are set only when a MIME type is found. Otherwise a
     * toast is shown and a partly filled object is returned.
     */
    public static ContentObject createContentObject(Context context, Uri... optUri) {

        // let the media scanner pick up the captured file
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Always scans captureUri, even when optUri names other content.
        mediaScanIntent.setData(getCaptureUri());
        context.sendBroadcast(mediaScanIntent);

        ContentObject cob = new ContentObject();

        Uri uri = optUri == null || optUri.length <= 0 ? captureUri : optUri[0];

        if (uri.toString().startsWith("file:")) {
            File file = new File(uri.toString().substring("file://".length()));
            cob.setFileName(file.getName());
            cob.setSize(file.length());
            int period = file.getName().lastIndexOf('.');
            if (period != -1) {
                cob.setMimeType(ContentObject.mimeTypeOf(file.getName().substring(period + 1)));
            }
        } else {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try {
                // The projection fixes index 0 as the display name and index 1 as the size.
                cursor = cr.query(uri, new String[] {
                        OpenableColumns.DISPLAY_NAME,
                        OpenableColumns.SIZE}, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {

                    cob.setFileName(cursor.getString(0));
                    cob.setSize(cursor.getLong(1));

                    int period = cob.getFileName() == null ? -1 : cob.getFileName().lastIndexOf('.');
                    if (period != -1) {
                        cob.setMimeType(ContentObject.mimeTypeOf(cob.getFileName().substring(period + 1)));
                    } else {
                        // Without an extension, the resolver's type for the URI is used, which may
                        // be null.
                        cob.setMimeType(cr.getType(uri));
                    }
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (cob.getMimeType() != null) {

            cob.uri = uri;
            cob.isCompressed = true;

            Cursor photoOrientationCursor = null;
            try {

                // Non-image media return here, and the finally block still runs with a null
                // cursor.
                if (!cob.isImage()) {
                    return cob;
                }

                String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION };
                photoOrientationCursor = QuatschaApp.getAppContext().getContentResolver().query(cob.uri,
                        orientationColumn, null, null, null);

                // Any cursor, even an empty one, ends the lookup. EXIF is read only when the query
                // returned null, because an exception from the query goes to the outer catch.
                if (photoOrientationCursor != null) {
                    if (photoOrientationCursor.moveToFirst()) {
                        cob.setRotationDegrees(photoOrientationCursor.getInt(0));
                    }
                    return cob;
                }

                // An EXIF failure is swallowed and leaves the rotation unchanged.
                File media = new File(cob.uri.toString().replace("file://", ""));
                try {
                    cob.setRotationDegrees(readExifRotation(media.getCanonicalPath()));
                } catch (Exception ee) {
                }
            }
            catch (Exception e) {
                AppLog.error("orientation",e);
            }
            finally {
                if (photoOrientationCursor != null) {
                    photoOrientationCursor.close();
                }
            }
        } else {
            Toast.makeText(context, R.string.upload_unknownfile, Toast.LENGTH_LONG).show();
        }
        return cob;
    }

    // Capture Intent Creation

    private static Intent createImageCaptureIntent(Context context) {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri u = createCaptureUri(context, 1);
        if (u == null) {
            return null;
        }
        i.putExtra(MediaStore.EXTRA_OUTPUT, u);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Stored only after a file and URI exist, so a failed creation keeps the previous capture
        // URI.
        captureUri = u;
        return i;
    }

    private static Intent createVideoCaptureIntent(Context context) {
        Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Uri u = createCaptureUri(context, 2);
        if (u == null) {
            return null;
        }
        i.putExtra(MediaStore.EXTRA_OUTPUT, u );
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        captureUri = u;
        return i;
    }

    // URI & File Creation

    private static Uri createCaptureUri(Context context, int type) {
        File file = createMediaFile(type);
        if (file == null) {
            return null;
        }
        // From API 24 a file URI handed to another app throws, so a FileProvider content URI is
        // built. The authority string must match a provider declared for the app, or getUriForFile
        // throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Need FileProvider
            return FileProvider.getUriForFile(context, "at.meldalin.flirtchat.tr.provider",
                    file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Returns null when the directory can't be created, when createTempFile fails, or for any type
     * other than 1 or 2.
     */
    private static File createMediaFile(int type) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Quatscha");
        if (!dir.exists() && !dir.mkdirs()){
            AppLog.debug("failed to create directory");
            return null;
        }

        File file = null;
        // createTempFile inserts a generated number between prefix and suffix, so two captures in
        // the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        try {
            if (type == 1) {
                file = File.createTempFile(
                        "IMG_" + timeStamp,
                        ".jpg",
                        dir
                );
            } else if (type == 2) {
                file = File.createTempFile(
                        "VID_" + timeStamp,
                        ".mp4",
                        dir
                );
            }
        } catch (IOException e) {
            AppLog.error("", e);
        }
        return file;
    }

    // EXIF Orientation

    private static int readExifRotation(String imagePath) throws IOException {
        // Only the three rotate orientations give 90, 180 or 270, while normal, mirrored,
        // transposed or missing tags give 0. A non-numeric tag makes parseInt throw, and the
        // caller swallows that.
        ExifInterface exifInterface = new ExifInterface(imagePath);
        String orientation = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
        int rotation = 0;
        if (orientation != null) {
            int orient = Integer.parseInt(orientation);
            if (orient == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (orient == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (orient == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        }
        return rotation;
    }
}
