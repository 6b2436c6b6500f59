/*
 * Builds and shows the app's modal dialogs from code. Two moderation popups collect a duration and
 * a reason and pass them to ServerHelper. A report dialog is configured by an OptionsBuilder, a
 * block dialog is shown as a fragment, and an info dialog can open a pre-filled support mail.
 * Every method is static and keeps no state between calls; each builds its views, wires the
 * buttons and shows the dialog in one pass. Server replies reach the caller through the
 * ResponseListener it passes in, except for reports, whose replies become notifications here.
 */
package at.meldalin.quatscha.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.dialogs.BlockUserDialog;
import at.meldalin.quatscha.dialogs.ReportDialog;
import at.meldalin.quatscha.entities.ServerUser;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.views.InAppNotificationView;

import java.util.ArrayList;

public class DialogUtils {
	
	/**
	 * Shows a dialog asking for a duration and a reason for the quiet command on target; nothing
	 * is sent until OK is pressed, and Cancel only closes the dialog.
	 */
	public static void showQuietPopup(final String target, Context context, final ResponseListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.cmd_quiet_popup_title));
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// One layout params object is shared by all child views, giving each full width and 8dp
		// side margins.
		LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		margins.setMargins(UIUtils.dpToPx(8), 0, UIUtils.dpToPx(8), 0);
		TextView targetLabel = new TextView(context);
		targetLabel.setText(String.format( context.getString(
				R.string.cmd_quiet_popup_text), target));
		linearLayout.addView(targetLabel, margins );
		final EditText minEdit = new EditText(context);
		// Digits only, at most 10 of them; the field may still be left empty.
		minEdit.setFilters( new InputFilter[] {  new InputFilter.LengthFilter(10) } );
		minEdit.setInputType( InputType.TYPE_CLASS_NUMBER);
		// Default duration offered to the user.
		minEdit.setText("5");
		linearLayout.addView(minEdit, margins);
		TextView reasonLabel = new TextView(context);
		reasonLabel.setText(R.string.cmd_quiet_popup_reason);
		linearLayout.addView( reasonLabel, margins );
		final EditText reasonEdit = new EditText(context);
		reasonEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		reasonEdit.setHint(R.string.report_reason);
		reasonEdit.setFilters( new InputFilter[] {  new InputFilter.LengthFilter(200) } );
		linearLayout.addView(reasonEdit, margins);

		builder.setView(linearLayout);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Duration and reason travel as one string joined by a space, e.g. "5" and "spam"
				// become "5 spam".
				String message = minEdit.getText().toString() + " " + reasonEdit.getText().toString();
				ServerHelper.sendQuietCommand(target, message, listener, 0);
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) { }});

		builder.show();
	}

	/**
	 * Same layout as the quiet popup, but the duration and reason go to the server as separate
	 * arguments instead of one joined string.
	 */
	public static void showGagPopup(final String target, final Context context, final ResponseListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.cmd_gag);
		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		margins.setMargins(UIUtils.dpToPx(8), 0, UIUtils.dpToPx(8), 0);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		TextView targetLabel = new TextView(context);
		targetLabel.setText(String.format( context.getString(
				R.string.cmd_gag_detail), target));
		linearLayout.addView(targetLabel, margins);
		final EditText minEdit = new EditText(context);
		minEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		minEdit.setFilters( new InputFilter[] {  new InputFilter.LengthFilter(10) } );
		// Default of 2 here, unlike the quiet popup's 5.
		minEdit.setText("2");
		linearLayout.addView(minEdit, margins);
		TextView reasonLabel = new TextView(context);
		reasonLabel.setText(R.string.cmd_quiet_popup_reason);
		linearLayout.addView(reasonLabel, margins);
		final EditText reasonEdit = new EditText(context);
		reasonEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		reasonEdit.setHint(R.string.report_reason);
		reasonEdit.setFilters( new InputFilter[] {  new InputFilter.LengthFilter(200) } );
		linearLayout.addView(reasonEdit, margins);

		builder.setView(linearLayout);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				ServerHelper.sendTripleCommand(target, minEdit.getText().toString(),
						reasonEdit.getText().toString(), listener, 0);
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) { }});

		builder.show();
	}

	/**
	 * Shows the report dialog titled from options.title; the server reply becomes an error message
	 * or a green in-app notification instead of being handed back to the caller.
	 */
	public static void showReportPopup(final OptionsBuilder options, Context context) {
		ContextWrapper contextWrapper = new ContextWrapper(context); 
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			contextWrapper.setTheme(android.R.style.Theme);
		else
			contextWrapper.setTheme(R.style.ThemeOverlay_AppCompat_Light);

		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				// The error text is read from the application context, so it does not depend on
				// the dialog's context still being alive.
				if (response.isError())
					UIUtils.showServerError(response, QuatschaApp.getAppContext().getString(R.string.manageimage_notify_nok));
				else
					InAppNotificationView.InAppNotifier.showGreenRes(R.string.reportuser_send);
			}
	    };
	    final ReportDialog dialog = new ReportDialog(options, context, listener, 0);
	    dialog.setTitle(options.title);
	    // show() must come before the button lookup below, since an AlertDialog creates its
	    // buttons when it is first shown.
	    dialog.show();
	
	    // disable submit button
	    Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    okButton.setEnabled(false);
	}

	/**
	 * Passes the user to BlockUserDialog through the fragment arguments bundle, which the fragment
	 * manager keeps when the fragment is recreated; User must therefore be Serializable. The tag
	 * "blockpopup" lets the fragment be found again through fm.
	 */
	public static void showBlockPopup(android.support.v4.app.FragmentManager fm, User user) {
		BlockUserDialog dialog = new BlockUserDialog();
		Bundle args = new Bundle();
		args.putSerializable("a.c.user", user);
		dialog.setArguments(args);
		dialog.show(fm, "blockpopup");
	}

	/**
	 * Shows the app info dialog with support contact, installation id, app version and, when
	 * available, display metrics and login method; its contact button opens a mail app with a
	 * support mail pre-filled with device and app details.
	 */
	public static void showImpressum(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.selectchat_impressum);
		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		margins.setMargins(UIUtils.dpToPx(16), 0, UIUtils.dpToPx(16), 0);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		TextView appInfo = new TextView(context);
		// Linkify.ALL turns the support address and any links in the text into tappable links.
		appInfo.setAutoLinkMask(Linkify.ALL);
		appInfo.setText("\n" + context.getResources().getString(R.string.app_info) + " " + AppConfig.supportMail);
		linearLayout.addView(appInfo, margins);
		TextView appId = new TextView(context);
		String info = "";
		// Display metrics are only added once AppConfig is initialized; otherwise info starts
		// empty.
		if (AppConfig.isInitialized)
			info = QuatschaApp.getAppContext().getResources().getDisplayMetrics().toString() +
				", densityDpi=" + QuatschaApp.getAppContext().getResources().getDisplayMetrics().densityDpi + "\n";
		// A stored code from 1 to 4 maps to a readable login method label; the default -1, zero or
		// any other value adds nothing.
		int lome = AppConfig.getPreferences().getInt("lome", -1);
		if (lome > 0) {
			switch (lome) {
			case 1:
				info += "LoginMethode: per Rufnummer";
				break;
			case 2:
				info += "LoginMethode: Google";
				break;
			case 3:
				info += "LoginMethode: Facebook";
				break;
			case 4:
				info += "LoginMethode: E-Mail";
				break;
			}
		}
		String appVersion = "";
		// If the package cannot be found, the version line is simply left out.
		try {
			appVersion = "\n\nAppVersion: "
					+ QuatschaApp.getAppContext().getPackageManager().getPackageInfo(QuatschaApp.getAppContext().getPackageName(), 0).versionName
					+ (AppConfig.isBeta ? " BETA " : "");
		} catch (PackageManager.NameNotFoundException e) { }
		appId.setText("\nInstallationID: " + "\n" + AppConfig.getInstallationId() + appVersion + "\n\n" + info);
		linearLayout.addView(appId, margins);

		builder.setView(linearLayout);

		// A null listener means OK just closes the dialog.
		builder.setNeutralButton(R.string.ok, null );

		builder.setNegativeButton(R.string.impressum_contact, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Template with blank lines for the user to fill in, placed at the end of the
				// body.
				String category = "\n" + context.getString(R.string.impressum_question) + " \n\n\n\n\n" + 
						context.getString(R.string.impressum_additionalinfo) + " \n\n\n";
				String network = "Network: " + AppConfig.simOperator;
				try {
					// Appends the last server id from the session preferences, e.g. "Network:
					// <operator> - 3"; the default -1 means none is stored, and any failure
					// reading the preferences leaves the plain operator line.
					SharedPreferences sharedPreferences = QuatschaApp.getAppContext().getSharedPreferences("Quatscha_Session_Prefs", Context.MODE_PRIVATE);
					int lastSessionId = sharedPreferences.getInt("Session_LastServer", -1);
					if (lastSessionId != -1)
						network += " - " + lastSessionId;
				} catch (Exception e) { }
				network += "\n\n";
				String accounts = "";
				try {
					accounts = AppConfig.toHex(AppConfig.deviceIdHash);
				} catch (Exception e) { }
				String deviceId = "";
				try {
					deviceId = AppConfig.toHex(AppConfig.accountsHash);
				} catch (Exception e) { }
				// Uses the customer number of the first stored server user that has one above
				// zero, or 0 if none does.
				int customerId = 0;
				ArrayList<ServerUser> users = QuatschaApp.getLocalStore().getServerUsers(0);
				if (users != null && users.size() > 0) {
					for (ServerUser user : users)
						if (user.customer > 0) {
							customerId = user.customer;
							break;
						}
				}
				String installation = "InstallationID: " + AppConfig.getInstallationId() + " - " + accounts + " - " + deviceId +
						" - " + customerId + " - " + AppConfig.securityFlags + "\n\n";
				String userAgent = "User Agent: " + AppConfig.systemInfo + "\n\n";
				String app = "App: " + AppConfig.appName + " " + AppConfig.versionMajor + "." + AppConfig.versionMinor + " - " +
						AppConfig.versionCode + (AppConfig.isBeta ? " BETA " : "") + "\n\n";
				String date = "Current Date: " + DateFormat.format("yyyy-MM-dd hh:mm a", System.currentTimeMillis()) + "\n\n";
				Intent send = new Intent(Intent.ACTION_SENDTO);
				String uriText = "mailto:" + AppConfig.supportMail;
				String subject = "Android Chat App";
				// Body order: installation, network, user agent, app, date, then the question
				// template.
				String body = installation + network + userAgent + app + date + category;
				// Uri.encode escapes spaces, line breaks and reserved characters so subject and
				// body survive as mailto query parameters.
				uriText += "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body);
				send.setData(Uri.parse(uriText));
				try {
					// Without a mail app the click ends here, so the contact event is only tracked
					// when an activity was started.
					context.startActivity( send);
				} catch (ActivityNotFoundException e) {
					return;
				}
				QuatschaApp.trackEvent("impressum", "contact", "", 0L);
			}
		});

		builder.show();
		// Tracked once per display, right after the dialog is shown.
		QuatschaApp.trackEvent("impressum", "impressum", "", 0L);
	}

}
