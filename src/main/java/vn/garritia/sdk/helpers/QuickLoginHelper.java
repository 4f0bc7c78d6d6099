/*
 * Runs Facebook and Google sign-in for three kinds of host screen: a LoginActivity, an
 * AuthContainerActivity, or a FragmentActivity used for linking. Each getInstance overload stores
 * its host, presenter and CallbackManager in static fields, registers the Facebook callback and
 * registers a Google result launcher on that host. A token then goes to sigInSocial for login or
 * linkSocial for linking, chosen by isLinking. Since all state is static, the latest getInstance
 * call decides which host and presenter get results, and it must come before any on* call.
 */
package vn.garritia.sdk.helpers;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.GoogleOAuthManager;
import vn.garritia.sdk.ui.account.presenter.AccountLinkingPresenter;
import vn.garritia.sdk.ui.auth.activity.AuthContainerActivity;
import vn.garritia.sdk.ui.auth.activity.LoginActivity;
import vn.garritia.sdk.ui.auth.listener.AuthContainerListener;
import vn.garritia.sdk.ui.auth.presenter.SigInSocialPresenter;
import vn.garritia.sdk.ui.auth.utils.CallbackAuthManager;

/**
 * Instances carry no state; everything lives in static fields, so the object returned by
 * getInstance need not be kept.
 */
public class QuickLoginHelper {
    public static LoginActivity mActivity;
    public static CallbackManager mcallbackManager;
    public static FragmentActivity acctLinkingActivity;
    /**
     * Handles Google results in the linking flow; only the linking overload sets it.
     */
    private static GoogleOAuthManager linkingOAuthManager;
    public static AuthContainerActivity authContainerActivity;
    /**
     * One launcher serves all flows and is replaced by every getInstance call, so it always
     * targets the most recently registered host.
     */
    private static ActivityResultLauncher<Intent> resultGoogleSignIn;
    public static SigInSocialPresenter loginPresenter;
    public static AccountLinkingPresenter accountLinkingPresenter;
    /**
     * Selects the presenter in the Facebook and Google result handlers: false means login, true
     * means linking.
     */
    public static boolean isLinking = false;

    /**
     * Sets up login on a LoginActivity. It registers an activity-result launcher, which AndroidX
     * allows only before the activity is started, so this must run early, such as in onCreate.
     */
    public static QuickLoginHelper getInstance(LoginActivity activity, CallbackManager callbackManager) {
        isLinking = false;
        loginPresenter = new SigInSocialPresenter();
        mActivity = activity;
        mcallbackManager = callbackManager;
        QuickLoginHelper helper = new QuickLoginHelper();

        InitFbLogin();
        InitGoogleLogin();
        Context context = VS.Companion.getInstance().getContext();
        // Stored on the activity because onLoginWithGoogle, googleSignInResult and onLogout read
        // it from there.
        mActivity.googleOAuthManager = new GoogleOAuthManager(context);

        return helper;
    }

    /**
     * Sets up account linking on any FragmentActivity; loginPresenter is left as it was, so the
     * isLinking argument decides which presenter gets results.
     */
    public static QuickLoginHelper getInstance(FragmentActivity activity, CallbackManager callbackManager, boolean isLinking) {
        QuickLoginHelper.isLinking = isLinking;
        accountLinkingPresenter = new AccountLinkingPresenter();
        acctLinkingActivity = activity;
        mcallbackManager = callbackManager;
        QuickLoginHelper helper = new QuickLoginHelper();

        InitFbLogin();
        InitGoogleLinking();
        Context context = VS.Companion.getInstance().getContext();
        linkingOAuthManager = new GoogleOAuthManager(context);

        return helper;
    }

    /**
     * Sets up login on the container activity and resets isLinking, so results go to a new
     * SigInSocialPresenter.
     */
    public static QuickLoginHelper getInstance(AuthContainerActivity activity, CallbackManager callbackManager) {
        isLinking = false;
        loginPresenter = new SigInSocialPresenter();
        authContainerActivity = activity;
        // The picker is the login screen now, not a LoginActivity left from earlier (or from logout)
        mActivity = null;
        mcallbackManager = callbackManager;
        QuickLoginHelper helper = new QuickLoginHelper();

        InitFbLogin();
        InitGoogleLoginContainer();
        Context context = VS.Companion.getInstance().getContext();
        authContainerActivity.googleOAuthManager = new GoogleOAuthManager(context);

        return helper;
    }

    private static void InitGoogleLogin(){
        resultGoogleSignIn = mActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();
                    // A result without an intent is dropped here, so no listener hears of it.
                    if (data != null) {
                        googleSignInResult(data);
                    }
                }
        );
    }

    private static void InitGoogleLinking(){
        resultGoogleSignIn = acctLinkingActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();
                    if (data != null) {
                        googleLinkingResult(data);
                    }
                }
        );
    }

    private static void InitGoogleLoginContainer(){
        resultGoogleSignIn = authContainerActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();
                    if (data != null) {
                        googleSignInResultContainer(data);
                    }
                }
        );
    }

    //Facebook
    private static void InitFbLogin(){
        // Results reach this callback only when the host passes its activity results to the same
        // CallbackManager; onCancel removes the registration again.
        LoginManager.getInstance().registerCallback(mcallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(@NonNull LoginResult loginResult) {

                String token = loginResult.getAccessToken().getToken();
                Context context = VS.Companion.getInstance().getContext();
                // The app's client ID comes from a string resource and is sent along with the
                // provider name and token.
                String clientId = context.getString(R.string.currentAppClientID);

                if(!isLinking){
                    loginPresenter.sigInSocial("FACEBOOK", token, clientId);
                }else{
                    accountLinkingPresenter.linkSocial("FACEBOOK", token, clientId);
                }
            }

            @Override
            public void onCancel() {
                Log.e("VIHUB", "onCancel()");
                // Cancel and error are both reported through the pending listener's onSuccess with
                // a text label, and the listener is then cleared so it fires at most once.
                AuthContainerListener listener = CallbackAuthManager.getCallback();
                if(listener != null){
                    listener.onSuccess("Facebook Cancel");
                    CallbackAuthManager.clearCallback();
                }
            }

            @Override
            public void onError(@NonNull FacebookException error) {
                Log.e("VIHUB", "onError()::"+error.getMessage());
                AuthContainerListener listener = CallbackAuthManager.getCallback();
                if(listener != null){
                    listener.onSuccess("Facebook Error");
                    CallbackAuthManager.clearCallback();
                }
            }
        });
    }

    public static void onLoginWithFB(){
        // The three Facebook entry points differ only in the host activity passed to the login
        // call; all results go to the single callback registered in InitFbLogin.
        LoginManager.getInstance().logIn(mActivity, Arrays.asList("email", "public_profile"));
    }

    public static void onLoginWithFBContainer(){
        LoginManager.getInstance().logIn(authContainerActivity, Arrays.asList("email", "public_profile"));
    }

    public static void onFacebookLinking(){
        LoginManager.getInstance().logIn(acctLinkingActivity, Arrays.asList("email", "public_profile"));
    }

    public static void onGoogleLinking(){
        try{
            Context context = VS.Companion.getInstance().getContext();
            // A new manager builds the sign-in intent, while the result is handled by the
            // linkingOAuthManager created in the linking overload.
            GoogleOAuthManager googleOAuthManager = new GoogleOAuthManager(context);
            Intent signInIntent = googleOAuthManager.getSignInIntent();

            // The launcher is whichever one the last getInstance registered, so linking results
            // reach googleLinkingResult only after the linking overload has run.
            resultGoogleSignIn.launch(signInIntent);
        }catch (Exception e){
            Log.e("VIHUB", "onGoogleLinking()::"+e.getMessage());
        }
    }

    public static void onLoginWithGoogle(){
        // Launches through the launcher from InitGoogleLogin; googleSignInResult handles the
        // result.
        Intent signInIntent = mActivity.googleOAuthManager.getSignInIntent();
        resultGoogleSignIn.launch(signInIntent);
    }

    public static void onLoginWithGoogleContainer(){
        Intent signInIntent = authContainerActivity.googleOAuthManager.getSignInIntent();
        resultGoogleSignIn.launch(signInIntent);
    }

    private static void googleLinkingResult(Intent data){
        linkingOAuthManager.handleSignInResult(data, new GoogleOAuthManager.OnOAuthListener() {
            @Override
            public void onSuccess(String token, String email) {
                Context context = VS.Companion.getInstance().getContext();
                String clientId = context.getString(R.string.currentAppClientID);

                if(isLinking){
                    // Sign-out happens only after the token has gone to the presenter; if
                    // isLinking is false, the token is ignored.
                    accountLinkingPresenter.linkSocial("GOOGLE", token, clientId);
                    linkingOAuthManager.signOut();
                }

            }

            @Override
            public void onFailure(String errorMessage) {
                // Every failure, not only a cancel, is reported with the same Google Cancel label.
                AuthContainerListener listener = CallbackAuthManager.getCallback();
                if(listener != null){
                    listener.onSuccess("Google Cancel");
                    CallbackAuthManager.clearCallback();
                }
            }
        });
    }

    private static void googleSignInResult(Intent data){
        mActivity.googleOAuthManager.handleSignInResult(data, new GoogleOAuthManager.OnOAuthListener() {
            @Override
            public void onSuccess(String token, String email) {
                Context context = VS.Companion.getInstance().getContext();
                String clientId = context.getString(R.string.currentAppClientID);

                // The token is used only when not linking; the Google session is then signed out
                // through the same manager.
                if(!isLinking){
                    loginPresenter.sigInSocial("GOOGLE", token, clientId);
                    mActivity.googleOAuthManager.signOut();
                }

            }

            @Override
            public void onFailure(String errorMessage) {
                Log.d("VIHUB", "LOGIN WITH GOOGLE FAIL::"+errorMessage);
                AuthContainerListener listener = CallbackAuthManager.getCallback();
                if(listener != null){
                    listener.onSuccess("Google Cancel");
                    CallbackAuthManager.clearCallback();
                }
            }
        });
    }

    private static void googleSignInResultContainer(Intent data){
        authContainerActivity.googleOAuthManager.handleSignInResult(data, new GoogleOAuthManager.OnOAuthListener() {
            @Override
            public void onSuccess(String token, String email) {
                Context context = VS.Companion.getInstance().getContext();
                String clientId = context.getString(R.string.currentAppClientID);

                if(!isLinking){
                    loginPresenter.sigInSocial("GOOGLE", token, clientId);
                    authContainerActivity.googleOAuthManager.signOut();
                }

            }

            @Override
            public void onFailure(String errorMessage) {
                Log.d("VIHUB", "LOGIN WITH GOOGLE FAIL 123::"+errorMessage);
                AuthContainerListener listener = CallbackAuthManager.getCallback();
                if(listener != null){
                    listener.onSuccess("Google Cancel");
                    CallbackAuthManager.clearCallback();
                }
            }
        });
    }

    public static void onLogout(){
        LoginManager.getInstance().logOut();
        // Ends both the Facebook session and the Google session of the login screen's manager;
        // onLogoutContainer does the same for the container.
        mActivity.googleOAuthManager.signOut();
    }

    public static void onLogoutContainer(){
        LoginManager.getInstance().logOut();
        authContainerActivity.googleOAuthManager.signOut();
    }

    public static void onCancel(){
        // Removes the Facebook callback from the CallbackManager; later Facebook results go
        // unhandled until a getInstance call registers it again.
        LoginManager.getInstance().unregisterCallback(mcallbackManager);
    }

    public static void onPlayNow(){
        try{
            Context context = VS.Companion.getInstance().getContext();
            String clientId = context.getString(R.string.currentAppClientID);

            String adID = VS.Companion.getAdID();
            String androidId = Settings.Secure.getString(VS.Companion.getInstance().getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            // The advertising ID is preferred; a null or empty one falls back to ANDROID_ID, so an
            // empty adID sends the ANDROID_ID value.
            String deviceId = adID == null || adID.isEmpty() ? androidId : adID;

            // Uses loginPresenter, which only the login overloads create; any exception here is
            // logged and nothing is sent.
            loginPresenter.playNow(clientId, deviceId);
        }catch (Exception e){
            Log.e("VIHUB", "onPlayNow()::"+e.getMessage());
        }
    }

}
