/*
 * Drives the welcome screen and the login steps that lead into the chat home. The screen shows one
 * of four panels: not-registered, signed-in, a chat-server list or a nickname list.
 * refreshServerList picks the panel from AppConfig.isIrSet(), the locally stored server users and
 * the fragment arguments, and it runs again on resume, after logout, on back presses and after
 * login replies. Network work follows one pattern. A method stores a code in pendingRequest,
 * connectToServer shows a progress dialog with a 20 second timeout, and sendPendingRequest sends
 * the matching request, either at once or from onConnectionChanged. Replies arrive through
 * onResponse or AuthListener and go on to onAuthResult or handleUsers.
 */
package at.meldalin.quatscha.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UserListCache;
import at.meldalin.quatscha.dialogs.OkDialogFragment;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.quatscha.entities.Server;
import at.meldalin.quatscha.entities.ServerUser;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserAuthentification;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.DeviceInfoRequest;
import at.meldalin.quatscha.requests.InitRequest;
import at.meldalin.quatscha.requests.LoginRequest2;
import at.meldalin.quatscha.util.DialogUtils;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.ChatServerView;
import at.meldalin.quatscha.views.ChooseNicknameView;
import at.meldalin.quatscha.views.InAppNotificationView;

import java.util.ArrayList;

/**
 * The first panel shown goes through runWithBackgroundTransition, which clears firstStart. Every
 * later panel switch uses the direct, undelayed path.
 */
public class WelcomeFragment extends BaseFragment {
	private View					rootView;
	private ProgressDialog			progressDialog;
	private Drawable				backgroundDrawable;
	private ImageView				backgroundView;
	private Server					selectedServer;
	/**
	 * Read by checkFirstStart, startSignedInTransition and showChatList to choose the delayed
	 * background transition. runWithBackgroundTransition sets it to false, so the transition runs
	 * once per fragment instance.
	 */
	private boolean					firstStart			= true;
	/**
	 * Code of the request to send once connected; 0 means nothing is pending. sendPendingRequest,
	 * connectTimeout and onAuthResult reset it to 0.
	 */
	private int						pendingRequest;
	/**
	 * Nickname picked on the signed-in or nickname panel. handleUsers looks for it when the server
	 * returns several users.
	 */
	private String					selectedNick;
	/**
	 * Set from the deep-link argument "RID" with a default of -1. handleUsers compares it with
	 * user ids only when it is above 0.
	 */
	private int						roomId;
	/**
	 * Arguments as last read by refreshServerList. showSignedInUi may remove "S" from them, and
	 * handleUsers passes them on to startHome.
	 */
	private Bundle					args;
	/**
	 * Set once the server-user request has been sent. If refreshServerList still finds no users on
	 * a later pass, it logs out instead of asking again.
	 */
	private boolean					userListRequested;
	private View					signInButton;
	/**
	 * True while the nickname panel is visible; handleKey uses it to close that panel first.
	 */
	private boolean					nickListShown;
	/**
	 * Set after a non-hidden server row is chosen in populateChatList, so a back press clears the
	 * selection before leaving.
	 */
	private boolean					serverSelected;
	/**
	 * Set by result code 1235 from the credentials activity. onAuthResult consumes it to open the
	 * sign-in form.
	 */
	private boolean					signInRequested;
	private boolean					newUserRequested;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the session's init flag each time the fragment is created, so an init request can
		// be sent again for this screen.
		SessionManager.getInstance().setInitSent(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
		ImageView about = (ImageView) rootView.findViewById(R.id.welcome_about);
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogUtils.showImpressum(getActivity());
			}
		});
		// If the boolean resource cannot be read, the exception is swallowed and the default about
		// icon stays.
		boolean showWhiteIcon = false;
		try {
			showWhiteIcon = QuatschaApp.getAppContext().getResources().getBoolean(R.bool.configuration_showWhiteAboutIcon);
		} catch (Exception ex) {
		}
		if (showWhiteIcon) {
			about.setImageResource(R.drawable.action_about_white);
		}
		ImageView titleImage = (ImageView) rootView.findViewById(R.id.welcome_titleimage);
		// Shows the app's own icon at first. showNotRegistered and showSignedInUi later replace it
		// with the server image.
		try {
			titleImage.setImageDrawable(getActivity().getApplicationContext().getPackageManager()
				.getApplicationIcon(QuatschaApp.getAppContext().getPackageName()));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		backgroundView = (ImageView) rootView.findViewById(R.id.welcome_background);

		// Only shows an error; the rest of setup still runs while offline.
		if (!QuatschaApp.getNetworkManager().isNetworkAvailable(false)) {
			InAppNotificationView.InAppNotifier.showError(R.string.welcome_noconnection);

		}
		// tryAutoLogin sends nothing unless AppConfig.isMsisdnNetwork() is true, so this may only
		// record the event.
		if (!AppConfig.isIrSet()) {
			QuatschaApp.trackEvent("newuser", "notregistered", "", 0);
			tryAutoLogin();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-routing on every resume means a return from CredentialsNDActivity, or from the
		// background, shows the panel that matches the current login state.
		refreshServerList();
	}

	/**
	 * Posted by showProgress to fire after 20000 ms. It acts only while progressDialog is still
	 * set, because onResponse, onConnectFailed and AuthListener set it to null after dismissing.
	 */
	private Runnable connectTimeout = new Runnable() {
		@Override
		public void run() {
			if (progressDialog != null) {
				// pendingRequest still holds 15133 only if the status request was never sent,
				// since sendPendingRequest sets it to 0. In that case a warning is shown in
				// addition to the error from onConnectFailed.
				if (pendingRequest == 15133) {
					InAppNotificationView.InAppNotifier.showWarning(R.string.selectchat_conn_err);
				}
				pendingRequest = 0;
				onConnectFailed();
			}
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Cancels the timeout while the fragment is stopped, so it cannot fire against a
			// hidden screen.
			handler.removeCallbacks(connectTimeout);
		} catch (Exception ex) {
		}
		// The field stays set, so a later showProgress can post the timeout again.
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the drawable references held by this fragment and its background view.
		backgroundDrawable = null;
		backgroundView.setImageDrawable(null);
		backgroundView = null;
	}

	/**
	 * 23434 is the request code of every CredentialsNDActivity start in this fragment. RESULT_OK
	 * finishes the host activity. Result codes 1234 and 1235 set a flag and retry auto-login, and
	 * onAuthResult reads that flag. Any other code is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.info("result " + requestCode + " " + resultCode);
		switch (requestCode) {
		case 23434:
			switch (resultCode) {
			case Activity.RESULT_OK:
				getActivity().finish();
				return;
			// Example: result 1234 sets newUserRequested. When the status reply comes back as a
			// confirmable identified user, onAuthResult shows the new-user info and clears the
			// flag.
			case 1234:
				newUserRequested = true;
				tryAutoLogin();
				return;

			case 1235:
				signInRequested = true;
				tryAutoLogin();
				return;
			}
		}
	}

	/**
	 * Back presses unwind in order: first the nickname panel, then the selected server, and only
	 * then the base class handles them. Example: with the nickname list open, the first back hides
	 * it and re-routes, and a second back clears serverSelected.
	 */
	@Override
	public boolean handleKey(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (nickListShown) {
				nickListShown = false;
				rootView.findViewById(R.id.welcome_nicklist_container).setVisibility(View.GONE);
				refreshServerList();
				return handled;
			}
			// Clearing selectedServer lets refreshServerList load the full server list again
			// instead of reusing the chosen server.
			if (serverSelected) {
				selectedServer = null;
				serverSelected = false;
				refreshServerList();
				return handled;
			}
			if (!AppConfig.isIrSet()) {
				QuatschaApp.trackEvent("newuser", "back", "", 0);
			}
		} else {
			if (keyCode == KeyEvent.KEYCODE_HOME && !AppConfig.isIrSet()) {
				QuatschaApp.trackEvent("newuser", "home", "", 0);
			}
		}
		handled = super.handleKey(keyCode, event);
		return handled;
	}

	/**
	 * Reacts only when online and the session already has a server. A logged-in state shows the
	 * update dialog; otherwise the stored pending request is sent.
	 */
	@Override
	public void onConnectionChanged(boolean isOnline) {
		AppLog.info("onlinestatuschanged " + isOnline + " " + SessionManager.getInstance().getServer());
		if (isOnline && SessionManager.getInstance().getServer() != null) {
			if (AppConfig.isLoggedIn) {
				showUpdateDialog();
			} else {
				sendPendingRequest();
			}
		}
	}

	/**
	 * Every response cancels the connect timeout and dismisses the progress dialog before anything
	 * else.
	 */
	@Override
	public void onResponse(ResponseEvent event) {
		super.onResponse(event);
		try {
			UserListCache.getInstance().getLocations();
		} catch (Exception ex) {
		}
		// This runs whatever the request type or result, so one reply ends the wait for any
		// pending request.
		handler.removeCallbacks(connectTimeout);
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ex) {
		}
		// Codes 150 and 151 ask for a missing permission through a dialog and stop there; the
		// matching request is not retried here. 140 opens a profile and stops. 139 logs out and
		// then falls through to the generic error message.
		if (event.isError()) {
			if (event.getResponseCode() == 150 && ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(),
				Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				new OkDialogFragment.OkDialogBuilder().setTitleRes(R.string.auth_allowtitle)
					.setMessageRes(R.string.auth_allowdeviceid).setListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE }, 0);
						}
					}).show(getFragmentManager(), "allowdevice");
				return;
			} else if (event.getResponseCode() == 151 && ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(),
				Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				new OkDialogFragment.OkDialogBuilder().setTitleRes(R.string.auth_allowtitle)
					.setMessageRes(R.string.auth_allowaccountid).setListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							requestPermissions(new String[] { Manifest.permission.GET_ACCOUNTS }, 0);
						}
					}).show(getFragmentManager(), "allowaccount");
				return;
			} else if (event.getResponseCode() == 140) {
				// The profile id comes from the event tag, parsed as an int.
				UIUtils.openProfile(getActivity(), Integer.parseInt(event.getTag()));
				return;
			} else if (event.getResponseCode() == 139) {
				logout();
			}

			// After the error is shown, execution goes on to the request-type dispatch below, so
			// handleUsers can receive the data of a failed init.
			UIUtils.showServerError(event, new String[0]);

		}
		// A device-info reply is acted on only with response code 100. Other codes, after any
		// error handling above, are dropped.
		if (event.getRequest() instanceof DeviceInfoRequest) {
			if (event.getResponseCode() == 100) {
				onAuthResult((UserAuthentification) event.getData());
			}
		} else if (event.getRequest() instanceof InitRequest) {
			AppLog.info("AUTHINITRESPONSE");
			// handleUsers returns without action when the data is null.
			handleUsers((UserAuthentification) event.getData());
		} else if (event.getRequest() instanceof LoginRequest2) {
			refreshServerList();
		}
	}

	/**
	 * Central router for the welcome screen. It may send a request instead of showing a panel, and
	 * it is re-entered from logout, back presses and login replies.
	 */
	private void refreshServerList() {
		// Registered but with no users stored under application id 0. The first pass requests the
		// server users and returns. A pass after that request has been sent logs out and continues
		// as unregistered.
		if (AppConfig.isIrSet() && QuatschaApp.getLocalStore().getServerUsers(0).size() == 0) {
			if (!userListRequested) {
				pendingRequest = 15188;
				connectToServer();
				return;
			} else {
				AppConfig.logout();
			}

		}

		ArrayList<Server> serverList = null;
		if (selectedServer == null) {
			try {
				// A failed load gives an empty list. That list then counts as not filled, and the
				// unregistered or signed-in path below takes over.
				serverList = ServerHelper.loadServers("", R.xml.chats_nd, true);
			} catch (Exception ex) {
				ex.printStackTrace();
				serverList = new ArrayList<>(0);
			}
			// When registered, servers without local users are dropped unless they are full.
			// Example: three servers, one with users and one full, leave a list of two.
			if (AppConfig.isIrSet()) {
				ArrayList<Server> toRemove = new ArrayList<>();
				for (Server item : serverList) {
					if (QuatschaApp.getLocalStore().getServerUsers(item.getApplicationId()).size() == 0 && !item.full) {
						toRemove.add(item);
					}
				}
				for (Server item : toRemove) {
					serverList.remove(item);
				}
			}

			// Deep-link arguments are read only for registered users. "S" selects a server and
			// "a.c.eiu" forces a group login; either one returns early.
			args = getArguments();
			if (args != null && AppConfig.isIrSet()) {
				if (args.containsKey("S")) {
					int serverId = args.getInt("S");
					for (Server item : serverList) {
						// Only a server that is neither online nor secure can be chosen by id. The
						// first such match is used, with its room id taken from "RID".
						if (!item.online && !item.secure && item.getServerId() == serverId) {
							selectedServer = item;
							roomId = args.getInt("RID", -1);
							pendingRequest = 15138;
							connectToServer();
							startSignedInTransition();
							return;
						}
					}
					// When "S" matches no server, the error is shown and routing carries on with
					// the normal list.
					InAppNotificationView.InAppNotifier.showError(R.string.selectchat_chatnotinstalled);
				}
				// This path uses no selected server, so connectToServer falls back to
				// AppConfig.defaultServer if it is not connected.
				if (args.containsKey("a.c.eiu")) {
					pendingRequest = 15138;
					connectToServer();
					startSignedInTransition();
					return;
				}

			}

			// A single remaining server is chosen automatically. Setting the list to null sends
			// control to the signed-in or not-registered branch instead of the list.
			if (serverList != null && serverList.size() == 1) {
				selectedServer = serverList.get(0);
				serverList = null;
			}
		}
		// Example: registered, with no servers left after filtering and none selected,
		// startSignedInTransition runs. showSignedInUi then logs out, because the default server
		// has no users.
		if (serverList != null && serverList.size() > 0) {
			AppLog.info("serverlist is filled");
			showChatList(serverList);
		} else {
			AppLog.info("serverlist is not filled");
			if (AppConfig.isIrSet()) {
				startSignedInTransition();
			} else {
				checkFirstStart();
			}
		}
	}

	/**
	 * The first call fades the background before the not-registered panel appears. Later calls
	 * show the panel at once.
	 */
	private void checkFirstStart() {
		if (firstStart) {
			AppLog.info("FIRSTSTART");
			runWithBackgroundTransition(new Runnable() {
				@Override
				public void run() {
					try {
						// msisdnKnown may be set by onAuthResult while the delayed action is
						// pending. In that case the action leaves the panel that onAuthResult's
						// refresh already showed.
						if (msisdnKnown) {
							AppLog.info("MSISDN is already known, dont update the ui again");
						} else {
							showNotRegistered();
						}
					} catch (Exception ex) {
						AppLog.error("", ex);
					}
				}
			});
		} else {
			AppLog.info("NOT FIRSTSTART");
			showNotRegistered();
		}
	}

	/**
	 * When no server is selected, the title comes from AppConfig.defaultServer. The click
	 * listeners are bound on each call, replacing any earlier ones.
	 */
	private void showNotRegistered() {
		rootView.findViewById(R.id.welcome_notregistered_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.welcome_registered_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.welcome_chatlist_container).setVisibility(View.GONE);

		rootView.findViewById(R.id.welcome_titlecontainer).setVisibility(View.VISIBLE);
		((ImageView) rootView.findViewById(R.id.welcome_titleimage))
			.setImageResource(selectedServer != null ? selectedServer.getImageRes() : AppConfig.defaultServer.getImageRes());
		TextView title = ((TextView) rootView.findViewById(R.id.welcome_title));
		title.setVisibility(View.VISIBLE);
		title.setText(selectedServer != null ? selectedServer.getDisplayName() : AppConfig.defaultServer.getDisplayName());
		rootView.findViewById(R.id.welcome_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// showEroticFlagIfNeeded returns true after showing its own dialog, and then the
				// credentials form is not opened.
				if (!showEroticFlagIfNeeded()) {
					Intent intent = new Intent(getActivity(), CredentialsNDActivity.class);
					intent.putExtra("a.c.server", selectedServer);
					// Credential type 2 is used for register here, 4 for sign-in below, 3 for the
					// confirmed sign-in in onAuthResult, and 1 for the registration-data form.
					intent.putExtra("a.c.credtype", 2);
					startActivityForResult(intent, 23434);
					QuatschaApp.trackEvent("newuser", "clickregister", "", 0);
				}
			}
		});

		// Stored in a field so onAuthResult can later show or hide this button.
		signInButton = rootView.findViewById(R.id.welcome_signin);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!showEroticFlagIfNeeded()) {
					Intent intent = new Intent(getActivity(), CredentialsNDActivity.class);
					intent.putExtra("a.c.server", selectedServer);
					intent.putExtra("a.c.credtype", 4);
					startActivityForResult(intent, 23434);
					QuatschaApp.trackEvent("newuser", "clicksignin", "", 0);
				}
			}
		});
	}

	/**
	 * Same first-start gating as checkFirstStart, leading to the signed-in panel.
	 */
	private void startSignedInTransition() {
		if (firstStart) {
			runWithBackgroundTransition(new Runnable() {
				@Override
				public void run() {
					try {
						if (msisdnKnown) {
							AppLog.info("MSISDN is already known, dont update the ui again");
						} else {
							showSignedInUi();
						}
					} catch (Exception ex) {
						AppLog.error("", ex);
					}
				}
			});
		} else {
			showSignedInUi();
		}
	}

	/**
	 * Users are looked up under the selected server's application id, or under the default
	 * server's id when none is selected.
	 */
	private void showSignedInUi() {
		rootView.findViewById(R.id.welcome_notregistered_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.welcome_registered_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.welcome_titlecontainer).setVisibility(View.VISIBLE);
		((ImageView) rootView.findViewById(R.id.welcome_titleimage))
			.setImageResource(selectedServer != null ? selectedServer.getImageRes() : AppConfig.defaultServer.getImageRes());
		TextView title = ((TextView) rootView.findViewById(R.id.welcome_title));
		title.setVisibility(View.VISIBLE);
		title.setText(selectedServer != null ? selectedServer.getDisplayName() : AppConfig.defaultServer.getDisplayName());

		final ArrayList<ServerUser> localUsers =
			QuatschaApp.getLocalStore().getServerUsers(selectedServer != null ? selectedServer.getApplicationId() : AppConfig.defaultServer
				.getApplicationId());
		// Without a selected server, an empty user list means the stored login is unusable, so it
		// is logged out. With a selected server, the deep-link id is removed from args so the
		// next refresh stops routing back to it.
		if (localUsers.size() == 0) {
			if (selectedServer == null) {
				logout();
				return;
			}
			if (args != null) {
				args.remove("S");
			}
		}
		TextView signedInAs = ((TextView) rootView.findViewById(R.id.welcome_signedin));
		// The first stored user's nickname is the one shown and used by the next button.
		final String nickName = localUsers.size() > 0 ? localUsers.get(0).getNickname() : null;
		if (nickName != null) {
			signedInAs.setText(getString(R.string.welcome_signedin, nickName));
		} else {
			signedInAs.setText("");
		}

		// With no nickname, the button opens the registration form with phoneType 15140. With one,
		// it stores the nickname and sends the group login, and handleUsers then matches that
		// nickname.
		rootView.findViewById(R.id.welcome_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (nickName == null) {
					RegistrationData data = new RegistrationData();
					data.phoneType = 15140;
					Intent intent = new Intent(getActivity(), CredentialsNDActivity.class);
					intent.putExtra("a.c.server", selectedServer);
					intent.putExtra("a.c.credtype", 1);
					intent.putExtra("a.c.regdata", data);
					startActivityForResult(intent, 23434);
				} else {
					selectedNick = nickName;
					pendingRequest = 15138;
					connectToServer();
				}
			}
		});

		rootView.findViewById(R.id.welcome_notme).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				QuatschaApp.trackEvent("welcome", "notme", "", 0);
				logout();
			}
		});
		// The choose-nickname control stays only when there are at least two users to pick from.
		final View nicknameView = rootView.findViewById(R.id.welcome_choosenick);
		if (localUsers.size() > 1) {
			nicknameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showNickList(localUsers);
				}
			});

		} else {
			nicknameView.setVisibility(View.GONE);
		}
	}

	/**
	 * Later calls cross-fade from the current background to the blurred one before building the
	 * list.
	 */
	private void showChatList(final ArrayList<Server> serverList) {
		if (firstStart) {
			runWithBackgroundTransition(new Runnable() {
				@Override
				public void run() {
					try {
						if (msisdnKnown) {
							AppLog.info("MSISDN is already known, dont update the ui again");
						} else {
							populateChatList(serverList);
						}
					} catch (Exception ex) {
						AppLog.error("", ex);
					}
				}
			});
		} else {
			// With no earlier background, the blurred drawable is set directly, without a
			// transition.
			if (backgroundDrawable == null) {
				backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.welcome_app_blur);
				backgroundView.setImageDrawable(backgroundDrawable);
			} else {
				// The old background is layer 0 and the new one layer 1. backgroundDrawable keeps
				// layer 1 so the next fade starts from what is now visible.
				Drawable[] drawables =
					new Drawable[] { backgroundDrawable, ContextCompat.getDrawable(getContext(), R.drawable.welcome_app_blur) };
				backgroundDrawable = drawables[1];
				TransitionDrawable transition = new TransitionDrawable(drawables);
				backgroundView.setImageDrawable(transition);
				transition.startTransition(500);
			}
			populateChatList(serverList);

		}
	}

	/**
	 * Sets the background for the first panel, then runs nextAction on the handler.
	 */
	private void runWithBackgroundTransition(final Runnable nextAction) {
		// Cleared first, so any panel method called from nextAction takes the direct path.
		firstStart = false;
		// Registered users get the blurred background at once, and the action is posted without
		// delay.
		if (AppConfig.isIrSet()) {
			try {
				backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.welcome_app_blur);
				backgroundView.setImageDrawable(backgroundDrawable);
			} catch (OutOfMemoryError e) {
				System.gc();
				AppLog.error("", e);
				backgroundView.setImageDrawable(null);
				backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightgrey));
			}
			handler.post(nextAction);
		} else {
			// For unregistered users the title is shown while the plain background fades to the
			// blurred one.
			rootView.findViewById(R.id.welcome_titlecontainer).setVisibility(View.VISIBLE);

			try {
				Drawable[] drawables =
					new Drawable[] { ContextCompat.getDrawable(getContext(), R.drawable.welcome_app),
						ContextCompat.getDrawable(getContext(), R.drawable.welcome_app_blur) };
				backgroundDrawable = drawables[1];
				final TransitionDrawable transition = new TransitionDrawable(drawables);
				backgroundView.setImageDrawable(transition);
				// The fade starts after 1000 ms and lasts 500 ms.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						transition.startTransition(500);
					}
				}, 1000);
			} catch (OutOfMemoryError e) {
				System.gc();
				AppLog.error("", e);
				backgroundView.setImageDrawable(null);
				backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightgrey));
			}
			// The 1500 ms delay equals the 1000 ms wait plus the 500 ms fade, so the panel appears
			// once the fade has ended. The delay is also applied after an out-of-memory fallback.
			handler.postDelayed(nextAction, 1500);
		}
	}

	/**
	 * Shows only the server list, hides the title and rebuilds one row per server.
	 */
	private void populateChatList(ArrayList<Server> serverList) {
		rootView.findViewById(R.id.welcome_notregistered_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.welcome_registered_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.welcome_chatlist_container).setVisibility(View.VISIBLE);

		rootView.findViewById(R.id.welcome_titlecontainer).setVisibility(View.GONE);
		final LinearLayout chatList = ((LinearLayout) rootView.findViewById(R.id.welcome_chatlist));
		// Clearing first prevents duplicate rows when the list is shown again.
		chatList.removeAllViews();

		for (final Server server : serverList) {
			ChatServerView chatServerView = new ChatServerView(getActivity());
			chatServerView.setData(server);
			chatServerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// For hidden servers, url is used as a package name to launch another app,
					// with serverId passed as a string extra "S". If that app is missing, the
					// dialog opens getAddress() as a URI. An empty url does nothing.
					if (server.hidden) {
						if (!TextUtils.isEmpty(server.url)) {
							Intent intent = getActivity().getApplicationContext()
								.getPackageManager()
								.getLaunchIntentForPackage(server.url);
							if (intent != null) {
								intent.putExtra("S", "" + server.getServerId());
								startActivity(intent);
								QuatschaApp.trackEvent("welcome", "startpromo_" + server.url, "", 0);
							} else {
								new YesNoDialogFragment.YesNoDialogBuilder()
									.setMessage("Diesen Chat findest du im Moment noch in unserer alten Sex Chat App. M\u00f6chtest du diese jetzt herunterladen?")
									.setTitle("Sex Chat Download")
									.setPositiveText("Download")
									.setNegativeText("Abbrechen")
									.setPositiveListener(new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											QuatschaApp.trackEvent("welcome", "viewpromo_" + server.url, "", 0);
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse(server.getAddress()));
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(intent);
										}
									})
									.show(getFragmentManager(), "download");
							}
						}
					} else {
						// The network state is reset before a different server is used.
						QuatschaApp.getNetworkManager().resetNetIo();
						selectedServer = server;

						try {
							if (backgroundDrawable == null) {
								// The server's level field is used as a drawable resource id for
								// the background.
								backgroundDrawable = ContextCompat.getDrawable(getContext(), selectedServer.level);
								backgroundView.setImageDrawable(backgroundDrawable);
							} else {
								Drawable[] drawables =
									new Drawable[] { backgroundDrawable, ContextCompat.getDrawable(getContext(), selectedServer.level) };
								backgroundDrawable = drawables[1];
								TransitionDrawable transition = new TransitionDrawable(drawables);
								backgroundView.setImageDrawable(transition);
								transition.startTransition(500);
							}
						} catch (OutOfMemoryError e) {
							System.gc();
							AppLog.error("", e);
							backgroundView.setImageDrawable(null);
							backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightgrey));
						}
						// Users stored for this server lead to the signed-in panel. Otherwise
						// registered users go to the registration form, and unregistered users go
						// to the not-registered panel.
						if (QuatschaApp.getLocalStore().getServerUsers(selectedServer.getApplicationId()).size() > 0) {
							chatList.removeAllViews();
							rootView.findViewById(R.id.welcome_chatlist_container).setVisibility(View.GONE);
							startSignedInTransition();
						} else {
							// The registration form is opened for this server, and the selection
							// is cleared at once. The early return skips setting serverSelected.
							if (AppConfig.isIrSet()) {
								UserListCache.getInstance().reset();
								RegistrationData data = new RegistrationData();
								data.phoneType = 15140;
								Intent intent = new Intent(getActivity(), CredentialsNDActivity.class);
								intent.putExtra("a.c.server", selectedServer);
								intent.putExtra("a.c.credtype", 1);
								intent.putExtra("a.c.regdata", data);
								startActivityForResult(intent, 23434);
								// selectedServer has already been placed in the intent, so
								// clearing it does not affect the form.
								selectedServer = null;
								serverSelected = false;
								return;
							} else {
								chatList.removeAllViews();
								rootView.findViewById(R.id.welcome_chatlist_container).setVisibility(View.GONE);
								checkFirstStart();
							}
						}
						// Lets a back press clear the selection.
						serverSelected = true;
					}

				}
			});
			chatList.addView(chatServerView);
		}
	}

	/**
	 * Shows one row per stored user. Tapping a row sends the group login with that nickname.
	 */
	private void showNickList(ArrayList<ServerUser> localUsers) {
		nickListShown = true;
		rootView.findViewById(R.id.welcome_nicklist_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.welcome_notregistered_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.welcome_registered_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.welcome_chatlist_container).setVisibility(View.GONE);
		final LinearLayout nickList = ((LinearLayout) rootView.findViewById(R.id.welcome_nicklist));
		nickList.removeAllViews();

		for (final ServerUser user : localUsers) {
			ChooseNicknameView chooseNicknameView = new ChooseNicknameView(getActivity());
			chooseNicknameView.setUser(user, handler);
			// The list is emptied after the tap, so another pick cannot be made while the login is
			// pending.
			chooseNicknameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedNick = user.getNickname();
					pendingRequest = 15138;
					connectToServer();
					nickList.removeAllViews();
				}
			});
			nickList.addView(chooseNicknameView);
		}

	}

	/**
	 * Clears the stored login and the selected server, resets the network, and then re-routes. The
	 * next refresh sees isIrSet() as false unless something sets it again.
	 */
	private void logout() {
		AppConfig.logout();
		selectedServer = null;
		QuatschaApp.getNetworkManager().resetNetIo();
		refreshServerList();
	}

	/**
	 * Only MSISDN networks try auto-login; elsewhere this does nothing.
	 */
	private void tryAutoLogin() {
		if (AppConfig.isMsisdnNetwork()) {
			pendingRequest = 15133;
			connectToServer();
		}
	}

	/**
	 * Shows the progress dialog first, which also arms the 20 second timeout.
	 */
	private void connectToServer() {
		AppLog.info("Connect With Server");
		showProgress();
		// When already connected, the pending request goes out at once.
		if (QuatschaApp.getNetworkManager().isConnected()) {
			sendPendingRequest();
		} else {
			// When not connected, the default server fills in for a missing selection, and the
			// server is saved. onConnectionChanged sends the pending request once online.
			if (selectedServer == null) {
				selectedServer = AppConfig.defaultServer;
			}
			AppLog.info("Connect To Server " + selectedServer.getAddress());
			ServerHelper.saveServer(selectedServer);
		}
	}

	/**
	 * Dismisses any progress dialog and asks Yes or No. The message text is
	 * AppConfig.lastSyncTime, and Yes finishes the activity and opens AppConfig.lastError as a
	 * URI.
	 */
	private void showUpdateDialog() {
		if (AppConfig.isLoggedIn) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception ex) {
			}

			(new YesNoDialogFragment.YesNoDialogBuilder())
				.setMessage(AppConfig.lastSyncTime).setPositiveRes(R.string.Yes)
				.setPositiveListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						getActivity().finish();
						Uri uri = Uri.parse(AppConfig.lastError);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						QuatschaApp.trackEvent("welcome", "doUpdate", "", 0);
					}
				}).setNegativeRes(R.string.No).setNegativeListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// In offline mode No finishes the activity, and the dialog cannot be
						// cancelled. Otherwise No continues with the pending request.
						if (AppConfig.isOfflineMode) {
							getActivity().finish();
						} else {
							sendPendingRequest();
						}
						QuatschaApp.trackEvent("welcome", "cancelUpdate", "", 0);
					}
				}).setCancelable(!AppConfig.isOfflineMode).show(getFragmentManager(), "update");
		}
	}

	// 15133: MSISDN login, 15138: group login, 15188: server users
	private void sendPendingRequest() {
		// Each code is checked on its own; 0 or an unknown code sends nothing.
		AppLog.info("sendRequest " + pendingRequest);
		// The auth listener is set before the status request is sent, so the reply reaches
		// AuthListener and then onAuthResult.
		if (pendingRequest == 15133) {
			SessionManager.getInstance()
				.setAuthListener(AuthListener);
			ServerHelper.sendStatus(connector, connector.nextRequestId());
		}
		if (pendingRequest == 15138) {
			ServerHelper.sendInit(connector, connector.nextRequestId());
		}
		if (pendingRequest == 15188) {
			ServerHelper.requestServerUsers(connector, connector.nextRequestId());
			userListRequested = true;
		}
		// Reset after sending, so a later timeout or connection change does not send the same
		// request twice.
		pendingRequest = 0;
	}

	/**
	 * Opens the progress dialog unless one is already showing, and restarts the 20 second timeout.
	 */
	private void showProgress() {
		try {
			// Any exception while showing the dialog is swallowed, and the timeout is still armed.
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(getActivity(), "", getText(R.string.selectchat_dlg_prog));
				progressDialog.setCancelable(true);
				// Cancelling the dialog clears only selectedServer; the timeout stays posted.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						selectedServer = null;
					}
				});
			}
		} catch (Exception ex) {
		}
		// Timeout for connection dialog
		try {
			// Removing before posting keeps at most one timeout queued. Repeated calls restart the
			// 20 second count.
			handler.removeCallbacks(connectTimeout);
		} catch (Exception ex) {
		}
		handler.postDelayed(connectTimeout, 20000);
	}

	/**
	 * Clears the selected server, dismisses the dialog and shows a connection error.
	 */
	private void onConnectFailed() {
		selectedServer = null;
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ex) {
		}
		try {

			InAppNotificationView.InAppNotifier.showError(R.string.selectchat_conn_err);
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns true only when a dialog was shown. Every condition must hold: a selected server with
	 * playerLimit of at least 18, no Wi-Fi, the SIM operator listed in AppConfig.handleEroticFlag,
	 * and the stored "ef" preference false. Example: playerLimit 18 on mobile data shows the
	 * dialog; the same case on Wi-Fi returns false.
	 */
	private boolean showEroticFlagIfNeeded() {
		boolean eroticFlag = AppConfig.getPreferences().getBoolean("ef", false);
		// Without a selected server this is always false.
		if (selectedServer != null && selectedServer.playerLimit >= 18 && !isWifiConnected()
			&& AppConfig.handleEroticFlag.contains(AppConfig.simOperator) && !eroticFlag) {
			new YesNoDialogFragment.YesNoDialogBuilder()
				.setNegativeRes(R.string.cancel)
				.setPositiveRes(R.string.selectchat_eroticflag_action)
				.setPositiveListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						QuatschaApp.trackEvent("welcome", "eroticflagset_tryagain", "", 0);
						logout();

					}
				})
				.setTitleRes(R.string.selectchat_eroticflag_title)
				.setMessageRes(R.string.selectchat_eroticflag_text)
				.show(getFragmentManager(), "eroticflag");
			QuatschaApp.trackEvent("welcome", "eroticflagset", "", 0);
			return true;
		}
		return false;
	}

	/**
	 * Handles the MSISDN status result. It clears pendingRequest first, so the connect timeout
	 * adds no extra warning.
	 */
	private void onAuthResult(UserAuthentification auth) {
		pendingRequest = 0;
		switch (auth.getAuthentificationType()) {
		case IdentifiedUser:
			// A confirmable identified user updates the "ef" preference and the sign-in button.
			// Then the pending user action runs: the sign-in form for a sign-in, or an info
			// message for a new user.
			if (auth.requiresConfirmation) {
				AppConfig.saveBoolean("ef", auth.hasSearchAccess);

				if (signInButton == null) {
					signInButton = rootView.findViewById(R.id.welcome_signin);
				}
				if (auth.hasProfileAccess) {
					signInButton.setVisibility(View.VISIBLE);
				} else {
					signInButton.setVisibility(View.GONE);
				}

				// The flag is cleared before the erotic-flag check, so a blocked attempt is not
				// retried on the next result.
				if (signInRequested) {
					signInRequested = false;
					if (showEroticFlagIfNeeded()) {
						break;
					}
					Intent intent = new Intent(getActivity(), CredentialsNDActivity.class);
					intent.putExtra("a.c.server", selectedServer);
					intent.putExtra("a.c.credtype", 3);
					startActivityForResult(intent, 23434);
				} else {
					if (newUserRequested) {
						newUserRequested = false;
						InAppNotificationView.InAppNotifier.showInfo(R.string.cred_msisdn_newuser);
					}
				}
			} else {
				// Without confirmation, the user counts as registered. msisdnKnown stops pending
				// first-start actions, and the refresh shows the signed-in routing.
				msisdnKnown = true;
				signInRequested = false;
				newUserRequested = false;
				selectedServer = null;
				AppConfig.markIrSet();
				QuatschaApp.trackEvent("newuser", "msisdnuser", "", 0);
				refreshServerList();
				AppConfig.notifyBackupChanged(1, getActivity());

			}
			QuatschaApp.trackEvent("welcome", "MSISDN_ok_" + auth.requiresConfirmation, "", 0);
			break;
		// The error appears only when the user asked for sign-in or registration. Both flags are
		// always cleared.
		case UnknownUser:
			if (signInRequested || newUserRequested) {
				InAppNotificationView.InAppNotifier.showError(R.string.servererror);
			}
			signInRequested = false;
			newUserRequested = false;
			QuatschaApp.trackEvent("welcome", "MSISDN_nok_" + auth.isAnonymous(), "", 0);
			break;
		// On Wi-Fi only the timeout is cancelled. Otherwise the progress dialog and timeout are
		// restarted while the session requests the HTTP auth URLs.
		case HttpAuth:
			if (isWifiConnected()) {
				handler.removeCallbacks(connectTimeout);
			} else {
				showProgress();
				SessionManager.requestUrls(auth.getHttpAuthValues());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false when there is no active network.
	 */
	private boolean isWifiConnected() {
		ConnectivityManager cm =
			(ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only a Wi-Fi network counts; mobile or other types return false.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Listener for the MSISDN status reply, registered by sendPendingRequest.
	 */
	private SessionManager.AuthListener AuthListener = new SessionManager.AuthListener() {
		@Override
		public void onAuthentication(final UserAuthentification auth) {
			// Unregisters itself first, so it handles one reply per registration.
			SessionManager.getInstance().setAuthListener(null);
			// The dialog and panel changes run through the handler rather than directly in the
			// callback.
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					} catch (Exception ex) {
					}
					onAuthResult(auth);
				}
			});
		}
	};

	/**
	 * Starts the chat home for one of the returned users, or shows an error.
	 */
	private void handleUsers(final UserAuthentification auth) {
		if (auth != null) {
			// With no users, the error text is unknownUserName from the server when present,
			// otherwise a local message.
			if (auth.getUsers().size() == 0) {
				if (!TextUtils.isEmpty(auth.unknownUserName)) {
					InAppNotificationView.InAppNotifier.showError(auth.unknownUserName);
				} else {
					InAppNotificationView.InAppNotifier.showError(R.string.login_tv_desc_nonickname);

				}
			} else if (auth.getUsers().size() == 1) {
				// With exactly one user, that user starts the home, whatever nickname was picked.
				SessionManager.getInstance().startHome(getActivity(), ((User) auth.getUsers().get(0)).getNickname(), args);
			} else {
				boolean found = false;
				// A user whose id equals a positive roomId wins and ends the search at once.
				for (int i = 0; i < auth.getUsers().size(); i++) {
					User user = (User) auth.getUsers().get(i);
					// Example: roomId 42 from "RID" starts the home for the user with id 42, even
					// if selectedNick names another user.
					if (roomId > 0 && user.getUserId() == roomId) {
						SessionManager.getInstance().startHome(getActivity(), user.getNickname(), args);
						return;
					} else if (selectedNick != null && selectedNick.equals(user.getNickname())) {
						SessionManager.getInstance().startHome(getActivity(), selectedNick, args);
						found = true;
					}
				}
				// The fallback applies only when roomId is not above 0, that is, when no RID was
				// given by a deep link.
				if (!found && roomId <= 0) {
					// An "a.c.eiu" deep link falls back to the first user. Without it, an error is
					// shown and the screen re-routes.
					if (args != null && args.containsKey("a.c.eiu")) {
						SessionManager.getInstance()
							.startHome(getActivity(), ((User) auth.getUsers().get(0)).getNickname(), args);
					} else {
						InAppNotificationView.InAppNotifier.showError(R.string.welcome_unknownnick);
						refreshServerList();
					}

				}
			}
		}
	}

	/**
	 * Set only in onAuthResult. Checked by the delayed first-start actions so they do not replace
	 * the panel chosen after authentication.
	 */
	private boolean msisdnKnown;

}
