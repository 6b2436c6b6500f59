/*
 * Signs a user in through Facebook or Google and turns the returned profile into a
 * RegistrationData passed to submitRegistration. A Facebook login starts at the LoginButton. Its
 * result comes back through onActivityResult to callbackManager and then facebookCallback, which
 * fetches the profile and then the picture before submitting. A Google login starts at
 * googleSignInClickListener, which builds googleApiClient on first use and launches the sign-in
 * intent; the result returns through onActivityResult to handleSignInResult. Google connection
 * failures go to a resolution activity or ErrorDialogFragment, with resolvingError blocking
 * overlapping attempts and kept across recreation by onSaveInstanceState.
 */
package at.meldalin.quatscha.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.fragments.base.RegistrationFragment;
import at.meldalin.quatscha.views.InAppNotificationView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for external login facebook + google.
 */
public class CredentialsExternalIdFragment extends RegistrationFragment {

    /**
     * Built in onCreateView and used twice: for the Google button's scopes and when
     * googleApiClient is built on the first click.
     */
    private GoogleSignInOptions signInOptions;
    /**
     * Stays null until the first Google button click and is then reused by later clicks; onDestroy
     * checks for null before releasing it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Set once the Google sign-in intent is launched and cleared by cancelSignIn, so
     * showGoogleSignInFailure gives at most one notice per attempt.
     */
    private boolean googleSignInStarted = false;
    /**
     * True while a resolution activity or error dialog is pending, so a new connection failure is
     * not resolved twice; saved under "resolving_error".
     */
    private boolean resolvingError = false;

    /**
     * These request codes tell the Google sign-in result apart from the resolution result in
     * onActivityResult; any other code goes only to callbackManager.
     */
    private static final int REQUEST_SIGN_IN = 159;
    private static final int REQUEST_RESOLVE_ERROR = 1591;
    /**
     * Created in onCreate, which runs before onCreateView registers the login button against it.
     */
    private CallbackManager callbackManager;


    /**
     * Holds the record being built; each sign-in replaces it, and the Facebook picture callback
     * submits whatever it holds when that callback runs.
     */
    private RegistrationData registrationData2;
    // Facebook

    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {

            AppLog.info("FacebookCallback Success");
            fetchFacebookProfile();

        }

        @Override
        public void onCancel() {
            AppLog.info("FacebookCallback Cancel");
            // A Facebook cancel only resets the state; unlike onError's path through a JSON
            // failure, no notice is shown.
            cancelSignIn();
        }

        @Override
        public void onError(FacebookException error) {
            AppLog.info("FacebookCallback error " + error.getMessage());
            cancelSignIn();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CredentialsNDActivity activity = (CredentialsNDActivity)getActivity();
        // The host must be a CredentialsNDActivity or this cast throws; the listener set here is
        // cleared again in onDestroy.
        activity.setResultListener(this);

        callbackManager = CallbackManager.Factory.create();
        // Logging out first means the LoginButton starts a fresh login, so
        // AccessToken.getCurrentAccessToken later returns the token from this login.
        LoginManager.getInstance().logOut();

        // Restores a resolution that was pending before recreation, so a failure arriving
        // meanwhile is not resolved a second time.
        resolvingError = (savedInstanceState!=null && savedInstanceState.getBoolean("resolving_error", false));


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cred_externalid, container, false);

        LoginButton loginButton = (LoginButton) view.findViewById(R.id.cred_facebook);

        if(loginButton!=null){
            // These permissions cover the birthday and email fields read in fetchFacebookProfile;
            // without them those fields come back empty.
            loginButton.setReadPermissions("public_profile", "user_birthday", "email");
            // Makes the Facebook login activity report its result to this fragment's
            // onActivityResult, where callbackManager receives it.
            loginButton.setFragment(this);
            loginButton.registerCallback(callbackManager, facebookCallback);
        }

        // Google


        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken(AppConfig.googleClientId)
                .build();

        SignInButton googlebtn = (SignInButton) view.findViewById(R.id.cred_google);
        googlebtn.setOnClickListener(googleSignInClickListener);
        googlebtn.setSize(SignInButton.SIZE_WIDE);
        googlebtn.setScopes(signInOptions.getScopeArray());

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("resolving_error", resolvingError);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        AppLog.info("credexternalid ondestroy");
        if (googleApiClient != null) {
            // Releases the activity's auto-manage slot taken by enableAutoManage, so a later
            // fragment instance can build a new client.
            googleApiClient.stopAutoManage(getActivity());
            if (googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        }
        CredentialsNDActivity activity = (CredentialsNDActivity)getActivity();

        // Clears the listener set in onCreate so the activity no longer refers to this destroyed
        // fragment.
        activity.setResultListener(null);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent){
        AppLog.info("Cred ExternalIDFr ActivityResult "+requestCode);

        // The Google sign-in result is turned into a GoogleSignInResult and handled, whether the
        // user finished or cancelled.
        if(requestCode ==REQUEST_SIGN_IN ){
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            handleSignInResult(result);
        }
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            // The resolution has returned either way, so a later failure may start a new one; only
            // RESULT_OK triggers a reconnect.
            resolvingError = false;
            if (responseCode == Activity.RESULT_OK) {
                // Connecting only when idle avoids starting a second connection on a client that
                // is already connecting or connected.
                if (!googleApiClient.isConnecting() &&
                        !googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            }
        }
        // Every result is forwarded, because the Facebook login uses its own request code, which
        // the checks above do not match.
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, responseCode, intent);

        super.onActivityResult(requestCode, responseCode, intent);
    }

    // Facebook

    public void fetchFacebookProfile() {

        // Shows the Facebook sign-in progress that cancelSignIn later hides.
        selectOptions(R.string.register_facebooksignin);

        GraphRequest r = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {

                        // A null response or body means the profile could not be read, so the
                        // sign-in ends without submitting.
                        if (response != null && jsonObject != null) {

                            try {

                                AccessToken accesstoken = AccessToken.getCurrentAccessToken();
                                AppLog.info("jsonobject: " + jsonObject);

                                // Only id uses getString, which throws JSONException when the
                                // field is missing and sends control to the catch below; optString
                                // returns an empty string instead.
                                String id = jsonObject.getString("id");
                                // birthday_date is preferred and birthday is the fallback when it
                                // is empty.
                                String dob = jsonObject.optString("birthday_date");
                                if(TextUtils.isEmpty(dob))
                                    dob = jsonObject.optString("birthday");
                                String sex = jsonObject.optString("gender");
                                String name = jsonObject.optString("name");
                                String link = jsonObject.optString("link");
                                String email = jsonObject.optString("email");

                                AppLog.info("FB Daten: " + id + ", " + dob + ", " + sex + ", " + name + ", " + link + ", " + email);


                                registrationData2 = new RegistrationData();
                                registrationData2.nickname = id;
                                // 2 = Facebook
                                registrationData2.sexCode = 2;
                                registrationData2.zipCode = accesstoken.getToken();
                                // optString never yields null, so an empty or unknown gender such
                                // as "custom" falls through to Unknown; "Male" matches regardless
                                // of case.
                                if (sex == null)
                                    registrationData2.sex = User.Sex.Unknown;
                                else if (sex.equalsIgnoreCase("female"))
                                    registrationData2.sex = User.Sex.Female;
                                else if (sex.equalsIgnoreCase("male"))
                                    registrationData2.sex = User.Sex.Male;
                                else
                                    registrationData2.sex = User.Sex.Unknown;
                                // Name "Ana" with an empty link gives "Ana ()".
                                registrationData2.firstName = name+" ("+link+")";
                                registrationData2.email = email;
                                registrationData2.password = "";
                                // "08/15/1990" parses to 15 August 1990; an empty or year-only
                                // value fails, and birthDate keeps whatever RegistrationData gave
                                // it.
                                SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");
                                try {
                                    registrationData2.birthDate = fmt.parse(dob);
                                }
                                catch(Exception e){

                                }
                                registrationData2.phoneType = 15132;


                                // With redirect set to false the Graph API answers with a JSON
                                // "data" object holding url and is_silhouette rather than the
                                // image itself.
                                Bundle b = new Bundle();
                                b.putBoolean("redirect", false);
                                b.putString("height", "500");
                                b.putString("type", "large");
                                b.putString("width", "500");


                                GraphRequest rq = new GraphRequest(accesstoken,
                                        "/me/picture",
                                        b,
                                        HttpMethod.GET, new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response) {

                                        try {
                                            // Submission happens exactly once: the success path
                                            // returns after submitting, and an error response or
                                            // any exception falls through to the submit below.
                                            if (response.getError() == null) {

                                                JSONObject data = response.getJSONObject().getJSONObject("data");
                                                boolean silhouette = data.optBoolean("is_silhouette", false);
                                                // A silhouette picture is not stored, so a "ppu"
                                                // value saved earlier is left unchanged.
                                                if (!silhouette)
                                                    AppConfig.saveString("ppu", data.optString("url"));
                                                submitRegistration(registrationData2);
                                                return;
                                            }
                                        }
                                        catch (Exception e){
                                            e.printStackTrace();

                                        }
                                        submitRegistration(registrationData2);

                                    }
                                });

                            // The picture request is queued from within the profile callback, so
                            // it always runs after the profile has been read.
                            rq.executeAsync();
                                QuatschaApp.trackEvent("credentials", "FBClick", "", 0);


                            } catch (JSONException e) {
                                // A missing id shows the Facebook failure notice and ends the
                                // attempt without submitting.
                                InAppNotificationView.InAppNotifier.showRedRes(R.string.register_externalidfailed_fb);
                                e.printStackTrace();
                                cancelSignIn();
                            }

                        } else {
                            cancelSignIn();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Asks for the fields read in the callback; link and gender are returned only as far as
        // the granted permissions allow.
        parameters.putString("fields", "id,name,link,gender,birthday,email,first_name,last_name,verified");
        r.setParameters(parameters);
        r.executeAsync();
    }

    // Google

    private View.OnClickListener googleSignInClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The client is built only once, on the first click, and reused by later clicks.
            if(googleApiClient==null) {

                googleApiClient = new GoogleApiClient.Builder(getContext())
                        .enableAutoManage(getActivity(), new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {

                                AppLog.info("onConnectionFailed "+connectionResult.getErrorCode());

                                // A failure while a resolution is already pending is reported to
                                // the user instead of starting another resolution.
                                if (resolvingError) {
                                    // Already attempting to resolve an error.
                                    showGoogleSignInFailure();
                                } else if (connectionResult.hasResolution()) {
                                    try {
                                        // The flag is set before the resolution starts and cleared
                                        // in onActivityResult when REQUEST_RESOLVE_ERROR returns.
                                        resolvingError = true;
                                        connectionResult.startResolutionForResult(getActivity(), REQUEST_RESOLVE_ERROR);
                                    } catch (IntentSender.SendIntentException e) {
                                        // There was an error with the resolution intent. Try again.
                                        googleApiClient.connect();
                                    }
                                } else {
                                    // With no resolution available an error dialog is shown; its
                                    // dismiss listener clears resolvingError again.
                                    showErrorDialog(connectionResult.getErrorCode());
                                    resolvingError = true;
                                }

                            }
                        })
                        .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                        .build();
            }

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            // Started from the fragment so the result arrives in this fragment's onActivityResult
            // with REQUEST_SIGN_IN.
            startActivityForResult(signInIntent, REQUEST_SIGN_IN);

            selectOptions(R.string.register_googlesignin);
            googleSignInStarted = true;
        }
    };

    /**
     * Ends a started sign-in without a result: the progress shown through selectOptions is hidden
     * and the Google flag is reset.
     */
    private void cancelSignIn() {
        // Clearing the flag means a later Google failure callback shows no further notice for this
        // attempt.
        googleSignInStarted = false;
        requestRefresh();
    }

    public void showGoogleSignInFailure(){

        // Failures arriving when no Google sign-in is in progress, including a Facebook attempt,
        // are ignored here.
        if(googleSignInStarted) {
            cancelSignIn();
            InAppNotificationView.InAppNotifier.showRedRes(R.string.register_externalidfailed_google);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        AppLog.info("handleSignInResult:" + result.isSuccess());

        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            // A successful result without an account is treated as a failure.
            if(acct==null)
                showGoogleSignInFailure();
            else {
                AppLog.info("account displayname: " + acct.getDisplayName() + " email: " + acct.getEmail() + " id: " + acct.getId());
                // Only whether the ID token arrived is logged, not the token itself.
                AppLog.info("token " + (acct.getIdToken() != null ? "received" : "missing"));
                AppLog.info("serverid " + AppConfig.googleClientId);
                Uri photoUri = acct.getPhotoUrl();
                if (photoUri != null) {
                    AppLog.info("photo " + photoUri + " " + photoUri.getPath());
                }

                String imageUrl = (photoUri != null) ? photoUri.toString() : "";
                if (!TextUtils.isEmpty(imageUrl)) {
                    AppLog.info("IMAGE URL " + imageUrl);

                    // A URL with this path is treated as the default image and cleared, so an
                    // empty "ppu" is stored below.
                    if (imageUrl.contains("/AAAAAAAAAAI/AAAAAAAAAAA/")) {
                        // default image
                        imageUrl = "";
                    }
                    try {
                        if(imageUrl.contains("?sz=50")){

                            // A URL ending in "photo.jpg?sz=50" becomes "photo.jpg?sz=200"; other
                            // size values are left alone.
                            imageUrl = imageUrl.replace("?sz=50", "?sz=200");

                        }
                    }
                    catch(Exception e){

                    }
                }
                // On the Google path "ppu" is always written, with an empty string when there is
                // no photo or only the default image.
                AppConfig.saveString("ppu", imageUrl);

                registrationData2 = new RegistrationData();
                // 1 = Google
                registrationData2.sexCode = 1;
                registrationData2.nickname = acct.getId();
                registrationData2.firstName = acct.getDisplayName();
                registrationData2.sex = User.Sex.Unknown;
                // zipCode carries the Google ID token, which is null when the token was not
                // returned.
                registrationData2.zipCode = acct.getIdToken();
                // password carries the Google client ID, the same value passed to requestIdToken.
                registrationData2.password = AppConfig.googleClientId;
                registrationData2.phoneType = 15132;
                submitRegistration(registrationData2);

                QuatschaApp.trackEvent("credentials", "GoogleClick", "", 0);

            }

        } else {
            // A failed or cancelled Google sign-in ends the attempt and shows the Google failure
            // notice.
            showGoogleSignInFailure();
        }

    }

    // The rest of this code is all about building the error dialog

    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        dialogFragment.setDismissListener(new ErrorDialogFragment.DismissListener() {
            @Override
            public void onDismissed() {
                // Clearing the flag on dismiss lets the next connection failure try a resolution
                // again.
                resolvingError = false;
            }
        });
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // onCreateDialog reads the error code back under this key.
        args.putInt("dialog_error", errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "errordialog");
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {

        private DismissListener dismissListener;

        public void setDismissListener(DismissListener listener){
            dismissListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt("dialog_error");
            // The dialog is built by Google Play services for the given error code and uses
            // REQUEST_RESOLVE_ERROR as its request code.
            return GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Without a listener, dismissing only closes the dialog.
            if(dismissListener!=null)
                dismissListener.onDismissed();
        }
        protected interface DismissListener{

            void onDismissed();
        }
    }
}
