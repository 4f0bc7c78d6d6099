/*
 * Account hub screen that shows the cached user's name, balance and points, saves the user id and
 * name to preferences, and links each menu row to its account activity. The profile is parsed from
 * the "user_object" JSON in preferences and rendered by onGetUserDetailSuccess. Logout and account
 * locking both remove stored session data, turn off the widget, report REQUEST_LOGOUT_SUCCESS to
 * the SDK result listener and close the host. The host must be an AccountActivity, because the
 * fragment installs an ImageUploadHelper on it.
 */
package vn.garritia.sdk.ui.account.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.CallbackManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.helpers.ImageUploadHelper;
import vn.garritia.sdk.helpers.QuickLoginHelper;
import vn.garritia.sdk.ui.account.activity.AccountActivity;
import vn.garritia.sdk.ui.account.activity.AccountLinkingActivity;
import vn.garritia.sdk.ui.account.activity.AccountVerificationActivity;
import vn.garritia.sdk.ui.account.activity.ChangePassActivity;
import vn.garritia.sdk.ui.account.activity.UpdateAccountActivity;
import vn.garritia.sdk.ui.account.activity.UserProfileActivity;
import vn.garritia.sdk.ui.account.presenter.UserContainerPresenter;
import vn.garritia.sdk.ui.account.view.UserDetailView;
import vn.garritia.sdk.ui.auth.activity.LoginActivity;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.payment.WebViewActivity;
import vn.garritia.sdk.ui.widget.CustomDialog;
import vn.garritia.sdk.ui.widget.CustomNotify;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.ResourceUtils;
import vn.garritia.sdk.utils.TrackingScreenName;
import vn.garritia.sdk.utils.Utils;

public class BindEmailFragment extends BaseFrament<UserContainerPresenter, UserDetailView> implements UserDetailView, ImageUploadHelper.ImageUploadCallback {
    /**
     * Host activity, cast and assigned in onViewCreated; it is null before the view is created.
     */
    AccountActivity activity;

    private View rootView;

    public static BindEmailFragment getInstance() {
        BindEmailFragment fragment = new BindEmailFragment();
        Bundle args = new Bundle();
        args.putString("accContainer", "accContainer");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * All lookups, formatting and listener wiring share one try block. A missing view or a null
     * profile field is logged and leaves the rest of the screen unfilled instead of crashing.
     */
    @Override
    public void onGetUserDetailSuccess(UserProfile data) {
        try {
            TextView txtUsername = rootView.findViewById(R.id.txt_username);
            TextView txtCoin = rootView.findViewById(R.id.txt_coin);
            TextView txtPoint = rootView.findViewById(R.id.txt_point);
            Button txtExit = rootView.findViewById(R.id.btn_exit);
            View txtUserInfo = rootView.findViewById(R.id.txt_user_info);
            View txtChangePass = rootView.findViewById(R.id.txt_change_pass);

            saveUserId(data);

            // The float balance gets digit grouping and no decimals, so fractions are rounded
            // away: in an English locale 1234567.4 becomes "1,234,567 Vixu". The grouping
            // separator follows the default locale.
            float value = data.getData().getBalance();
            String formattedBalance = new DecimalFormat("#,### 'Vixu'").format(value);

            // Points use the same pattern with a Point suffix, so 5000 becomes "5,000 Point".
            long pointVal = data.getData().getPoint();
            String formattedPoint = new DecimalFormat("#,### 'Point'").format(pointVal);

            txtUsername.setText(data.getData().getUsername());
            txtCoin.setText(formattedBalance);
            txtPoint.setText(formattedPoint);

            // The user-info and change-password rows get the same listeners in onViewCreated as
            // well. Setting a listener replaces the earlier one, so the repeat changes nothing.
            txtExit.setOnClickListener(v -> onLogout());
            txtUserInfo.setOnClickListener(v -> onClickUserInfo());
            txtChangePass.setOnClickListener(v -> onClickChangePass());

        } catch (Exception e) {
            Log.e("VIHUB", "USR CONTAINER Fragment 104::" + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes instead of recreating it.
        setRetainInstance(true);
        VS.Companion.getSettings();
    }

    /**
     * Writes the profile's _id to custom_user_id and the username to username, overwriting earlier
     * values each time a profile is shown.
     */
    private void saveUserId(UserProfile data) {
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        String customUserId = data.getData().get_id();
        String username = data.getData().getUsername();

        pref.saveString("custom_user_id", customUserId);
        pref.saveString("username", username);
    }

    /**
     * Shows the failure message and closes the host activity.
     */
    @Override
    public void onGetUserDetailFailed() {
        CustomToast.showToast(getContext(), requireContext().getString(R.string.err_get_user_detail_fail), CustomToast.ERROR);
        onGoBack();
    }

    /**
     * Only 401 is handled, by logging the user out; other codes give no feedback.
     */
    @Override
    public void onGetUserDetailFailed(int errorCode) {
        if (errorCode == 401) {
            CustomToast.showToast(getContext(), requireContext().getString(R.string.msg_err_unauthorized), CustomToast.ERROR);
            onLogout();
        }
    }

    @NonNull
    @Override
    protected UserContainerPresenter providePresenter() {
        return new UserContainerPresenter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_acc_container, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // getUserInfo runs before the host cast, and the cast throws if the host is not an
        // AccountActivity. This fragment is passed twice to the ImageUploadHelper constructor, and
        // its onImageSelected ignores the chosen image.
        super.onViewCreated(view, savedInstanceState);

        getUserInfo();

        activity = (AccountActivity) getActivity();
        activity.imageUploadHelper = new ImageUploadHelper(requireActivity(), this, this);

        backBtn();
        changePassBtn();
        verifyAccountBtn();
        lockAccountBtn();
        updateAccountBtn();
        accountLinkingBtn();
        renderSdkVersion();

        ImageView imageView = rootView.findViewById(R.id.avatar);
        ResourceUtils.setAvatar(requireContext(), imageView);

        // Only company code THS, in any letter case, keeps the user-info row; for any other code,
        // including a missing one, the row is hidden.
        String companyCode = VS.Companion.getInstance().getPref().getString("company_code", "");
        if ("THS".equalsIgnoreCase(companyCode)) {
            kycUserInfoBtn();
        } else {
            rootView.findViewById(R.id.txt_user_info).setVisibility(View.GONE);
        }
    }

    private void getUserInfo() {
        final String userData = VS.Companion.getInstance().getPref().getString("user_object", "");

        if (userData.isEmpty()) {
            return;
        }
        Gson gson = new Gson();
        UserProfile userProfile = gson.fromJson(userData, UserProfile.class);

        onGetUserDetailSuccess(userProfile);
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    // Back button
    private void backBtn() {
        LinearLayout closeBtn = rootView.findViewById(R.id.btn_back);
        closeBtn.setOnClickListener(v -> onGoBack());
    }

    // Change user info
    private void kycUserInfoBtn() {
        View txtChangeUserInfo = rootView.findViewById(R.id.txt_user_info);
        txtChangeUserInfo.setOnClickListener(v -> onClickUserInfo());
    }

    // Change password button
    private void changePassBtn() {
        View txtChangePass = rootView.findViewById(R.id.txt_change_pass);
        txtChangePass.setOnClickListener(v -> onClickChangePass());
    }

    // Verify user button
    private void verifyAccountBtn() {
        View txtVerifyAcc = rootView.findViewById(R.id.txt_acc_verify);
        txtVerifyAcc.setOnClickListener(v -> onClickAccVerify());
    }

    // Account linking button
    private void accountLinkingBtn() {
        View txtAccountLinking = rootView.findViewById(R.id.txt_link_account);
        txtAccountLinking.setOnClickListener(v -> onClickAccLinking());
    }

    // Update account button
    private void updateAccountBtn() {
        View txtUpdateAccount = rootView.findViewById(R.id.txt_user_update);
        txtUpdateAccount.setOnClickListener(v -> onClickUpdateAccount());
    }

    // SDK version label
    private void renderSdkVersion() {
        String versionAndBuildNumber = Utils.getInfoSdk();
        TextView txtSdkVersion = rootView.findViewById(R.id.sdk_version);
        txtSdkVersion.setText(versionAndBuildNumber);
    }


    /**
     * The URL is read once, when the row is wired. hasUrl is false for an empty value or the
     * literal text null, and then confirming the notice does nothing. Every tap logs the
     * CloseAccount event, whether or not the user confirms.
     */
    private void lockAccountBtn() {
        final String closeAccUrl = VS.Companion.getInstance().getPref().getString("url_request_close_account");
        boolean hasUrl = !closeAccUrl.isEmpty() && !closeAccUrl.equals("null");

        View txtLockAccount = rootView.findViewById(R.id.txt_lock_account);
        txtLockAccount.setOnClickListener(v -> {
            CustomNotify customDialogFragment = CustomNotify.newInstance((selectedValue, dialogFragment) -> {
                if (hasUrl) {
                    openWebView(closeAccUrl);
                }
            });
            customDialogFragment.show(getChildFragmentManager(), "handle_notify");

            Utils.logContentViewEvent(TrackingScreenName.CloseAccount.toString());
        });
    }

    /**
     * Opens the given URL in WebViewActivity, started from the host activity.
     */
    private void openWebView(String url) {
        Intent intent = new Intent(requireActivity(), WebViewActivity.class);
        intent.putExtra("url", url);
        requireActivity().startActivity(intent);
    }


    /**
     * When hasPass is false, lockAccount is called directly with the fixed value 123. Otherwise
     * the verify dialog collects a password and hands it to lockAccount.
     */
    @Override
    public void checkHasPassSuccess(Boolean hasPass) {
        final String verifyMsg = getString(R.string.lbl_verify_account);

        if (!hasPass) {
            lockAccount("123");
        } else {
            CustomDialog.verifyDialog(getActivity(), verifyMsg, true, this::lockAccount);
        }
    }

    @Override
    public void lockAccountSuccess() {
        CustomToast.showToast(getContext(), getString(R.string.msg_lock_account_success), CustomToast.SUCCESS);

        VS.Companion.getInstance().getPref().clear();
        VS.HandleResultListener handleResultListener = VS.Companion.getInstance().getHandleResultListener();

        VS.Companion.doTurnOffWidget();
        handleResultListener.onActionComplete(VS.REQUEST_LOGOUT_SUCCESS, "SUCCESS", "Logout Successfull");
        onGoBack();
    }

    @Override
    public void showError(String msg) {
        CustomToast.showToast(getContext(), msg, CustomToast.ERROR);
    }


    /**
     * Registered as a field initializer so it exists before the fragment is created, as the
     * Activity Result API requires. It is used only for UpdateAccountActivity. An OK result with a
     * data intent makes the presenter reload user details; anything else is ignored.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        // Refresh data
                        getPresenter().getUserDetail();
                    }
                }
            });

    /**
     * Started through the launcher rather than startActivity, so that a successful update triggers
     * a refresh.
     */
    private void onClickUpdateAccount() {
        Utils.logContentViewEvent(TrackingScreenName.UpgradeAccountScreen.toString());

        Intent intent = new Intent(getActivity(), UpdateAccountActivity.class);
        activityResultLauncher.launch(intent);
    }

    /**
     * Each of these row handlers logs its screen-view event, then starts its screen without
     * waiting for a result.
     */
    public void onClickUserInfo() {
        Utils.logContentViewEvent(TrackingScreenName.UpdateUserInfoScreen.toString());

        startActivity(new Intent(getActivity(), UserProfileActivity.class));
    }

    public void onClickChangePass() {
        Utils.logContentViewEvent(TrackingScreenName.ChangePassScreen.toString());

        startActivity(new Intent(getActivity(), ChangePassActivity.class));
    }

    public void onClickAccVerify() {
        Utils.logContentViewEvent(TrackingScreenName.VerifyScreen.toString());

        startActivity(new Intent(getActivity(), AccountVerificationActivity.class));
    }

    public void onClickAccLinking() {
        Utils.logContentViewEvent(TrackingScreenName.AccountLinkingScreen.toString());

        startActivity(new Intent(getActivity(), AccountLinkingActivity.class));
    }

    /**
     * Closes the host activity; the null check covers calls made after the fragment is detached.
     */
    public void onGoBack() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /* Handle logout */
    private void onLogout() {
        // Appf tracking
        Map<String, String> params = new HashMap<>();
        // Sends the custom tracking event af_logout with af_success set to 1.
        params.put("af_success", "1");
        VS.Companion.doAFCustomTracking("af_logout", params);

        // Get instance SharedPrefs
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        // Remove user data
        pref.saveString("access_token", null);
        // These lines and access_token above are overwritten with null, covering the tokens, their
        // expiry values and the stored purchase response. Other preferences, such as username and
        // custom_user_id, are kept.
        pref.saveString("expires_in", null);
        pref.saveString("refresh_token", null);
        pref.saveString("refresh_expires_in", null);
        pref.saveString("iap_json_response", null);

        // Clear current session
        CallbackManager callbackManager = CallbackManager.Factory.create();
        // The quick-login helper is obtained with a new LoginActivity object and a fresh Facebook
        // CallbackManager before its static onLogout is called.
        QuickLoginHelper.getInstance(new LoginActivity(), callbackManager);
        QuickLoginHelper.onLogout();

        VS.Companion.doTurnOffWidget();
        VS.Companion.doLogout();
        VS.Companion.getInstance().getHandleResultListener().onActionComplete(VS.REQUEST_LOGOUT_SUCCESS, "SUCCESS", "Logout Successfull");

        // The host receives RESULT_OK with an empty intent so its caller sees the logout, and then
        // closes. When the fragment is detached, only the preference and SDK steps above take
        // effect.
        if (getActivity() != null) {
            Intent handleResultIntent = new Intent();
            getActivity().setResult(Activity.RESULT_OK, handleResultIntent);

            getActivity().finish();
        }
    }


    /**
     * Wraps the password in a one-entry map for the presenter's lockAccount. It receives either
     * the dialog input or 123 from checkHasPassSuccess.
     */
    private void lockAccount(String pwd) {
        Map<String, String> params = new HashMap<>();
        params.put("password", pwd);
        getPresenter().lockAccount(params);
    }

    /**
     * Required by ImageUploadHelper.ImageUploadCallback; the selected image is ignored here.
     */
    @Override
    public void onImageSelected(Uri imageUri) throws IOException {}

}
