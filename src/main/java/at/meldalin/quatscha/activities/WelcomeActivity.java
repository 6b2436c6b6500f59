/*
 * Entry screen that can run without a login: it turns an incoming image share into an EXTRA_STREAM
 * extra, copies the shared content into the cache directory and passes the cached Uri to
 * WelcomeFragment in its arguments. It also stores an app invite id, registers for GCM only when
 * Play Services is available, and resets the chat connection. Permission results are tracked per
 * permission, after which the accounts hash and device identity are read again.
 */
package at.meldalin.quatscha.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.fragments.WelcomeFragment;
import at.meldalin.quatscha.util.MediaPicker;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both flags are assigned before super.onCreate so they are already set when the base
		// class's onCreate runs.
		isEntryActivity = true;
		allowWithoutLogin = true;
		super.onCreate(savedInstanceState);

		// Get intent and MIME type

		Intent intent = getIntent();

		// extract image content from intent that was sent via normal platform share intent

		Uri intentUri = intent.getData();
		String intentMime = intent.getType();
		// Only when the intent has both a data Uri and a type starting with "image/" (e.g.
		// "image/png") is the data Uri copied into EXTRA_STREAM, so the next block handles it like
		// a share stream.
		if (intentUri != null && intentMime != null) {
			if (intentMime.startsWith("image/")) {
				intent.putExtra(Intent.EXTRA_STREAM, intentUri);
			}
		}

		// copy the shared image to the cache, if there is one. If it works,
		// pass the cached location on to the fragment.

		Bundle args = intent.getExtras();
		if (args != null) {
			// This may be null when no stream was shared; saveExternalImageToCache then returns
			// null and no argument is added.
			Uri sharedUri = args.getParcelable(Intent.EXTRA_STREAM);
			sharedUri = saveExternalImageToCache(sharedUri);
			if (sharedUri != null) {
				// args is the same Bundle that becomes the fragment's arguments below, so the
				// fragment receives the cached Uri.
				args.putParcelable("a.c.eiu", sharedUri);
			}
		}

		// google app invites

		String invitationId = AppInviteReferral.getInvitationId(intent);

		if (!TextUtils.isEmpty(invitationId)) {
			AppConfig.saveString("invid", invitationId);
		}

		// Skipped when state is restored, so the fragment is only added on a fresh start.
		if (savedInstanceState == null) {
			WelcomeFragment newFragment = new WelcomeFragment();
			newFragment.setArguments(args);
			replaceContentFragment(newFragment);
		}

		android.support.v7.app.ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.hide();
		}

		// GCM registration happens only when checkPlayServices reports SUCCESS.
		if (checkPlayServices()) {
			ChatCommands.registerGcmInBackground(QuatschaApp.getAppContext());
		}

		ChatCommands.resetConnection();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// permissions and grantResults are parallel arrays, so index i pairs each permission with
		// its result.
		for (int i = 0; i < permissions.length; i++) {

			// track result

			if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					QuatschaApp.trackEvent("permission", "phone_granted", "", 0);
				}
				else {
					QuatschaApp.trackEvent("permission", "phone_denied", "", 0);
				}
			}
			if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					QuatschaApp.trackEvent("permission", "accounts_granted", "", 0);
				}
				else {
					QuatschaApp.trackEvent("permission", "accounts_denied", "", 0);
				}
			}
		} // for

		// re-read account and phone data

		AppConfig.computeAccountsHash();
		// Runs whatever the grant outcome, so later code sees data that matches the current
		// permissions.
		AppConfig.readDeviceIdentity((TelephonyManager) QuatschaApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE));
	}

	/**
	 * Returns a file Uri of the cached copy, or null on null input, a missing source Uri, an
	 * app-private source, a stream that cannot be opened or any exception. The fixed name means
	 * each share overwrites the previous copy.
	 */
	private Uri saveExternalImageToCache(Uri externalUri) {
		Uri cacheUri = null;

		if (externalUri != null) {
			try {
				ContentObject contentObject = MediaPicker.createContentObject(this, new Uri[] { externalUri });

				// Sources inside the app's own data directory are never copied.
				if (contentObject.uri == null || isAppPrivateFile(contentObject.uri)) {
					return null;
				}

				InputStream stream = getContentResolver().openInputStream(contentObject.uri);
				if (stream == null) {
					return null;
				}
				try {
					File cacheFile = new File(this.getCacheDir(), "externalFile.jpg");
					OutputStream outputStream = new FileOutputStream(cacheFile);
					try {
						try {
							byte[] buffer = new byte[4096];
							int bytesRead;
							// read returns -1 at end of stream and may fill less than the buffer,
							// so only bytesRead bytes are written.
							while ((bytesRead = stream.read(buffer)) != -1) {
								outputStream.write(buffer, 0, bytesRead);
							}
							outputStream.flush();
						}
						finally {
							outputStream.close();
						}
						// Set only after the copy and close succeed; a failure caught below leaves
						// cacheUri null.
						cacheUri = Uri.fromFile(cacheFile);
						QuatschaApp.trackEvent("upload", "gotexternalintent", "", 0);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				finally {
					stream.close();
				}
			}
			catch (Exception e) {
				AppLog.error("saveimageintent", e);
			}
		}

		return cacheUri;
	}

	private boolean isAppPrivateFile(Uri uri) throws IOException {
		if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getPath() == null) {
			return false;
		}
		// Canonical paths resolve ".." and symbolic links before comparing. With dataDir
		// /data/data/x, /data/data/x/files/a matches, while /data/data/xy/a does not because of
		// the separator check.
		String path = new File(uri.getPath()).getCanonicalPath();
		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
		return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it does not,
	 * a resolution dialog is shown where the user can resolve the problem; otherwise
	 * it is logged that the device is not supported.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int resultCode = api.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS returns false, but the dialog or log only appears when
		// isIrSet is false.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (!AppConfig.isIrSet()) {
				if (api.isUserResolvableError(resultCode)) {
					QuatschaApp.trackEvent("checkPlayServices", "userresolve_" + resultCode, "", 0);
					Dialog dlg = api.getErrorDialog(this, resultCode, 9000); // request code of the resolution dialog
					dlg.show();
				}
				else {
					QuatschaApp.trackEvent("checkPlayServices", "nosupport_" + resultCode, "", 0);
					AppLog.info("This device is not supported.");
				}
			}
			return false;
		}
		return true;
	}

}
