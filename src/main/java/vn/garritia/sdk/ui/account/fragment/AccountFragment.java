/*
 * Shows the account hub screen and runs its actions through a UserContainerPresenter. When the
 * view is created, it binds the profile cached as JSON in preferences. It then fills one or two
 * row layouts with menu buttons that navigate inside the nav graph, with the buttons and their
 * order chosen by the stored company code. Presenter results return through the UserDetailView
 * callbacks: a profile rebinds the sign-out and user-info taps, a 401 logs out, and a successful
 * account lock clears preferences and finishes the host activity.
 */
package vn.garritia.sdk.ui.account.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.facebook.CallbackManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.helpers.ImageUploadHelper;
import vn.garritia.sdk.helpers.QuickLoginHelper;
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
import vn.garritia.sdk.ui.widget.CustomTextButton;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.TrackingScreenName;
import vn.garritia.sdk.utils.Utils;

public class AccountFragment extends BaseFrament<UserContainerPresenter, UserDetailView>
        implements UserDetailView, ImageUploadHelper.ImageUploadCallback {
    /**
     * Set in onCreateView and used for every view lookup, so binding methods must run after
     * inflation; a retained instance gets a new view each time onCreateView runs.
     */
    private View rootView;


    public static AccountFragment getInstance() {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        args.putString("accContainer", "accContainer");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registered as a field initializer because AndroidX requires registration before the fragment
     * is created. Only RESULT_OK with a non-null data intent asks the presenter to reload the
     * profile; a cancel, or OK without data, leaves the screen unchanged.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            getPresenter().getUserDetail();
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account, container, false);
        return rootView;
    }

    /**
     * Reached both from the presenter and from getUserInfo with the cached profile. The id and
     * name are stored before the listeners are set, so if saving throws, for example on a profile
     * without data, neither tap is bound and the error is only logged.
     */
    @Override
    public void onGetUserDetailSuccess(UserProfile userDetail) {
        try {
            LinearLayout btnLogOut = rootView.findViewById(R.id.btn_sign_out);
            View txtUserInfo = rootView.findViewById(R.id.txt_user_info);
            saveUserId(userDetail);
            btnLogOut.setOnClickListener(v -> onLogout());
            txtUserInfo.setOnClickListener(v -> onClickUserInfo());
        } catch (Exception e) {
            Log.e("VIHUB", "USR CONTAINER Fragment 104::" + e.getMessage());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object and its fields across configuration changes; onCreate is then skipped,
        // but onCreateView still runs and replaces rootView.
        setRetainInstance(true);
        VS.Companion.getSettings();
    }

    /**
     * Stores the profile's id under custom_user_id and its username under username; a profile
     * whose getData() is null throws here and the caller catches it.
     */
    private void saveUserId(UserProfile userDetail) {
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        String id = userDetail.getData().get_id();
        String userName = userDetail.getData().getUsername();
        pref.saveString("custom_user_id", id);
        pref.saveString("username", userName);
    }

    @Override
    public void onGetUserDetailFailed() {
        // Shows the error and then closes the host activity, so a failed profile load leaves the
        // account screen.
        CustomToast.showToast(getContext(), requireContext().getString(R.string.err_get_user_detail_fail), CustomToast.ERROR);
        onGoBack();
    }

    @Override
    public void onGetUserDetailFailed(int status) {
        // Only 401 is handled: after the toast the user is logged out; any other status is ignored
        // here.
        if (status == 401) {
            CustomToast.showToast(getContext(), requireContext().getString(R.string.msg_err_unauthorized), CustomToast.ERROR);
            onLogout();
        }
    }

    @Override
    protected UserContainerPresenter providePresenter() {
        return new UserContainerPresenter();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cached profile is bound first, so sign-out and user-info work without waiting for a
        // presenter call.
        getUserInfo();

        LinearLayout viewRow1 = rootView.findViewById(R.id.view_row_1);
        LinearLayout viewRow2 = rootView.findViewById(R.id.view_row_2);
        // Layouts with both rows get two rows; otherwise the layout must provide view_row_single.
        // For company code THS, in any letter case, row 1 gets bind email, link social and close
        // account, and row 2 gets KYC and change password. Any other code, including the empty
        // default or null, gives row 1 bind email and link social, and row 2 change password and
        // close account.
        if (viewRow1 != null && viewRow2 != null) {
            String companyCode = VS.Companion.getInstance().getPref().getString("company_code", "");

            if ("THS".equalsIgnoreCase(companyCode)) {
                addButtonBindEmail(viewRow1);
                addButtonLinkSocial(viewRow1);
                addButtonCloseAccount(viewRow1);
                addButtonKyc(viewRow2);
                addButtonChangePassword(viewRow2);
            } else {
                addButtonBindEmail(viewRow1);
                addButtonLinkSocial(viewRow1);
                addButtonChangePassword(viewRow2);
                addButtonCloseAccount(viewRow2);
            }
        } else {
            LinearLayout viewSingle = rootView.findViewById(R.id.view_row_single);

            String companyCode = VS.Companion.getInstance().getPref().getString("company_code", "");

            // In the single row the KYC button appears only for THS, placed second, right after
            // bind email.
            addButtonBindEmail(viewSingle);
            if ("THS".equalsIgnoreCase(companyCode))
                addButtonKyc(viewSingle);
            addButtonLinkSocial(viewSingle);
            addButtonChangePassword(viewSingle);
            addButtonCloseAccount(viewSingle);
        }
    }

    private void addButtonChangePassword(LinearLayout viewChangePass) {
        AccountFragment.addButtonToLayout(viewChangePass, getContext(), getString(R.string.lbl_change_pass), v -> {
            Utils.logContentViewEvent(TrackingScreenName.ChangePassScreen.toString());
            // findNavController throws IllegalStateException unless this fragment sits inside a
            // NavHostFragment, so every menu button depends on the nav host; the screen-view event
            // is logged before navigating.
            NavController navController = NavHostFragment.findNavController(this);
            navController.navigate(R.id.changePasswordFragment);
        });
    }

    private void addButtonKyc(LinearLayout viewVerification) {
        AccountFragment.addButtonToLayout(viewVerification, getContext(), getString(R.string.lbl_container_acc_info), v -> {
            Utils.logContentViewEvent(TrackingScreenName.UpdateUserInfoScreen.toString());
            NavController navController = NavHostFragment.findNavController(this);
            navController.navigate(R.id.userProfileFragment);
        });
    }

    private void addButtonCloseAccount(LinearLayout viewCloseAccount) {
        // The preferences object is taken when the button is built, but the URL is read on each
        // click, so a URL saved after setup is still used.
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        AccountFragment.addButtonToLayout(viewCloseAccount, getContext(), getString(R.string.lbl_container_account_lock), v -> {
            String urlCloseAcc = pref.getString("url_request_close_account");
            // A page is opened only for a non-empty URL that is not the text null; for example, a
            // stored "null" sends the click to the in-app lock flow instead.
            boolean canOpenUrl = !urlCloseAcc.isEmpty() && !urlCloseAcc.equals("null");
            rootView.findViewById(R.id.txt_lock_account);
            // The notice is always shown; its callback opens the web page when a URL is set, and
            // otherwise locks the account here (password check, then the block call).
            CustomNotify.newInstance(((selectedValue, dialogFragment) -> {
                        if (canOpenUrl) {
                            openWebView(urlCloseAcc);
                        } else {
                            getPresenter().checkHasPass();
                        }
                    })
            ).show(getChildFragmentManager(), "handle_notify");
            Utils.logContentViewEvent(TrackingScreenName.CloseAccount.toString());
        });
    }

    private void addButtonLinkSocial(LinearLayout viewLinkAcc) {
        AccountFragment.addButtonToLayout(viewLinkAcc, getContext(), getString(R.string.lbl_container_link_account), v -> {
            Utils.logContentViewEvent(TrackingScreenName.AccountLinkingScreen.toString());
            NavController navController = NavHostFragment.findNavController(this);
            navController.navigate(R.id.accountLinkingFragment);
        });
    }

    private void addButtonBindEmail(LinearLayout viewBindEmail) {
        AccountFragment.addButtonToLayout(viewBindEmail, getContext(), getString(R.string.lbl_container_acc_update), v -> {
            Utils.logContentViewEvent(TrackingScreenName.UpgradeAccountScreen.toString());
            NavController navController = NavHostFragment.findNavController(this);
            navController.navigate(R.id.updateAccountFragment);
        });
    }

    private void backBtn() {
    }

    /**
     * Rebinds from the profile JSON cached under user_object, with no presenter call. An empty
     * value returns early and leaves sign-out and user-info unbound; a value Gson cannot parse
     * throws JsonSyntaxException, which is not caught here.
     */
    private void getUserInfo() {
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        String jsonUser = pref.getString("user_object", "");
        if (jsonUser.isEmpty()) {
            return;
        }
        Gson gson = new Gson();
        UserProfile user = gson.fromJson(jsonUser, UserProfile.class);
        onGetUserDetailSuccess(user);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }


    @Override
    public void onImageSelected(Uri uri) throws IOException { }

    private void verifyAccountBtn() {
        View btnVerifyAcc = rootView.findViewById(R.id.txt_acc_verify);
        btnVerifyAcc.setOnClickListener(v -> onClickAccVerify());
    }

    /**
     * Builds a full-width button with an 8 dp bottom gap and appends it, so buttons stack in call
     * order. The margin is scaled by screen density and truncated: at density 2.625, 8 dp is 21.0
     * px, stored as 21. A null listener leaves the button without a click handler, and context
     * must be non-null because its resources are read.
     */
    public static void addButtonToLayout(@NonNull LinearLayout layout, Context context, String text, View.OnClickListener listener) {
        CustomTextButton newButton = new CustomTextButton(context);
        newButton.setText(text);
        int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, marginPx);
        newButton.setLayoutParams(params);
        if (listener != null) {
            newButton.setOnClickListener(listener);
        }
        layout.addView(newButton);
    }

    /**
     * Binds the txt_lock_account view. Unlike addButtonCloseAccount, it reads the URL once at
     * binding time, and when no URL is usable the notice's callback does nothing, so no lock
     * request is made.
     */
    private void lockAccountBtn() {
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        String urlCloseAcc = pref.getString("url_request_close_account");
        boolean canOpenUrl = !urlCloseAcc.isEmpty() && !urlCloseAcc.equals("null");
        View btnLockAccount = rootView.findViewById(R.id.txt_lock_account);
        btnLockAccount.setOnClickListener(v -> {
            CustomNotify.newInstance(((selectedValue, dialogFragment) -> {
                        if (canOpenUrl) {
                            openWebView(urlCloseAcc);
                        }
                    })
            ).show(getChildFragmentManager(), "handle_notify");
            Utils.logContentViewEvent(TrackingScreenName.CloseAccount.toString());
        });
    }

    /**
     * The URL travels under the extra key url; requireActivity throws IllegalStateException if the
     * fragment is no longer attached.
     */
    private void openWebView(String url) {
        Intent intent = new Intent(requireActivity(), WebViewActivity.class);
        intent.putExtra("url", url);
        requireActivity().startActivity(intent);
    }

    /**
     * With no password set, the lock is sent at once with the fixed value 123 and no dialog;
     * otherwise the verify dialog collects the password and passes it to lockAccount. A null
     * hasPass throws when unboxed.
     */
    @Override
    public void checkHasPassSuccess(Boolean hasPass) {
        String dialogTitle = getString(R.string.lbl_verify_account);
        if (!hasPass) {
            lockAccount("123");
            return;
        }
        CustomDialog.verifyDialog(getActivity(), dialogTitle, true, this::lockAccount);
    }

    /**
     * After a successful lock, every preference is cleared, including the cached profile, and the
     * widget is turned off. The result listener is told REQUEST_LOGOUT_SUCCESS, so a lock looks
     * like a logout to the host app, and then the activity finishes.
     */
    @Override
    public void lockAccountSuccess() {
        CustomToast.showToast(getContext(), getString(R.string.msg_lock_account_success), CustomToast.SUCCESS);
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        pref.clear();
        VS.HandleResultListener resultListener = VS.Companion.getInstance().getHandleResultListener();
        VS.Companion.doTurnOffWidget();
        resultListener.onActionComplete(VS.REQUEST_LOGOUT_SUCCESS, "SUCCESS", "Logout Successfull");
        onGoBack();
    }

    @Override
    public void showError(String message) {
        CustomToast.showToast(getContext(), message, CustomToast.ERROR);
    }

    /**
     * Unlike the other click handlers, this one starts the activity through
     * activityResultLauncher, so a return with RESULT_OK and data reloads the profile.
     */
    private void onClickUpdateAccount() {
        Utils.logContentViewEvent(TrackingScreenName.UpgradeAccountScreen.toString());
        Intent intent = new Intent(getActivity(), UpdateAccountActivity.class);
        activityResultLauncher.launch(intent);
    }

    public void onClickUserInfo() {
        Utils.logContentViewEvent(TrackingScreenName.UpdateUserInfoScreen.toString());
        Intent intent = new Intent(getActivity(), UserProfileActivity.class);
        startActivity(intent);
    }

    public void onClickChangePass() {
        Utils.logContentViewEvent(TrackingScreenName.ChangePassScreen.toString());
        Intent intent = new Intent(getActivity(), ChangePassActivity.class);
        startActivity(intent);
    }

    public void onClickAccVerify() {
        Utils.logContentViewEvent(TrackingScreenName.VerifyScreen.toString());
        Intent intent = new Intent(getActivity(), AccountVerificationActivity.class);
        startActivity(intent);
    }

    public void onClickAccLinking() {
        Utils.logContentViewEvent(TrackingScreenName.AccountLinkingScreen.toString());
        Intent intent = new Intent(getActivity(), AccountLinkingActivity.class);
        startActivity(intent);
    }

    public void onGoBack() {
        // Callbacks can arrive after the fragment is detached, when getActivity() returns null, so
        // finishing is skipped then.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }


    private void onLogout() {
        Map<String, String> values = new HashMap<>();
        // The af_logout event with af_success 1 is sent before the logout call, so it is recorded
        // whatever the server answers.
        values.put("af_success", "1");
        VS.Companion.doAFCustomTracking("af_logout", values);
        CallbackManager callbackManager = CallbackManager.Factory.create();
        QuickLoginHelper.getInstance(new LoginActivity(), callbackManager);
        QuickLoginHelper.onLogout();
        VS.Companion.doTurnOffWidget();
        // The logout call carries the stored token; when the server agrees, VSHelper.handleLogout
        // clears the session and reports 276 to the game.
        VS.Companion.doLogout();
        if (getActivity() != null) {
            Intent returnIntent = new Intent();
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        }
    }

    /**
     * Wraps the password under the key password and hands it to the presenter. Callers pass either
     * the text typed into the verify dialog or the fixed value from checkHasPassSuccess.
     */
    private void lockAccount(String password) {
        Map<String, String> map = new HashMap<>();
        map.put("password", password);
        getPresenter().lockAccount(map);
    }

}
