/*
 * Drives linking and unlinking of Facebook and Google accounts for the signed-in user from a host
 * activity, keeping all state in static fields. getInstance must run first: it binds the activity,
 * builds the progress dialog, presenter and login clients, and attaches an observer to
 * CallbackEventBus. The link or unlink type is saved to preferences under account_link, then read
 * back after any password check or confirmation screen returns through a bus event. Server results
 * come back from the presenter as bus events, which the observer turns into toasts, dialog
 * dismissal and a profile refresh; onDestroy detaches it.
 */
package vn.garritia.sdk.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.Observer;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;

import java.util.Arrays;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.GoogleOAuthManager;
import vn.garritia.sdk.data.model.account.EventBusEnum;
import vn.garritia.sdk.data.model.account.SocialType;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.data.model.account.UserSocialInfo;
import vn.garritia.sdk.eventBus.CallbackEventBus;
import vn.garritia.sdk.helpers.dialog.DialogHelper;
import vn.garritia.sdk.ui.account.activity.AccountLinkingActivity;
import vn.garritia.sdk.ui.account.activity.AccountPasswordVerifyActivity;
import vn.garritia.sdk.ui.account.activity.CustomConfirmActivity;
import vn.garritia.sdk.ui.auth.listener.AuthContainerListener;
import vn.garritia.sdk.ui.auth.utils.CallbackAuthManager;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.ui.widget.ProgressDialog;

public final class AccountLinkingHelper {
    public static AccountLinkingActivity accountLinkingActivity;

    public static AccountLinkingHelperPresenter accountLinkingHelperPresenter;
    public static Activity mActivity;
    public static CallbackManager callbackManager;
    public static GoogleOAuthManager googleOAuthManager;
    private static ActivityResultLauncher<Intent> resultGoogleSignIn;

    private static ProgressDialog progressDialog;
    /**
     * Request code passed to startActivityForResult for Google sign-in; onActivityResult uses it
     * to keep the Google result away from the Facebook callback manager.
     */
    private static final int RC_GOOGLE_SIGN_IN = 1001;

    /**
     * Runs on the main thread for each event set on the bus; the branches are separate ifs, but an
     * event string matches at most one of them. A null event, as posted by getInstance to clear
     * the last value, is ignored.
     */
    private static final Observer<String> observer = event -> {
        if (event == null) return;

        if (event.equals(EventBusEnum.LinkAccFailMain.toString())) {
            if (progressDialog != null) progressDialog.dismiss();
        }

        // Posted after password verification for a link: the saved type is read again so the
        // social login starts, and the profile is refreshed from the server.
        if (event.equals(EventBusEnum.VerifyPassLinkSuccessMain.toString())) {
            handleLinkAccount();
            if (progressDialog != null) progressDialog.dismiss();
            getUserDetail();
        }

        if (event.equals(EventBusEnum.LinkAccountFailMain.toString())) {

            // A 404 or 409 failure from the presenter: error toast, then a profile refresh so the
            // stored social flags match the server.
            CustomToast.showToast(VS.Companion.getInstance().getContext(), VS.Companion.getStringResource(R.string.msg_account_link_err), CustomToast.ERROR);
            if (progressDialog != null) progressDialog.dismiss();
            getUserDetail();
        }

        if (event.equals(EventBusEnum.LinkAccSuccessMain.toString())) {
            // Handler() binds to the current thread's looper, here the main one since LiveData
            // observers run there, so handleUnlink runs 100 ms later on the main thread.
            new Handler().postDelayed(AccountLinkingHelper::handleUnlink, 100);
        }

        // The password is already verified, so checkUnlinkValid is skipped and the unlink request
        // goes straight out.
        if (event.equals(EventBusEnum.VerifyPassUnlinkSuccessMain.toString())) {
            unLinkSocial();
        }

        // After a successful link the refreshed profile replaces user_object, so the connected
        // flags read by checkUnlinkValid reflect the new link.
        if (event.equals(EventBusEnum.LinkAccountSuccessMain.toString())) {
            Context mContext = VS.Companion.getInstance().getContext();
            CustomToast.showToast(mContext, mContext.getString(R.string.msg_link_account_scc), CustomToast.SUCCESS);
            if (progressDialog != null) progressDialog.dismiss();
            getUserDetail();
        }

        if (event.equals(EventBusEnum.UnlinkAccountSuccessMain.toString())) {
            Context mContext = VS.Companion.getInstance().getContext();
            CustomToast.showToast(mContext, mContext.getString(R.string.msg_unlink_account_scc), CustomToast.SUCCESS);
            if (progressDialog != null) progressDialog.dismiss();
            getUserDetail();
        }
    };

    /**
     * Resets every static field on each call, so the activity passed last is the one all later
     * calls launch screens from; the returned object holds no state of its own.
     */
    public static AccountLinkingHelper getInstance(Activity fActivity) {
        mActivity = fActivity;
        progressDialog = new ProgressDialog(mActivity);
        accountLinkingHelperPresenter = new AccountLinkingHelperPresenter();

        Context mContext = VS.Companion.getInstance().getContext();
        googleOAuthManager = new GoogleOAuthManager(mContext);
        accountLinkingActivity = new AccountLinkingActivity();

        callbackManager = CallbackManager.Factory.create();
        // Registers the Facebook callback on the callback manager just created; onActivityResult
        // must forward results to that same manager.
        InitFbLogin();

        // Adding an already attached observer again is a no-op, but re-registering after onDestroy
        // would replay the last event posted on the bus, so that event is cleared first.
        CallbackEventBus.post(null);
        CallbackEventBus.getEvents().observeForever(observer);
        return new AccountLinkingHelper();
    }

    /**
     * The refreshed profile is written to preferences under user_object, which checkHasLogin,
     * checkLinkValid and checkUnlinkValid read.
     */
    private static void getUserDetail() {
        accountLinkingHelperPresenter.getUserDetail();
    }


    private static void InitFbLogin() {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // The token is copied into a String before logOut below, so clearing the Facebook
                // session does not change what the presenter sends.
                String accessToken = loginResult.getAccessToken().getToken();
                String currentAppClientID = VS.Companion.getInstance().getContext().getString(R.string.currentAppClientID);

                if (progressDialog != null) progressDialog.show();
                accountLinkingHelperPresenter.linkSocial("FACEBOOK", accessToken, currentAppClientID);
                LoginManager.getInstance().logOut();
            }

            @Override
            public void onCancel() {
                if (progressDialog != null) progressDialog.dismiss();
            }

            @Override
            public void onError(FacebookException error) {

                CustomToast.showToast(VS.Companion.getInstance().getContext(), error.getMessage(), CustomToast.ERROR);

                if (progressDialog != null) progressDialog.dismiss();
            }
        });
    }

    private static void onFacebookLinking() {
        // Requests the email and public_profile permissions; the outcome reaches the callback
        // registered in InitFbLogin once onActivityResult forwards it.
        LoginManager.getInstance().logIn(mActivity, Arrays.asList("email", "public_profile"));
    }


    private static void initGoogleLinking() {
        Intent signInIntent = googleOAuthManager.getSignInIntent();
        // The result arrives in the host activity's onActivityResult, which must call this class's
        // static onActivityResult with request code 1001.
        mActivity.startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
    }

    private static void googleLinkingResult(Intent data) {

        googleOAuthManager.handleSignInResult(data, new GoogleOAuthManager.OnOAuthListener() {
            @Override
            public void onSuccess(String token, String email) {
                String currentAppClientID = VS.Companion.getInstance().getContext().getString(R.string.currentAppClientID);

                progressDialog.show();
                accountLinkingHelperPresenter.linkSocial("GOOGLE", token, currentAppClientID);
                googleOAuthManager.signOut();
            }

            @Override
            public void onFailure(String error) {
                // On failure no link request is sent; the pending auth callback, if any, gets the
                // text Google Cancel once and is then cleared so it cannot fire again.
                AuthContainerListener mAuthListener = CallbackAuthManager.getCallback();
                if (mAuthListener != null) {
                    mAuthListener.onSuccess("Google Cancel");
                    CallbackAuthManager.clearCallback();
                }
            }
        });
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful Google result carrying data is handled here; everything else,
        // including a cancelled Google sign-in, goes to the Facebook callback manager.
        if (requestCode == RC_GOOGLE_SIGN_IN && resultCode == Activity.RESULT_OK && data != null) {
            googleLinkingResult(data);
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void linkAccount(String type) {

        // The type is saved before validation because the link may resume later from a bus event
        // after password verification, and handleLinkAccount reads it only from preferences.
        VS.Companion.getInstance().getPref().saveString("account_link", type);

        if (!checkLinkValid()) return;

        handleLinkAccount();
    }

    /**
     * Returns true only when a user is stored and still has the default password; a user with a
     * custom password is sent to AccountPasswordVerifyActivity with type linkAccount, and linking
     * waits for VerifyPassLinkSuccessMain.
     */
    private static boolean checkLinkValid() {
        // checkHasLogin returns true when no user is stored, after it has shown an error toast.
        if (checkHasLogin(true)) return false;

        String userJson = VS.Companion.getInstance().getPref().getString("user_object", "");
        UserProfile currentUser = new Gson().fromJson(userJson, UserProfile.class);
        if (currentUser == null) return false;

        boolean isDefaultPassword = currentUser.getData().getIsDefaultPw();

        if (!isDefaultPassword) {
            // User has their own password: verify it before linking
            Intent intent = new Intent(mActivity, AccountPasswordVerifyActivity.class);
            intent.putExtra("activity", "accountLinkingMain");
            intent.putExtra("type", "linkAccount");

            mActivity.startActivity(intent);
            return false;
        }
        return true;
    }

    private static void handleLinkAccount() {
        // Matches the exact strings FACEBOOK and GOOGLE; any other saved value, including the
        // empty default, starts nothing.
        String linkType = VS.Companion.getInstance().getPref().getString("account_link", "");

        if (linkType.equals("FACEBOOK")) {
            onFacebookLinking();
        }

        if (linkType.equals("GOOGLE")) {
            initGoogleLinking();
        }
    }

    public void unlinkAccount(String type) {
        VS.Companion.getInstance().getPref().saveString("account_link", type);
        // The confirm screen is launched with activity accountLinkingMain; this class continues
        // the unlink only when the observer receives LinkAccSuccessMain.
        confirmRequestUnlink();
    }

    private static void confirmRequestUnlink() {

        if (checkHasLogin(false)) return;

        final String msg = mActivity.getString(R.string.msg_unlink_account_request);
        Intent intent = new Intent(mActivity, CustomConfirmActivity.class);
        intent.putExtra("msg", msg);
        intent.putExtra("activity", "accountLinkingMain");

        mActivity.startActivity(intent);
    }

    /**
     * Returns true when the user is not signed in: an empty user_object makes Gson return null,
     * and the toast picks the link or unlink message from isLink.
     */
    private static boolean checkHasLogin(boolean isLink) {
        String userJson = VS.Companion.getInstance().getPref().getString("user_object", "");
        UserProfile currentUser = new Gson().fromJson(userJson, UserProfile.class);

        if (currentUser == null) {
            Context mContext = VS.Companion.getInstance().getContext();
            final String msgLink = VS.Companion.getStringResource(R.string.msg_check_login_link_account);
            final String msg = isLink ? msgLink : VS.Companion.getStringResource(R.string.msg_check_login_unlink_account);
            CustomToast.showToast(mContext, msg, CustomToast.ERROR);
            return true;
        }
        return false;

    }

    private static void handleUnlink() {
        if (!checkUnlinkValid()) return;

        unLinkSocial();
    }


    /**
     * Decides whether an unlink may be sent now. An empty user_object returns false with no
     * message. A custom password defers to AccountPasswordVerifyActivity with type unlinkAccount.
     * With the default password the request proceeds only when Facebook and Google are both
     * connected or neither is; with exactly one connected, e.g. Facebook connected and Google not,
     * a notice dialog is shown and false is returned.
     */
    private static boolean checkUnlinkValid() {
        boolean isDefaultPassword;
        boolean isLinkFacebook = false;
        boolean isLinkGoogle = false;

        String userJson = VS.Companion.getInstance().getPref().getString("user_object", "");
        if (userJson.isEmpty()) return false;

        UserProfile currentUser = new Gson().fromJson(userJson, UserProfile.class);
        isDefaultPassword = currentUser.getData().getIsDefaultPw();

        // An entry counts only when its type matches and connected is true; later entries can set
        // a flag but never clear it.
        for (UserSocialInfo social : currentUser.getData().getSocialInfo()) {
            if (social.type.equals(SocialType.FACEBOOK.toString()) && social.connected) {
                isLinkFacebook = true;
            }

            if (social.type.equals(SocialType.GOOGLE.toString()) && social.connected) {
                isLinkGoogle = true;
            }
        }

        if (!isDefaultPassword) {
            Intent intent = new Intent(mActivity, AccountPasswordVerifyActivity.class);
            intent.putExtra("activity", "accountLinkingMain");
            intent.putExtra("type", "unlinkAccount");
            mActivity.startActivity(intent);
            return false;
        } else {
            if (isLinkFacebook && isLinkGoogle) {
                return true;
            } else if (!isLinkFacebook && !isLinkGoogle) {
                return true;
            } else {
                DialogHelper.INSTANCE.showCloseDialog(
                    mActivity,
                    mActivity.getString(R.string.lbl_header_dialog_notify),
                    mActivity.getString(R.string.v2_msg_unlink_account_notify),
                    mActivity.getString(R.string.btn_Close)
                );
                return false;
            }
        }
    }

    private static void unLinkSocial() {
        // The provider type comes from preferences, saved by unlinkAccount.
        String linkType = VS.Companion.getInstance().getPref().getString("account_link", "");
        if (progressDialog != null) progressDialog.show();
        accountLinkingHelperPresenter.unlinkSocial(linkType);
    }

    /**
     * Without this call the observer stays attached to the process-wide LiveData and keeps
     * reacting to bus events.
     */
    public static void onDestroy() {
        CallbackEventBus.getEvents().removeObserver(observer);
        Log.i("VIHUB", "AccountLinkingHelper onDestroy");
    }
}
