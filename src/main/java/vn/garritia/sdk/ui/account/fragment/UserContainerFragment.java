/*
 * Shows the signed-in account screen. It first fills the username, balance and points from the
 * profile JSON cached under "user_object", then wires each menu row to open another account
 * activity, and reacts to the UserDetailView callbacks that the presenter sends. The presenter's
 * getUserDetail reloads the profile only after the update-account screen returns RESULT_OK with
 * data, and each successful load re-runs the same rendering and saves the user id and username.
 * Logout and account locking both drop stored session data, turn off the widget, report
 * REQUEST_LOGOUT_SUCCESS to the host's result listener and finish the hosting activity. The host
 * must be an AccountActivity, because onViewCreated casts to it and installs an ImageUploadHelper
 * on it.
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
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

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

public class UserContainerFragment extends BaseFrament<UserContainerPresenter, UserDetailView> implements UserDetailView, ImageUploadHelper.ImageUploadCallback {

    /**
     * Set in onCreateView. Every findViewById in this class reads through it, so no view wiring
     * may run before inflation.
     */
    private View rootView;
    /**
     * Set by the cast in onViewCreated. A host of any other type throws ClassCastException there.
     */
    AccountActivity activity;

    /**
     * Registered as a field initializer because the result API requires registration before the
     * fragment is created. Only onClickUpdateAccount launches through it, so only that screen
     * returning RESULT_OK with a non-null intent triggers a profile refresh.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null) {
                        getPresenter().getUserDetail();
                    }
                }
            });

    /**
     * Attaches a marker argument whose key and value are both "accContainer". Nothing in this
     * class reads it back.
     */
    public static UserContainerFragment getInstance() {
        UserContainerFragment userDetailFragment = new UserContainerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("accContainer", "accContainer");
        userDetailFragment.setArguments(bundle);
        return userDetailFragment;
    }

    /**
     * Renders a profile and rewires the exit, user-info and change-password rows. It runs both
     * from the cached JSON at view creation and from a presenter refresh, so each listener is
     * simply replaced by an equal one. Any exception, for example a null data block or a missing
     * view, is only logged, and the screen keeps what it already showed.
     */
    @Override
    public void onGetUserDetailSuccess(UserProfile data) {
        try {
            TextView txtUsername = rootView.findViewById(R.id.txt_username);
            TextView txtCoin = rootView.findViewById(R.id.txt_coin);
            TextView txtTotalPoint = rootView.findViewById(R.id.txt_point);
            Button btnExit = rootView.findViewById(R.id.btn_exit);
            View txtUserInfo = rootView.findViewById(R.id.txt_user_info);
            View txtChangePass = rootView.findViewById(R.id.txt_change_pass);

            // Saved before any formatting, so the id and username are stored even if a later step
            // throws.
            saveUserId(data);

            float balance = data.getData().getBalance();
            // Grouped digits, no decimals, and a quoted literal suffix: a balance of 1234567.0 is
            // shown as "1,234,567 Vixu".
            DecimalFormat decimalFormat = new DecimalFormat("#,### 'Vixu'");
            String formattedVal = decimalFormat.format(balance);

            long point = data.getData().getPoint();
            // Same pattern for the long point count: 25000 becomes "25,000 Point".
            DecimalFormat decimalFormatPoint = new DecimalFormat("#,### 'Point'");
            String formattedPoint = decimalFormatPoint.format(point);

            txtUsername.setText(data.getData().getUsername());
            txtCoin.setText(formattedVal);
            txtTotalPoint.setText(formattedPoint);

            btnExit.setOnClickListener(v -> {
                onLogout();
            });

            txtUserInfo.setOnClickListener(view -> onClickUserInfo());

            txtChangePass.setOnClickListener(view -> onClickChangePass());

        } catch (Exception e) {
            Log.e("VIHUB", "USR CONTAINER Fragment 104::" + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object and its fields across configuration changes instead of
        // recreating it.
        setRetainInstance(true);
        VS.Companion.getSettings();
    }

    /**
     * Overwrites the stored "custom_user_id" and "username" with the profile's id and username.
     */
    private void saveUserId(UserProfile userProfile) {
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        String userId = userProfile.getData().get_id();
        String username = userProfile.getData().getUsername();

        pref.saveString("custom_user_id", userId);
        pref.saveString("username", username);
    }


    @Override
    public void onGetUserDetailFailed() {
        // A generic failure shows an error toast and then finishes the host activity.
        // requireContext throws IllegalStateException if the fragment is already detached when
        // this arrives.
        CustomToast.showToast(getContext(), requireContext().getString(R.string.err_get_user_detail_fail), CustomToast.ERROR);
        onGoBack();
    }

    @Override
    public void onGetUserDetailFailed(int errCode) {
        // Only 401 is acted on: it shows an unauthorized toast and runs the full logout. Every
        // other code is ignored here.
        if (errCode == 401) {
            CustomToast.showToast(getContext(), requireContext().getString(R.string.msg_err_unauthorized), CustomToast.ERROR);
            onLogout();
        }
    }

    @Override
    protected UserContainerPresenter providePresenter() {
        return new UserContainerPresenter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the framework adds the returned view to container.
        rootView = inflater.inflate(R.layout.fragment_acc_container, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Renders from the cache first, before the host cast and the row wiring below.
        getUserInfo();

        activity = (AccountActivity) getActivity();

        // This fragment is passed twice, and it implements ImageUploadCallback, whose
        // onImageSelected is empty here.
        activity.imageUploadHelper = new ImageUploadHelper(requireActivity(), this, this);
        backBtn();
        changePassBtn();
        verifyAccountBtn();
        lockAccountBtn();
        updateAccountBtn();
        accountLinkingBtn();
        renderSdkVersion();
        ResourceUtils.setAvatar(requireContext(), rootView.findViewById(R.id.avatar));

        // A missing company code defaults to empty, which hides the user-info row.
        String company_code = VS.Companion.getInstance().getPref().getString("company_code", "");

        // Case-insensitive match against one fixed code. Any other code hides the row; a match
        // attaches its click listener.
        if (!"THS".equalsIgnoreCase(company_code))
            rootView.findViewById(R.id.txt_user_info).setVisibility(View.GONE);
        else
            kycUserInfoBtn();
    }

    /**
     * Reads the profile JSON that AccountLinkingPresenter stores under "user_object" after a
     * successful fetch, and renders it without a network call. An empty string means nothing is
     * cached, so the labels keep their layout defaults.
     */
    private void getUserInfo() {
        String userInfo = VS.Companion.getInstance().getPref().getString("user_object", "");
        if (userInfo.isEmpty()) {
            return;
        }
        UserProfile userProfile = new Gson().fromJson(userInfo, UserProfile.class);
        onGetUserDetailSuccess(userProfile);
    }

    @Override
    public void onImageSelected(Uri imageUri) throws IOException {
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    private void backBtn() {
        rootView.findViewById(R.id.btn_back).setOnClickListener(view -> onGoBack());
    }

    private void kycUserInfoBtn() {
        rootView.findViewById(R.id.txt_user_info).setOnClickListener(view -> onClickUserInfo());
    }

    private void changePassBtn() {
        rootView.findViewById(R.id.txt_change_pass).setOnClickListener(view -> onClickChangePass());
    }

    private void verifyAccountBtn() {
        rootView.findViewById(R.id.txt_acc_verify).setOnClickListener(view -> onClickAccVerify());
    }

    private void accountLinkingBtn() {
        rootView.findViewById(R.id.txt_link_account).setOnClickListener(view -> onClickAccLinking());
    }

    private void updateAccountBtn() {
        rootView.findViewById(R.id.txt_user_update).setOnClickListener(view -> onClickUpdateAccount());
    }

    private void renderSdkVersion() {
        String sdkInfo = Utils.getInfoSdk();
        TextView sdkVersion = rootView.findViewById(R.id.sdk_version);
        sdkVersion.setText(sdkInfo);
    }

    /**
     * The close-account URL is read once, when the view is created. It counts as usable only if it
     * is non-empty and not the literal string "null". Every tap shows the confirmation dialog and
     * logs a view event. Confirming opens the page only for a usable URL; otherwise the dialog
     * callback returns without acting.
     */
    private void lockAccountBtn() {
        String urlRequestCloseAcc = VS.Companion.getInstance().getPref().getString("url_request_close_account");
        boolean isValidRequestUrl = !urlRequestCloseAcc.isEmpty() && !urlRequestCloseAcc.equals("null");

        rootView.findViewById(R.id.txt_lock_account).setOnClickListener(view -> {

            CustomNotify customNotify = CustomNotify.newInstance(((selectedValue, dialogFragment) -> {
                if (!isValidRequestUrl) return;
                openWebView(urlRequestCloseAcc);
            }));
            customNotify.show(getChildFragmentManager(), "handle_notify");
            Utils.logContentViewEvent(TrackingScreenName.CloseAccount.toString());
        });
    }

    /**
     * Passes the URL as the "url" extra and starts WebViewActivity from the host with plain
     * startActivity, so returning from it triggers no refresh.
     */
    private void openWebView(String urlRequestCloseAcc) {
        Intent intent = new Intent(requireActivity(), WebViewActivity.class);
        intent.putExtra("url", urlRequestCloseAcc);
        requireActivity().startActivity(intent);
    }

    /**
     * An account without a password sends the lock request at once with a fixed value. An account
     * with a password is first asked for it in the verify dialog, and the request uses whatever is
     * entered.
     */
    @Override
    public void checkHasPassSuccess(Boolean hasPassword) {
        String lbl = getString(R.string.lbl_verify_account);
        if (!hasPassword) {
            lockAccount("123");
        } else {
            CustomDialog.verifyDialog(getActivity(), lbl, true, (password) -> lockAccount(password));
        }
    }

    /**
     * Wipes all SDK preferences, not just the tokens, then turns off the widget, reports
     * REQUEST_LOGOUT_SUCCESS and finishes the host. Unlike onLogout, it sets no activity result
     * and does not call QuickLoginHelper.onLogout.
     */
    @Override
    public void lockAccountSuccess() {
        CustomToast.showToast(getContext(), getString(R.string.msg_lock_account_success), CustomToast.SUCCESS);
        VS.Companion.getInstance().getPref().clear();
        VS.HandleResultListener resultListener = VS.Companion.getInstance().getHandleResultListener();
        VS.Companion.doTurnOffWidget();
        resultListener.onActionComplete(VS.REQUEST_LOGOUT_SUCCESS, "SUCCESS", "Logout Successfull");
        onGoBack();
    }

    @Override
    public void showError(String errMsg) {
        CustomToast.showToast(getContext(), errMsg, CustomToast.ERROR);
    }

    /**
     * The only row launched through activityResultLauncher, so a successful update reloads the
     * profile. The other rows use plain startActivity.
     */
    private void onClickUpdateAccount() {
        Utils.logContentViewEvent(TrackingScreenName.UpgradeAccountScreen.toString());
        Intent intent = new Intent(getActivity(), UpdateAccountActivity.class);
        activityResultLauncher.launch(intent);
    }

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
     * Finishes the host only while the fragment is attached; after detach it does nothing.
     */
    public void onGoBack() {
        if (getActivity() != null)
            getActivity().finish();
    }

    /**
     * Sends an "af_logout" tracking event with af_success=1. It then nulls the access and refresh
     * tokens, their expiries and the stored IAP response, leaving other preferences such as
     * "user_object" in place. Next it signs out of quick login, turns off the widget, runs the SDK
     * logout and notifies the host listener. It finishes by setting RESULT_OK on the host activity
     * and closing it.
     */
    private void onLogout() {
        Map<String, String> afLogoutParams = new HashMap<>();
        afLogoutParams.put("af_success", "1");
        VS.Companion.doAFCustomTracking("af_logout", afLogoutParams);
        PreferenceUtils sdkPref = VS.Companion.getInstance().getPref();

        sdkPref.saveString("access_token", null);
        sdkPref.saveString("expires_in", null);
        sdkPref.saveString("refresh_token", null);
        sdkPref.saveString("refresh_expires_in", null);
        sdkPref.saveString("iap_json_response", null);

        CallbackManager callbackManager = CallbackManager.Factory.create();


        // QuickLoginHelper is initialised with a new LoginActivity instance and a fresh Facebook
        // CallbackManager before its static onLogout is called.
        QuickLoginHelper.getInstance(new LoginActivity(), callbackManager);
        QuickLoginHelper.onLogout();
        VS.Companion.doTurnOffWidget();

        VS.Companion.doLogout();
        VS.HandleResultListener resultListener = VS.Companion.getInstance().getHandleResultListener();
        resultListener.onActionComplete(VS.REQUEST_LOGOUT_SUCCESS, "SUCCESS", "Logout Successfull");

        // The empty RESULT_OK intent reports success to whoever started the host activity.
        if (getActivity() != null) {
            Intent resultIntent = new Intent();
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
            getActivity().finish();
        }
    }

    /**
     * Wraps the password in a single-entry map under the key "password" and passes it to the
     * presenter's lockAccount.
     */
    private void lockAccount(String password) {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("password", password);
        getPresenter().lockAccount(dataMap);
    }
}
