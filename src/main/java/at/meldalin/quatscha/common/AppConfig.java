package at.meldalin.quatscha.common;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.Server;
import at.meldalin.quatscha.util.TipBanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

public class AppConfig {

	public static final byte[][] publicKeyParts = new byte[][]{new byte[]{ /* stand-in server key: stubs/keys/standin-server.der */
			48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1,
			1, 5, 0, 3, -126, 1, 15, 0, 48, -126, 1, 10, 2, -126, 1, 1,
			0, -57, 124, 109, 24, -10, -23, -99, 88, 122, 93, 30, -3, -124, 6, 14,
			88, -7, -90, 31, -31, -21, -40, 18, 29, 19, -43, -66, -30, 31, 57, 29,
			57, 94, -102, -125, -21, 104, 91, -18, -79, 26, -74, -41, -55, 73, -16, -27,
			-98, -66, -70, -31, 125, 88, 76, -64, -51, -70, 14, -38, -56, -119, -100, -113,
			-27, -69, -2, 4, -2, 113, -104, 100, 54, 75, -2, 121, -10, -96, -56, 55,
			101, -122, -72, 109, 124, -121, 48, -98, -16, 32, -80, -43, 126, -78, 16, 58,
			-14, -110, -35, -18, 56, 25, 58, -112, 1, -103, -3, -68, 51, 90, -111, -34,
			104, -91, 109, 117, 108, -53, 6, -49, 49, -115, 86, -51, -116, -80, -30, -89,
			-95, -74, -42, 79, 18, -23, -3, -69, 63, -43, 11, 2, 40, 21, -87, -31,
			40, -43, -33, 38, 53, -39, 14, -16, 113, -27, 120, -28, -60, -4, 21, -73,
			-126, 125, -97, 1, -118, -54, -57, 96, 53, -5, -24, -55, 122, 108, 98, -42,
			-117, -108, -71, 123, -34, -126, -117, 11, 51, 29, -93, -107, -26, -34, -51, 19,
			7, -58, -44, 2, -124, -93, 126, 121, -106, -55, 32, -14, -80, -127, -44, 113,
			-22, 78, 104, -83, 20, -33, 123, -91, 98, 75, 7, -104, -53, -5, 89, 119,
			123, 113, -99, -18, -82, -28, -68, -46, -49, 51, -25, -111, 84, 41, 64, 95,
			-58, -64, -29, 99, -120, 102, -78, 61, -13, -115, -66, -57, -79, 115, -51, -17,
			101, 2, 3, 1, 0, 1 }};
	public static final byte[][] certificateDer = new byte[][]{new byte[]{ /* stand-in server certificate: stubs/keys/standin-server.der */
			48, -126, 3, 89, 48, -126, 2, 65, -96, 3, 2, 1, 2, 2, 8, 40,
			-45, 53, -21, 0, -70, 101, -39, 48, 13, 6, 9, 42, -122, 72, -122, -9,
			13, 1, 1, 11, 5, 0, 48, 76, 49, 23, 48, 21, 6, 3, 85, 4,
			10, 19, 14, 113, 117, 97, 116, 115, 99, 104, 97, 32, 116, 101, 115, 116,
			115, 49, 29, 48, 27, 6, 3, 85, 4, 11, 19, 20, 115, 116, 97, 110,
			100, 45, 105, 110, 32, 99, 104, 97, 116, 32, 115, 101, 114, 118, 101, 114,
			49, 18, 48, 16, 6, 3, 85, 4, 3, 19, 9, 108, 111, 99, 97, 108,
			104, 111, 115, 116, 48, 32, 23, 13, 50, 54, 49, 50, 49, 54, 48, 49,
			49, 56, 48, 49, 90, 24, 15, 50, 49, 50, 54, 49, 49, 50, 50, 48,
			49, 49, 56, 48, 49, 90, 48, 76, 49, 23, 48, 21, 6, 3, 85, 4,
			10, 19, 14, 113, 117, 97, 116, 115, 99, 104, 97, 32, 116, 101, 115, 116,
			115, 49, 29, 48, 27, 6, 3, 85, 4, 11, 19, 20, 115, 116, 97, 110,
			100, 45, 105, 110, 32, 99, 104, 97, 116, 32, 115, 101, 114, 118, 101, 114,
			49, 18, 48, 16, 6, 3, 85, 4, 3, 19, 9, 108, 111, 99, 97, 108,
			104, 111, 115, 116, 48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122,
			-9, 13, 1, 1, 1, 5, 0, 3, -126, 1, 15, 0, 48, -126, 1, 10,
			2, -126, 1, 1, 0, -57, 124, 109, 24, -10, -23, -99, 88, 122, 93, 30,
			-3, -124, 6, 14, 88, -7, -90, 31, -31, -21, -40, 18, 29, 19, -43, -66,
			-30, 31, 57, 29, 57, 94, -102, -125, -21, 104, 91, -18, -79, 26, -74, -41,
			-55, 73, -16, -27, -98, -66, -70, -31, 125, 88, 76, -64, -51, -70, 14, -38,
			-56, -119, -100, -113, -27, -69, -2, 4, -2, 113, -104, 100, 54, 75, -2, 121,
			-10, -96, -56, 55, 101, -122, -72, 109, 124, -121, 48, -98, -16, 32, -80, -43,
			126, -78, 16, 58, -14, -110, -35, -18, 56, 25, 58, -112, 1, -103, -3, -68,
			51, 90, -111, -34, 104, -91, 109, 117, 108, -53, 6, -49, 49, -115, 86, -51,
			-116, -80, -30, -89, -95, -74, -42, 79, 18, -23, -3, -69, 63, -43, 11, 2,
			40, 21, -87, -31, 40, -43, -33, 38, 53, -39, 14, -16, 113, -27, 120, -28,
			-60, -4, 21, -73, -126, 125, -97, 1, -118, -54, -57, 96, 53, -5, -24, -55,
			122, 108, 98, -42, -117, -108, -71, 123, -34, -126, -117, 11, 51, 29, -93, -107,
			-26, -34, -51, 19, 7, -58, -44, 2, -124, -93, 126, 121, -106, -55, 32, -14,
			-80, -127, -44, 113, -22, 78, 104, -83, 20, -33, 123, -91, 98, 75, 7, -104,
			-53, -5, 89, 119, 123, 113, -99, -18, -82, -28, -68, -46, -49, 51, -25, -111,
			84, 41, 64, 95, -58, -64, -29, 99, -120, 102, -78, 61, -13, -115, -66, -57,
			-79, 115, -51, -17, 101, 2, 3, 1, 0, 1, -93, 61, 48, 59, 48, 29,
			6, 3, 85, 29, 14, 4, 22, 4, 20, -26, 41, 95, 3, -11, -21, -83,
			58, -30, 48, 86, -85, 124, -102, -122, -51, -6, 47, 102, -80, 48, 26, 6,
			3, 85, 29, 17, 4, 19, 48, 17, -126, 9, 108, 111, 99, 97, 108, 104,
			111, 115, 116, -121, 4, 127, 0, 0, 1, 48, 13, 6, 9, 42, -122, 72,
			-122, -9, 13, 1, 1, 11, 5, 0, 3, -126, 1, 1, 0, 103, -48, -91,
			91, 10, -3, -25, -95, -84, -41, -13, 61, -51, -38, 18, 101, 69, -117, -97,
			124, 92, -53, -15, 81, 32, -67, 102, 65, 82, 54, 50, 9, 98, 16, 126,
			-66, 34, -85, -13, 88, 45, 107, -95, 119, 5, -34, -5, -53, -69, 19, 16,
			-37, -19, 110, 32, 66, -95, 18, 89, 39, 13, -6, -22, -112, -60, -114, 87,
			14, -62, -106, -95, -67, 61, -40, -87, -18, 91, -5, 119, 110, -71, -23, 100,
			-16, 56, 35, -46, 45, -77, -112, -113, -34, 42, 25, 79, -1, 35, -41, 18,
			-68, 17, -48, -60, 118, -73, 98, 54, 56, 40, -117, 60, -24, -75, 48, -76,
			-76, 56, -58, 63, 24, 107, 65, 87, 44, 37, -13, -118, -16, 53, 4, -10,
			-53, 64, 122, 46, 99, 88, 13, 104, 74, -94, -75, 84, -120, -70, 111, -58,
			-64, 117, -35, -89, -51, 44, -116, -14, -7, 33, -124, 3, -43, -40, -44, 91,
			-45, 97, 52, -106, 27, -7, -5, -13, 6, -118, -37, 108, -50, -30, 96, -38,
			-110, 105, -88, 85, 83, 45, -57, 22, 22, 104, 104, -23, 87, 43, -40, -122,
			92, 78, 101, -42, 23, -123, -10, 32, 104, 35, -101, 21, -13, 23, -111, -30,
			-8, 97, -8, -3, 88, -29, -71, 90, -73, -106, 3, 110, -105, 29, 25, -108,
			-87, 89, -81, 1, -85, -61, 58, -76, -92, 49, -33, 59, -23, -61, -32, 120,
			-55, -118, 127, -43, 64, -16, 100, 36, 25, -120, -38, -31, -78 }};
	public static boolean isInitialized = false;

	public static long minCacheBytes = 16777216; // 16 MB
	public static long maxCacheBytes = 1073741824; // 1 GB
	/**
	 * Replaced in initialize() first by the resource value, then by a non-empty "gcmsid"
	 * preference if one is stored.
	 */
	public static String gcmSenderId = "YOUR_GCM_SENDER_ID";
	public static String googleClientId = "YOUR_GOOGLE_CLIENT_ID";
	/**
	 * Set by initialize() from the version field of the first entry in the default server list; it
	 * stays empty if that load fails.
	 */
	public static String serverAddress = "";
	public static String clientType = "";
	public static String languageVersion;
	public static String systemInfo = "android";
	public static String packageName;
	public static String regionCode;

	public static boolean hasWearApp; // not persistent, set at initialization

	public static int versionMajor = 0;
	public static int versionMinor = 0;
	public static int versionCode;

	public static String lastSyncTime;
	public static String lastError;

	public static boolean isFirstLaunch;
	public static boolean isLoggedIn;
	public static boolean isOfflineMode;
	public static boolean isDebugMode;
	public static boolean isNotifyEnabled = true;

	public static boolean isMatchFilterShown = true;
	/**
	 * True when the stored "spsii" count is 2 or less; an absent key reads as 0, so a fresh
	 * install gives true.
	 */
	public static boolean isSpsiiBelowThreshold = true;

	public static boolean showImpressum = true; // from resources
	public static boolean showGooglePlayLink = true; // from resources
	public static boolean isBeta; // from resources

	public static String privacyUrl;
	public static String helpUrl;
	public static String imprintUrl;
	public static String agbUrl;
	public static String cancellationUrl;
	public static String launchSource;
	public static String buildFlavor;
	public static boolean betaTestEnabled; // the login names a beta page (buildFlavor) for a beta tester
	public static String installerStore;
	public static String defaultLanguage;
	public static String language;
	public static String country;
	public static String deviceLabel;
	public static String networkOperator;
	public static String simOperator;

	public static int connectionType;

	/**
	 * 16 bytes when built from the telephony device ID, 19 bytes (three fixed bytes plus 16) when
	 * built from the advertising ID, or an empty array set by initialize() when neither is ready
	 * yet.
	 */
	public static byte[] deviceIdHash;
	/**
	 * Empty array when no accounts were found or the lookup failed, so readers never see null
	 * after computeAccountsHash().
	 */
	public static byte[] accountsHash;
	public static boolean readPhoneStateDenied;
	public static boolean accountsPermissionDenied;
	public static boolean isDebugBuild;

	public static boolean isTabletLayout;
	/**
	 * Bit 4 is set when an su file exists at a known path; bit 8 is set when "which su" prints
	 * anything.
	 */
	public static int securityFlags;    // bit flags

	public static String serverPath;
	public static byte[] sessionKey;
	public static String tokenPrefix;
	public static boolean hasWearApp2;
	public static String supportMail;
	public static String appName;
	public static int retryCount;
	public static String publicKeyDer;
	public static int pollIntervalSec = 0;
	public static int pollCounter = 0;
	public static String apiBaseUrl;
	public static boolean isBetaFlag = false;
	public static int minSeverity = 1;
	public static int maxAttempts = 3;
	public static String pendingAction;
	public static int retryLimit = 3;
	public static boolean isTrackingEnabled;
	public static String countryCodeOverride;
	public static String networkCountry;
	public static String simCountry;
	public static String handleEroticFlag;
	public static String salt;
	public static int maxTags = 12;
	public static int pendingMessageCount;
	public static Server defaultServer;
	public static String versionName;
	public static String lastClientType;
	public static String deviceName;
	public static int maxPhotos = 7;
	public static int bufferSize = 512;
	public static long sessionStartTime;
	public static String pendingPayload;
	public static String fallbackUrl;
	public static boolean isPushEnabled;
	public static String firstLaunchSource;
	public static int invisibleVisitorsAmount;
	/**
	 * Maps a permission code to its state: 1 means allowed, 2 means denied. A missing key is read
	 * back as 1.
	 */
	private static SparseIntArray permissionStates = new SparseIntArray(3);

	/**
	 * Steps run in order because later ones read fields set by earlier ones: applyLocale() needs
	 * defaultLanguage, and the version check needs versionMajor and versionMinor from
	 * parseVersion().
	 */
	public static void initialize() {

		PackageManager pm = QuatschaApp.getAppContext().getPackageManager();

		try {
			PackageInfo pInfo = pm.getPackageInfo(QuatschaApp.getAppContext().getPackageName(), 0);
			packageName = pInfo.packageName;
			versionCode = pInfo.versionCode;

			// If the package lookup fails, this is skipped and versionMajor and versionMinor keep
			// their defaults of 0.
			parseVersion(pInfo.versionName);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A single descriptive string of model, device, Android release, SDK level and kernel
		// version; "empty" stands in when the kernel property is missing.
		AppConfig.systemInfo = android.os.Build.MODEL + "/" + android.os.Build.DEVICE +
			" / Android / RELEASE:" + android.os.Build.VERSION.RELEASE +
			" / SDK:" + android.os.Build.VERSION.SDK_INT +
			" / kernel: " + System.getProperty("os.version", "empty");

		Resources resources = QuatschaApp.getAppContext().getResources();

		try {
			gcmSenderId = resources.getString(R.string.configuration_gcmsender);
		} catch (Exception e) {
			gcmSenderId = "YOUR_GCM_SENDER_ID";
			AppLog.error("", e);
		}

		// A stored non-empty "gcmsid" wins over the resource value read just above.
		String gcmSId = getPreferences().getString("gcmsid", null);
		if (!TextUtils.isEmpty(gcmSId)) {
			gcmSenderId = gcmSId;
		}

		try {
			googleClientId = resources.getString(R.string.configuration_googleclientid);
		} catch (Exception e) {
			AppLog.error("", e);
		}

		// getPackageInfo throws when the package is absent, so reaching the next line means the
		// wearable companion app is installed.
		try {
			pm.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
			hasWearApp2 = true;
		} catch (Exception e) {
			hasWearApp2 = false;
		}

		try {
			clientType = resources.getString(R.string.configuration_clienttype);
			AppLog.info("current clienttype: " + clientType);
		} catch (Exception e) {
			clientType = "ANDROID2";
			AppLog.error("", e);
		}

		try {
			defaultLanguage = resources.getString(R.string.configuration_defaultlang);
		} catch (Exception e) {
			defaultLanguage = "";
			AppLog.error("", e);
		}

		try {
			isBeta = resources.getBoolean(R.bool.configuration_isbeta);
		} catch (Exception e) {
			isBeta = false;
		}

		try {
			showImpressum = resources.getBoolean(R.bool.configuration_showImpressum);
		} catch (Exception e) {
			showImpressum = true;
		}

		try {
			showGooglePlayLink = resources.getBoolean(R.bool.configuration_showGooglePlayLink);
		} catch (Exception e) {
			showGooglePlayLink = false;
		}

		try {
			agbUrl = resources.getString(R.string.configuration_agbURL);
		} catch (Exception e) {
			agbUrl = "http://chat.example/agb";
		}

		try {
			cancellationUrl = resources.getString(R.string.configuration_cancellationURL);
		} catch (Exception e) {
			cancellationUrl = "https://chat.example/agb/#Widerruf";
		}

		try {
			supportMail = resources.getString(R.string.configuration_support_mail);
		} catch (Exception e) {
			supportMail = "support@chat.example";
		}

		try {
			appName = resources.getString(R.string.app_name);
		} catch (Exception e) {
			appName = "Android App";
		}

		try {
			handleEroticFlag = resources.getString(R.string.configuration_handleeroticflag);
		} catch (Exception e) {
			handleEroticFlag = "";
		}

		// An unset "smfi" preference defaults to showing the filter.
		isMatchFilterShown = getPreferences().getBoolean("smfi", true);
		isSpsiiBelowThreshold = getPreferences().getInt("spsii", 0) <= 2;

		// Must follow the defaultLanguage read, which applyLocale() may persist as the preferred
		// language.
		applyLocale();

		TelephonyManager telephonyManager = (TelephonyManager) QuatschaApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

		// May leave deviceIdHash null while the advertising-ID thread is still running; the check
		// below then sets an empty array, which that thread can later replace.
		readDeviceIdentity(telephonyManager);

		if (deviceIdHash == null) {
			deviceIdHash = new byte[0];
			AppLog.info("deviceID is empty");
		}
		computeAccountsHash();

		networkOperator = telephonyManager.getNetworkOperator();
		simOperator = telephonyManager.getSimOperator();
		simCountry = telephonyManager.getSimCountryIso();
		// Empty or missing operator codes are replaced by a fixed fallback, so later code such as
		// isMsisdnNetwork() always has a non-null string.
		if (simOperator == null || simOperator.length() == 0) {
			simOperator = "123456";
		}
		if (networkOperator == null || networkOperator.length() == 0) {
			networkOperator = "123456";
		}

		try {
			// Takes only the first server parsed from the bundled XML; an empty list throws and
			// lands in the catch.
			defaultServer = (Server) ServerHelper.loadServers("", R.xml.defaultserver, false).get(0);
			if (defaultServer != null){
				serverAddress = defaultServer.version;
			}
		} catch (Exception e) {
			AppLog.error("", e);
		}

		// detect major update
		String clientVersion = getPreferences().getString("clientversion", null);

		// Both stay 0 when no version is stored or parsing fails early. For example, "2" has no
		// dot, so substring(0, -1) throws and both remain 0.
		int oldMajor = 0;
		int oldMinor = 0;
		if (clientVersion != null) {
			try {
				int pos = clientVersion.indexOf(".");
				oldMajor = Integer.parseInt(clientVersion.substring(0, pos));
				pos++;
				oldMinor = Integer.parseInt(clientVersion.substring(pos, clientVersion.length()));
			} catch (Exception e) {
				AppLog.error("Decode oldVersion='" + clientVersion + "', " + e.toString(), e);
			}
		}

		// Marks "ir" for users coming from a version below 2.18 who already hold an installation
		// ID. For example, a stored "2.17" gives 2 and 17, so the flag is set. A stored "3.0" is
		// not migrated, and neither is any fresh install without an ID.
		if ((oldMajor < 2 || (oldMajor == 2 && oldMinor < 18)) && getPreferences().getString("Installation_Id", null) != null) {
			AppLog.info("Migrate oldVersion='" + clientVersion + "'");
			markIrSet();
		} else
			AppLog.info("Do not migrate oldVersion='" + clientVersion + "'");

		// Written after the comparison so that the next launch compares against this version.
		saveString("clientversion", versionMajor + "." + versionMinor);

		// An unset mask defaults to all 32 low bits set.
		TipBanner.setTipMask(getPreferences().getLong("quatschapref_tipmask", 0xFFFFFFFFL));

		updateSecurityFlags();
	}

	/**
	 * Collects the device ID and subscriber ID only when READ_PHONE_STATE is granted. Any change
	 * of the subscriber ID against the stored one logs the user out. It then builds deviceIdHash
	 * from a salted MD5 over the device ID, subscriber ID, model and device name, or falls back to
	 * the advertising ID.
	 */
	public static void readDeviceIdentity(TelephonyManager tm) {

		String simNumber = "";
		String deviceId = "";

		// Without the permission both IDs stay empty. A user who earlier had a stored subscriber
		// ID is therefore logged out below once the permission is withdrawn.
		if (ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			deviceId = tm.getDeviceId();
			simNumber = tm.getSubscriberId();
			readPhoneStateDenied = false;
		} else {
			readPhoneStateDenied = true;
		}

		SharedPreferences prefs = getPreferences();
		String oldSimNumber = prefs.getString("simnumber", "");

		// getSubscriberId() can return null, so the value is normalized to "" before comparing and
		// storing.
		if (simNumber == null) {
			simNumber = "";
		}
		// Runs on every call, including the first: an empty stored value against a non-empty SIM
		// ID triggers logout().
		if (!oldSimNumber.equals(simNumber)) {
			logout();
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("simnumber", simNumber);
		editor.apply();

		if (deviceId != null && deviceId.length() > 0) {
			try {
				MessageDigest md = java.security.MessageDigest.getInstance("MD5");
				md.update("sdfsdfdsfdf".getBytes());
				md.update((deviceId + "").getBytes());
				md.update("sdffdgfd".getBytes());
				md.update((simNumber + "").getBytes());
				md.update("ertwefg".getBytes());
				md.update((android.os.Build.MODEL + "").getBytes());
				md.update("rtsdfgdfg".getBytes());
				md.update((android.os.Build.DEVICE + "").getBytes());
				deviceIdHash = md.digest();
			} catch (Exception e) {
				AppLog.error("", e);
			}
		} else {
			// Returns at once; deviceIdHash is filled later on a background thread, if at all.
			fetchAdvertisingId();
		}
	}

	/**
	 * Starts a thread that asks Play services for the advertising ID and, if one comes back,
	 * stores a salted MD5 of it with model and device name in deviceIdHash. Exceptions and Errors
	 * such as a missing library leave adId empty, and deviceIdHash is then left unchanged.
	 */
	public static void fetchAdvertisingId() {

		// looks up the advertising ID in a background thread
		Thread myThread = new Thread("adid") {
			@Override
			public void run() {
				super.run();
				String adId = "";

				try {
					adId = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(QuatschaApp.getAppContext()).getId();
				} catch (Exception e) {
					AppLog.error("AdvertisingIdClient", e);
					e.printStackTrace();
				} catch (Error err) {
					// ignored
				}

				if (adId != null && adId.length() > 0) {
					try {
						MessageDigest md = java.security.MessageDigest.getInstance("MD5");
						md.update("rtghj".getBytes());
						md.update((adId + "").getBytes());
						md.update("yxdfg".getBytes());
						md.update((android.os.Build.MODEL + "").getBytes());
						md.update("qwefg".getBytes());
						md.update((android.os.Build.DEVICE + "").getBytes());
						// Prefixes the 16-byte digest with the three bytes AB CD EF through a hex
						// round trip, giving 19 bytes.
						deviceIdHash = fromHex("ABCDEF" + toHex(md.digest()));
					} catch (Exception e) {
						AppLog.error("", e);
					}
				}
			}
		};
		myThread.start();
	}

	/**
	 * Hashes the names of all accounts of type com.google into accountsHash with a salted MD5,
	 * updating for each name in turn. Failures are swallowed, and the final check guarantees a
	 * non-null array.
	 */
	public static void computeAccountsHash() {
		try {

			// Only recorded for callers; the account query below runs either way, and any failure
			// it raises is caught.
			accountsPermissionDenied = ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED;

			AccountManager manager = AccountManager.get(QuatschaApp.getAppContext());
			Account[] accounts = manager.getAccountsByType("com.google");
			if (accounts.length > 0) {
				String address[] = new String[accounts.length];
				for (int j = 0; j < accounts.length; j++) {
					address[j] = accounts[j].name;
				}
				// Sorting makes the hash independent of the order the account manager returns, so
				// {b, a} and {a, b} give the same digest.
				java.util.Arrays.sort(address); // hash should be independent of order

				if (address.length > 0) {
					MessageDigest md = java.security.MessageDigest.getInstance("MD5");
					md.update("hdfdfuirguih".getBytes());
					for (int i = 0; i < address.length; i++) {
						AppLog.info("address: #" + i);
						Log.i("address", "address: #" + i);
						md.update("wasfdihsdfa".getBytes());
						md.update(address[i].getBytes());
						md.update("2316546".getBytes());
					}
					md.update("sjdkhfsdkhf".getBytes());
					accountsHash = md.digest();
				}
			}
		} catch (Exception e) {
			// ignored
		}

		if (accountsHash == null) {
			accountsHash = new byte[0];
		}
	}

	/**
	 * Chooses the app language: a stored "pref_language", else the configured default (saved on
	 * first use), else the system language. A stored or default language is pushed into
	 * Locale.setDefault and into the app's resource configuration.
	 */
	public static void applyLocale() {

		// Captured before Locale.setDefault below, so country still reflects the system setting.
		// The language-only Locale built below carries no country.
		Locale systemLocale = Locale.getDefault();

		String pref_language = getPreferences().getString("pref_language", null);

		if (pref_language == null && defaultLanguage != null && defaultLanguage.length() > 0) {
			pref_language = defaultLanguage;
			saveString("pref_language", pref_language);
		}

		if (pref_language != null && pref_language.length() > 0) {

			setLanguage(pref_language);

			Locale languageLocale = new Locale(pref_language);
			Locale.setDefault(languageLocale);
			Configuration appConfig = QuatschaApp.getAppContext().getResources().getConfiguration();
			// Resources are updated only when the locale actually differs, which avoids an
			// updateConfiguration call on every launch.
			if (!appConfig.locale.equals(languageLocale)) {
				appConfig.locale = languageLocale;
				QuatschaApp.getAppContext().getResources().updateConfiguration(appConfig, null);
			}
		} else {
			setLanguage(systemLocale.getLanguage());
		}

		country = systemLocale.getCountry();
	}

	/**
	 * Like the other save helpers, writes asynchronously with apply(), so the value is visible to
	 * readers at once but may not yet be on disk.
	 */
	public static void saveString(String key, String value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(key, value);
		editor.apply();
	}


	public static void saveLong(String key, long value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putLong(key, value);
		editor.apply();
	}

	public static void saveInt(String key, int value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public static void removePreference(String key) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.remove(key);
		editor.apply();
	}

	public static void saveBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
	}

	/**
	 * Returns the stored installation ID, or creates and stores one. A new ID is 16 bytes from a
	 * SecureRandom seeded with the device hash, the current time and a random UUID, rendered as 32
	 * uppercase hex characters. After logout() clears the key, the next call creates a new ID.
	 */
	public static String getInstallationId() {

		String installationId = getPreferences().getString("Installation_Id", null);
		if (installationId == null || installationId.length() == 0) {

			// toHex needs deviceIdHash to be non-null, which initialize() ensures.
			String seedStr = toHex(AppConfig.deviceIdHash) + System.currentTimeMillis() + UUID.randomUUID().toString();
			SecureRandom random = new SecureRandom(seedStr.getBytes());

			byte seed[] = new byte[16];
			random.nextBytes(seed);

			installationId = toHex(seed);
			saveString("Installation_Id", installationId);
		}
		return installationId;
	}

	/**
	 * Clears the local store and the user list cache, drops the installation ID and the "ir" flag,
	 * and resets the session's init-sent state, so the next session starts as a new installation.
	 */
	public static void logout() {

		QuatschaApp.getLocalStore().clear();
		UserListCache.getInstance().reset();

		SharedPreferences.Editor editor = getPreferences().edit();
		// Putting null for a key removes it, so getInstallationId() will generate a fresh value.
		editor.putString("Installation_Id", null);
		editor.putBoolean("ir", false);
		editor.apply();

		SessionManager.getInstance().setInitSent(false);
	}


	/**
	 * Stores the message ID under "lome" and tells the backup manager that data changed, so a
	 * backup pass can pick up the new value.
	 */
	public static void notifyBackupChanged(int last_message_id, Context context) {
		saveInt("lome", last_message_id);
		BackupManager backupManager = new BackupManager(context);
		backupManager.dataChanged();

		AppLog.info("ChatBackupAgent save " + last_message_id);
	}

	public static boolean isIrSet() {
		return getPreferences().getBoolean("ir", false);
	}

	public static void markIrSet() {
		AppConfig.saveBoolean("ir", true);
	}

	public static boolean shouldShowMenu() {
		return getPreferences().getBoolean("quatschapref_showmenu", true);
	}

	public static void setShowMenu(boolean show) {
		saveBoolean("quatschapref_showmenu", show);
	}

	/**
	 * Turns each byte into two uppercase hex digits after mapping it to 0–255. For example, -1
	 * becomes 255, which gives 15 and 15 and so "FF", while 10 becomes "0A".
	 */
	public static String toHex(byte[] buf) {
		char[] dispHex = new char[buf.length * 2];
		for (int i = 0; i < buf.length; i++) {
			int b = buf[i];
			if (b < 0) {
				b += 256;
			}
			dispHex[2 * i] = hexDigitChar(b / 16);
			dispHex[(2 * i) + 1] = hexDigitChar(b % 16);
		}
		return new String(dispHex);
	}

	/**
	 * Reads pairs of hex digits into bytes; "0A" gives 0*16 + 10 = 10 and "FF" gives (byte) 255 =
	 * -1. An odd length makes charAt(i + 1) throw on the last pair, and a non-hex character makes
	 * hexValue throw.
	 */
	public static byte[] fromHex(String str) {
		byte buf[] = new byte[str.length() / 2];
		for (int i = 0; i < str.length(); i += 2) {
			buf[i / 2] = (byte) ((hexValue(str.charAt(i)) << 4) + hexValue(str.charAt(i + 1)));
		}
		return buf;
	}

	/**
	 * Maps 0–15 to the ASCII codes of '0'–'9' and 'A'–'F'. Any other input prints a stack trace
	 * and returns a space.
	 */
	private static char hexDigitChar(int h) {
		if (h == 0) {
			return 48;
		}
		if (h == 1) {
			return 49;
		}
		if (h == 2) {
			return 50;
		}
		if (h == 3) {
			return 51;
		}
		if (h == 4) {
			return 52;
		}
		if (h == 5) {
			return 53;
		}
		if (h == 6) {
			return 54;
		}
		if (h == 7) {
			return 55;
		}
		if (h == 8) {
			return 56;
		}
		if (h == 9) {
			return 57;
		}
		if (h == 10) {
			return 65;
		}
		if (h == 11) {
			return 66;
		}
		if (h == 12) {
			return 67;
		}
		if (h == 13) {
			return 68;
		}
		if (h == 14) {
			return 69;
		}
		if (h == 15) {
			return 70;
		}
		Thread.dumpStack();
		return ' ';
	}

	/**
	 * Character.digit accepts both cases and returns -1 for non-hex characters. That case is
	 * thrown as a checked Exception through sneakyThrow, so callers need no throws clause.
	 */
	private static int hexValue(char c) {
		try {
			int i = Character.digit(c, 16);
			if (i < 0 || i > 16) {
				Exception ex = new Exception(c + " is not a hex digit between 0 and F");
				ex.fillInStackTrace();
				throw ex;
			}
			return i;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public static String getLanguage() {
		return language;
	}

	public static void setLanguage(String language) {
		AppConfig.language = language;
	}

	/**
	 * True when the configured list text contains the current SIM operator code as a substring. If
	 * the resource is missing, the empty string matches only an empty operator code, and
	 * initialize() replaces empty codes with a fallback.
	 */
	public static boolean isMsisdnNetwork() {

		String msisdnNetworks = "";
		try {
			msisdnNetworks = QuatschaApp.getAppContext().getResources().getString(R.string.configuration_msisdnNetworks);
		} catch (Exception e) {
			AppLog.error("", e);
		}
		return msisdnNetworks.contains(simOperator);
	}

	public static void setPermissionState(int permission, int state) {
		permissionStates.put(permission, state);
	}

	/**
	 * Permissions never set are reported as 1, so isPermissionAllowed() is true for them by
	 * default.
	 */
	public static int getPermissionState(int permission) {
		int state = permissionStates.get(permission, -1);

		if (state == -1) {
			state = 1;
		}

		return state;
	}

	public static boolean isPermissionAllowed(int permission) {
		return getPermissionState(permission) == 1;
	}

	public static boolean isPermissionDenied(int permission) {
		return getPermissionState(permission) == 2;
	}

	/**
	 * Resets the field first, so the result reflects only the current checks.
	 */
	public static void updateSecurityFlags() {
		AppConfig.securityFlags = 0;
		AppConfig.securityFlags |= hasSuBinary() ? 4 : 0;
		AppConfig.securityFlags |= hasSuInPath() ? 8 : 0;
	}

	/**
	 * True as soon as any listed path exists; errors while checking count as not found.
	 */
	private static boolean hasSuBinary() {

		try {
			String[] places = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
				"/system/bin/failsafe/su", "/data/local/su"};
			for (String where : places) {
				if (new File(where).exists()) {
					return true;
				}
			}
		} catch (Exception e) {
			// ignore
		}
		return false;
	}

	/**
	 * True when "which su" prints at least one line. Failure to start the process, for example
	 * when the which binary is missing, counts as false.
	 */
	private static boolean hasSuInPath() {

		java.lang.Process process = null;
		try {
			process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			if (in.readLine() != null) {
				return true;
			}

		} catch (Throwable t) {
			// ignore
		} finally {
			// Ends the child process whether or not output was read.
			if (process != null) {
				process.destroy();
			}
		}

		return false;
	}

	/**
	 * Splits a version name into its first two numeric parts. For example, "2.18.3" gives 2 and
	 * 18, "5" gives 5 and 0, and null gives 0 and 0. A parse failure is logged and leaves whatever
	 * parts were already set.
	 */
	private static void parseVersion(String vString) {
		if (vString == null) {
			versionMajor = 0;
			versionMinor = 0;
		} else {
			try {
				int r = vString.indexOf(".");
				if (r == -1) {
					versionMajor = Integer.parseInt(vString);
					versionMinor = 0;
				} else {
					versionMajor = Integer.parseInt(vString.substring(0, r));
					int q = r + 1;
					// Searching again from just after the first dot drops any third component,
					// such as a patch number.
					r = vString.indexOf(".", q);
					if (r != -1) {
						versionMinor = Integer.parseInt(vString.substring(q, r));
					} else {
						versionMinor = Integer.parseInt(vString.substring(q, vString.length()));
					}
				}
			} catch (Exception e) {
				AppLog.error("createMAJMIN " + e.toString(), e);
			}
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked because of type erasure, so any Throwable passes through
		// unchanged. The RuntimeException return type lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}

}
