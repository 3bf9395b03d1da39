/*
 * Drives sign-in through four pages (welcome, phone number, one-time code, profile), which
 * setCurrentPage swaps into one container while two background images pan endlessly behind them.
 * Phone verification runs through LoginApiService callbacks: a request leads either to the code
 * page or to a missed call the user dials, which is checked once the activity resumes. A verified
 * number is stored in the "login" preferences before the profile page opens. There a Google or
 * Facebook account is signed into Firebase, its details are written to the same preferences, and
 * the profile is sent to the server with the stored number. Progress and errors of that stage
 * reach listeners as local "login_update" broadcasts, and the activity ends with result 902 on
 * loginSuccess or 900 when backed out.
 */
package com.zensadex.wildfire;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zensadex.wildfire.dialogFragments.MissedCallWarningDialog;
import com.zensadex.wildfire.fragments.LoginNumberFragment;
import com.zensadex.wildfire.fragments.LoginOtpFragment;
import com.zensadex.wildfire.fragments.LoginProfileFragment;
import com.zensadex.wildfire.fragments.LoginWelcomeFragment;
import com.zensadex.wildfire.interfaces.PhoneValidationListener;
import com.zensadex.wildfire.interfaces.PinVerificationListener;
import com.zensadex.wildfire.interfaces.ProfileUpdateListener;
import com.zensadex.wildfire.services.LoginApiService;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.Dialogs;
import com.zensadex.wildfire.utils.Util;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the results of LoginApiService calls through the three listener interfaces it
 * implements, passing itself as the listener in each call.
 */
public class LoginActivity extends AppCompatActivity implements
        PhoneValidationListener,
        PinVerificationListener,
        ProfileUpdateListener {

    /**
     * Two copies of the same background drawable laid side by side, so the panning animation can
     * loop without a gap.
     */
    ImageView loginBackgroundImage1, loginBackgroundImage2;
    /**
     * The "login" preferences file: onVerification writes the number and account keys here, and
     * updateProfile reads them back.
     */
    public SharedPreferences loginPrefs;
    public FirebaseAuth mAuth;

    LoginWelcomeFragment loginWelcomeFragment;
    LoginNumberFragment loginNumberFragment;
    LoginOtpFragment loginOtpFragment;
    LoginProfileFragment loginProfileFragment;

    /**
     * Id returned by a validation request and needed by the missed-call check in onResume; kept
     * across recreation together with the three number fields below.
     */
    public String verificationRequestId;
    public String userCountry;
    public String userPhone;
    /**
     * Number the user must dial for missed-call verification; set only by a cli request that
     * carries a number, and used by makeCallToCheckmobi.
     */
    private String dialingNumber;
    /**
     * Always this activity; kept so inner callbacks and the dialog code can reach it.
     */
    private Context context;
    /**
     * Reported to the caller in loginSuccess; set by onVerification and reloaded from preferences
     * in updateProfile.
     */
    private boolean newUser = false;
    /**
     * Only the most recently shown dialog is held here, so dismissProgress closes just that one.
     */
    private ProgressDialog progressDialog;


    //facebook callback manager
    private CallbackManager mCallbackManager;

    private final String TAG = "LoginActivity";

    /**
     * Sizes and starts the background, registers the auth listener, then picks the first page only
     * on a fresh start. After recreation the fragment manager restores the visible page itself,
     * and only the verification fields are read back from the bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;

        loginBackgroundImage1 = (ImageView) findViewById(R.id.login_bg_image);
        loginBackgroundImage2 = (ImageView) findViewById(R.id.login_bg_image_copy);

        resizeImageView();

        startImagePanning();


        // Uses the shared instance held by App; the listener added here is removed in loginSuccess
        // and onBackPressed before the activity finishes.
        mAuth = App.mAuth;
        mAuth.addAuthStateListener(mAuthListener);

        // An optional message passed in by the caller is shown once on start.
        String snackBarMessage = getIntent().getStringExtra("snackBarMessage");
        if (snackBarMessage != null) {
            Util.snackBar(snackBarMessage, this, null);
        }

        // A caller that has already verified the number passes this extra to jump straight to the
        // profile page (4).
        boolean numberAlreadyVerified = getIntent().getBooleanExtra("phoneVerified", false);
        AnalyticsHelper.trackEvent("Acquisition", "ACQ : First app launch");

        loginPrefs = getSharedPreferences("login", Context.MODE_PRIVATE);
        if (savedInstanceState == null) {
            if (numberAlreadyVerified) {
                setCurrentPage(4);
            } else {
                setCurrentPage(1);
            }
        } else {
            // The page fragment fields stay null after recreation until setCurrentPage runs again,
            // which changes what onBackPressed decides.
            verificationRequestId = savedInstanceState.getString("verificationRequestId");
            userCountry = savedInstanceState.getString("userCountry");
            userPhone = savedInstanceState.getString("userPhone");
            dialingNumber = savedInstanceState.getString("dialingNumber");
        }


    }

    /**
     * Routes the results of the two social sign-in flows: 911 is the code initiateGooglePlusLogin
     * starts with, and 64206 is the code the Facebook branch answers to.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 911) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            // handle the GooglePlus call back event
            if (result != null && result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                // Broadcasts an in-progress state (update true, no error) before the asynchronous
                // Firebase sign-in starts.
                loginUpdate(false, null, true);
                firebaseAuthWithGoogle(account);
            } else {
                // A sign-in the user backed out of returns no Intent at all.
                loginUpdate(false, data != null ? data.getStringExtra("error") : null, false);
            }

        } else if (requestCode == 64206) {
            // handle the FB call back event..
            if (resultCode != RESULT_OK || mCallbackManager == null) {
                // A cancelled or failed result, or one that arrives before initiateFBLogin created
                // the callback manager, is reported as a generic error.
                loginUpdate(false, getString(R.string.something_went_wrong), false);
            } else {
                // Forwards the result to the callback registered in initiateFBLogin, which then
                // fires onSuccess, onCancel or onError.
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    /**
     * On the profile page (tag "4"), back asks for confirmation only while its loginProgress view
     * is visible, and otherwise finishes. On other pages it finishes at once if no number, code or
     * profile page was created in this instance (for example the welcome page on first launch),
     * and asks otherwise.
     */
    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("4");
        if (currentFragment != null) {
            if (loginProfileFragment != null && loginProfileFragment.loginProgress != null && loginProfileFragment.loginProgress.getVisibility() == View.VISIBLE) {
                Dialogs.loginCancelDialog(this);
            } else {
                // Result 900 marks that the user left without completing login.
                setResult(900);
                if (mAuth != null) {
                    mAuth.removeAuthStateListener(mAuthListener);
                }
                finish();
            }
        } else {
            if (loginProfileFragment == null && loginNumberFragment == null && loginOtpFragment == null) {
                setResult(900);
                if (mAuth != null) {
                    mAuth.removeAuthStateListener(mAuthListener);
                }
                finish();
            } else {
                Dialogs.loginCancelDialog(this);
            }
        }
    }

    /**
     * Set when the dialer is opened for a missed call; it lives only in memory and is cleared once
     * onResume has started the check.
     */
    private boolean callMade = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pages and the missed-call dialog read the number being verified, its request and
        // the number to dial from here after recreation.
        outState.putString("verificationRequestId", verificationRequestId);
        outState.putString("userCountry", userCountry);
        outState.putString("userPhone", userPhone);
        outState.putString("dialingNumber", dialingNumber);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the dialer after makeCallToCheckmobi starts the cli verification. The
        // number is a plain concatenation, e.g. "+1" and "5550100" give "+15550100", and the
        // result comes back in onVerification.
        if (callMade) {
            String number = userCountry + userPhone;
            showProgress("Verifying your number");
            LoginApiService.verifyPin(this, number, verificationRequestId, LoginApiService.ValidationMethod.cli, null, this);
            // Cleared right after the request, so later resumes do not verify again.
            callMade = false;
        }
    }

    /**
     * resize background images to the size of the drawable
     */
    private void resizeImageView() {
        // Both views take the bitmap's pixel size, so the width used by the panning equals the
        // drawable's width.
        BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.login_moving_bg);
        int width = bd.getBitmap().getWidth();
        int height = bd.getBitmap().getHeight();
        ViewGroup.LayoutParams layoutParams = loginBackgroundImage1.getLayoutParams();
        ViewGroup.LayoutParams layoutParams2 = loginBackgroundImage2.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams2.width = width;
        layoutParams2.height = height;
        loginBackgroundImage1.setLayoutParams(layoutParams);
        loginBackgroundImage2.setLayoutParams(layoutParams2);
    }

    /**
     * function to pan background image
     */
    private void startImagePanning() {

        // Progress runs linearly from 0 to 1 every 40 seconds and repeats forever.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(40000L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                final float width = loginBackgroundImage1.getWidth();
                // Image 1 slides left by width * progress, and image 2 sits exactly one width to
                // its right. With width 1000 and progress 0.5 they are at -500 and 500, and when
                // progress wraps to 0 image 1 is back at 0, so the loop shows no seam.
                final float translationX = width * progress;
                loginBackgroundImage1.setTranslationX(-translationX);
                loginBackgroundImage2.setTranslationX(-translationX + width);
            }
        });
        animator.start();
    }


    /**
     * Only logs sign-in state changes; the login flow itself reacts to task callbacks, not to this
     * listener.
     */
    private FirebaseAuth.AuthStateListener mAuthListener = new FirebaseAuth.AuthStateListener() {
        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                // User is signed in
                Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
            } else {
                // User is signed out
                Log.d(TAG, "onAuthStateChanged:signed_out");
            }
        }
    };

    /**
     * function to add user prefs
     *
     * @param key         via which pref needs to be stored
     * @param stringValue value of pref
     */
    public void addPrefs(String key, String stringValue) {
        // A null value is skipped, which leaves any stored value for the key unchanged.
        if (stringValue != null)
            loginPrefs.edit().putString(key, stringValue).apply();
    }

    /**
     * start google plus login
     */
    public void initiateGooglePlusLogin() {
        // Requests an ID token for the web client key in resources, which firebaseAuthWithGoogle
        // needs, plus the email address.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.gooogle_web_key))
                .requestEmail()
                .build();
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // The result arrives in onActivityResult under code 911.
        startActivityForResult(signInIntent, 911);
    }

    /**
     * start facebook login
     */
    public void initiateFBLogin() {
        // request for email only!
        List<String> permissionNeeds = Collections.singletonList("email");
        // A fresh callback manager is made for each attempt. onActivityResult forwards the
        // Facebook result to it, and until the first attempt it is null.
        mCallbackManager = CallbackManager.Factory.create();
        AnalyticsHelper.trackEvent("Acquisition", "ACQ : Sign Up attempt");

        // get the FB login object & register for access token!
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResults) {
                AccessToken token = loginResults.getAccessToken();
                // Signals in-progress; when the token is null, nothing further is sent.
                loginUpdate(false, null, true);
                if (token != null) {
                    handleFacebookAccessToken(token);
                }
            }

            @Override
            public void onCancel() {
                // handle user's cancel call here...
                loginUpdate(false, "Login cancelled", false);
            }

            @Override
            public void onError(FacebookException e) {
                // The exception's string form becomes the error text shown to listeners.
                loginUpdate(false, e.toString(), false);
            }
        });

        // Asks only for the email read permission; the outcome comes back through
        // onActivityResult.
        loginManager.logInWithReadPermissions(this, permissionNeeds);
    }

    /**
     * finish the activity after the user has successfully logged in
     */
    public void loginSuccess() {
        // Returns result 902 with the newUser flag to the caller, detaches the auth listener and
        // finishes.
        AnalyticsHelper.trackEvent("Acquisition", "ACQ : Sign Up Complete");
        Intent intent = new Intent();
        intent.putExtra("newUser", newUser);
        setResult(902, intent);
        if (mAuth != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
        SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
        String email = sp.getString("email", "");
        // Subscribes to a messaging topic only for emails with this suffix; the empty default,
        // used when no email was stored, never matches.
        if (email.endsWith("@staff.example")) {
            FirebaseMessaging.getInstance().subscribeToTopic("zensadex");
        }

        finish();
    }

    /**
     * send out a local broadcast with the current login state
     *
     * @param success boolean is for login success
     * @param error   error message, if any
     * @param update  pass whether steps are completed or not
     */
    private void loginUpdate(boolean success, String error, boolean update) {
        // Listeners get success, update (true while a step is still running) and an error text
        // that may be null. For example, (false, null, true) is sent before a sign-in request and
        // (true, null, false) after a successful profile update.
        Intent intent = new Intent("login_update");
        intent.putExtra("success", success);
        intent.putExtra("update", update);
        intent.putExtra("error", error);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.sendBroadcast(intent);
    }

    /**
     * authenticate google plus account
     *
     * @param acct google plus account object
     */
    private void firebaseAuthWithGoogle(final GoogleSignInAccount acct) {
        // Exchanges the Google ID token for a Firebase credential. The completion listener is
        // bound to this activity, so it is dropped when the activity stops.
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());
                        // A failure listener added to a task that has already finished runs right
                        // away, so a failed sign-in broadcasts its exception message.
                        task.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                loginUpdate(false, e.getMessage(), false);
                            }
                        });
                        if (task.isSuccessful()) {
                            SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("email", acct.getEmail());
                            // The picture address is stored only when the account has one.
                            if (acct.getPhotoUrl() != null)
                                editor.putString("pic_url", acct.getPhotoUrl().toString());
                            String id = acct.getId();
                            // The server uid is the provider prefix plus the account id, e.g. id
                            // 123 gives "google:123".
                            String uid = String.format("google:%1$s", id);
                            String fName = acct.getGivenName();
                            String lName = acct.getFamilyName();
                            editor.putString("last_name", lName);
                            editor.putString("first_name", fName);
                            editor.apply();

                            // update the data to database!
                            JSONObject json = LoginApiService.getSocialJson(acct);
                            // Names and email are saved first; the profile call then reports back
                            // through onProfileUpdated.
                            updateProfile(json, uid);
                        }
                    }
                });
    }

    /**
     * update profile in database
     *
     * @param socialJSON login json
     */
    private void updateProfile(JSONObject socialJSON, String loginUid) {
        // Sends the social profile with the number saved by onVerification, e.g. stored "+1" and
        // "5550100" are sent as "+15550100". newUser is reread from preferences, so loginSuccess
        // reports the stored flag even when this instance did not run onVerification.
        loginUpdate(false, null, true);

        String countryCode = loginPrefs.getString("country_code", null);
        String phoneNumber = loginPrefs.getString("phone_number", null);
        newUser = loginPrefs.getBoolean("newUser", false);
        String number = countryCode + phoneNumber;
        LoginApiService.updateProfile(this, number, loginUid, socialJSON, this);
    }

    /**
     * handle faceboook login
     *
     * @param token facebook access token
     */
    private void handleFacebookAccessToken(AccessToken token) {
        // Signs into Firebase with the Facebook token. On success it fetches the user's own Graph
        // profile with the same token to fill preferences and the server profile.
        final AccessToken currentToken = token;
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    GraphRequest request = GraphRequest.newMeRequest(currentToken,
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    JSONObject responseJson = response.getJSONObject();
                                    // A response with no JSON body ends the attempt with a failure
                                    // that carries no message.
                                    if (responseJson == null) {
                                        loginUpdate(false, null, false);
                                    } else {
                                        SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sp.edit();
                                        try {
                                            // Each getString throws JSONException when its field
                                            // is absent, for instance when email or gender was not
                                            // returned, and that turns the whole step into a
                                            // failure without calling updateProfile. The uid is
                                            // "facebook:" plus the id.
                                            String uid = "facebook:" + responseJson.getString("id");
                                            editor.putString("email", responseJson.getString("email"));
                                            editor.putString("facebook_user_id", responseJson.getString("id"));
                                            editor.putString("pic_url", responseJson.getJSONObject("picture").getJSONObject("data").getString("url"));
                                            editor.putString("access_token", currentToken.getToken());
                                            editor.putString("last_name", responseJson.getString("last_name"));
                                            editor.putString("first_name", responseJson.getString("first_name"));
                                            editor.putString("gender", responseJson.getString("gender"));

                                            // update the data to database!
                                            JSONObject json = LoginApiService.getSocialJson(responseJson);
                                            updateProfile(json, uid);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            loginUpdate(false, "Failed to fetch user data", false);
                                        }
                                        // Applied on both paths, so fields written before an
                                        // exception are still saved.
                                        editor.apply();
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // Explicit field list; first_name, last_name, gender, email and picture must
                    // all come back for the parsing above to succeed.
                    parameters.putString("fields", "id,name,link,picture,email,gender,last_name,first_name,locale");
                    request.setParameters(parameters);
                    request.executeAsync();
                } else {
                    // An unsuccessful task also reaches the failure listener below, so this
                    // broadcast without a message is followed by one with the exception text.
                    loginUpdate(false, null, false);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                loginUpdate(false, e.getMessage(), false);
            }
        });
    }

    /**
     * set the current step of login process
     *
     * @param page expected next step !
     */
    public void setCurrentPage(int page) {
        // Replaces the container's page with a new fragment tagged with its number, which lets
        // onBackPressed find page 4 by the tag "4"; values outside 1 to 4 change nothing.
        // commitAllowingStateLoss lets API callbacks switch pages even after state was saved, in
        // which case the change may not survive recreation.
        switch (page) {
            case 1:
                loginWelcomeFragment = LoginWelcomeFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, loginWelcomeFragment, String.valueOf(page)).commitAllowingStateLoss();
                break;
            case 2:
                loginNumberFragment = LoginNumberFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, loginNumberFragment, String.valueOf(page)).commitAllowingStateLoss();
                break;
            case 3:
                loginOtpFragment = LoginOtpFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, loginOtpFragment, String.valueOf(page)).commitAllowingStateLoss();
                break;
            case 4:
                loginProfileFragment = LoginProfileFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, loginProfileFragment, String.valueOf(page)).commitAllowingStateLoss();
                break;
        }
    }


    public void makeCallToCheckmobi() {
        // dialingNumber must already be set by onValidationRequest or by restored state.
        // ACTION_DIAL only opens the dialer with the number filled in; the user places the call,
        // and callMade makes the next onResume run the check.
        String uri = "tel:" + dialingNumber.trim();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
        callMade = true;
    }


    /**
     * Callback function, whenever status of PhoneValidation changes.
     * Show MissedCallWarningDialog if validation method is cli and dialingNumber is not null.
     * Start Otp Screen if validation method is sms.
     *
     * @param requestId        id of the verification request, null on failure.
     * @param validationMethod valid method by which the user can verify his number.
     *                         {cli or sms}
     * @param dialingNumber    if the user has to give a missed call to verify himself,
     *                         then the number to be called.
     */
    @Override
    public void onValidationRequest(String requestId, LoginApiService.ValidationMethod validationMethod, String dialingNumber) {
        // A null request id means the request failed.
        boolean success = requestId != null;
        dismissProgress();
        if (success) {
            this.verificationRequestId = requestId;

            if (validationMethod == LoginApiService.ValidationMethod.sms) {
                // SMS verification continues on the one-time code page.
                setCurrentPage(3);

            } else if (validationMethod == LoginApiService.ValidationMethod.cli) {
                // A cli request without a number keeps the request id but shows nothing.
                if (dialingNumber != null) {
                    this.dialingNumber = dialingNumber;

                    FragmentManager fragmentManager;
                    try {
                        // context is this activity, so the cast always holds.
                        fragmentManager = (((LoginActivity) context).getSupportFragmentManager());
                        MissedCallWarningDialog missedCallWarningDialog = MissedCallWarningDialog.newInstance(this.dialingNumber);
                        // Retained so the dialog keeps its instance across configuration changes.
                        missedCallWarningDialog.setRetainInstance(true);
                        missedCallWarningDialog.show(fragmentManager, "fragment");
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Util.snackBar("Error connecting to the server. Please try again!", this, null);
        }
    }

    /**
     * Callback function, after getting response from server.
     * If obtained firebase key, then show the profile screen.
     * If not, start Phone Number Screen.
     *
     * @param firebaseKey    uid for the current user.
     * @param radiusUsername radius username
     * @param radiusPassword radius password
     * @param radiusUserId   radius user id
     * @param serverError    whether error is from server side
     */
    @Override
    public void onVerification(String firebaseKey, String radiusUsername, String radiusPassword, String radiusUserId, boolean newUser, boolean serverError) {
        // Server errors keep the current page and only show a message; otherwise a null
        // firebaseKey counts as a rejected number.
        dismissProgress();
        if (serverError)
            Util.snackBar("Error connecting to the server. Please try again!", this, null);
        else {
            boolean success = firebaseKey != null;
            if (success) {
                this.newUser = newUser;
                // Stores the verified number and account details, which updateProfile reads back
                // from the "login" preferences.
                SharedPreferences.Editor editor = loginPrefs.edit();
                editor.putString("country_code", this.userCountry);
                editor.putString("phone_number", this.userPhone);

                editor.putString("uid", firebaseKey);
                editor.putString("radius_id", radiusUserId);
                editor.putString("radius_username", radiusUsername);
                editor.putString("radius_password", radiusPassword);
                editor.putBoolean("newUser", newUser);
                editor.apply();
                setCurrentPage(4);
            } else {
                // A failed verification returns to the number page.
                setCurrentPage(2);
                Util.snackBar("Number verification failed", this, null);
            }
        }
    }

    @Override
    public void onProfileUpdated(String firebaseKey) {
        // Only broadcasts the result; it does not finish the activity.
        boolean success = firebaseKey != null;
        if (success)
            loginUpdate(true, null, false);
        else
            loginUpdate(false, "Error connecting to the server. Please try again!", false);
    }

    public void showProgress(String message) {
        // Makes a new non-cancelable dialog each time, so the user cannot close it and the flow
        // must reach dismissProgress, as onValidationRequest and onVerification do.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgress() {
        // Does nothing when no dialog was created or it is already closed.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
