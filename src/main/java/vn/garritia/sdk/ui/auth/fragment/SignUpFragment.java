/*
 * Runs the registration screen inside LoginActivity: it validates the email and password, then
 * sends them to a SignUpPresenter together with a client id and two flags read from preferences.
 * The outcome comes back through SignUpView. onCreateView registers a save-instance callback that
 * captures the email, and onViewCreated refills it from preferences. On success the host switches
 * to its first tab, and the credentials go to the callback the login screen registered. A
 * registration event is then tracked through AppsFlyer. Finally, depending on a preference flag,
 * either a success toast appears or email verification opens.
 */
package vn.garritia.sdk.ui.auth.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.ui.auth.activity.AuthVerifyActivity;
import vn.garritia.sdk.ui.auth.activity.LoginActivity;
import vn.garritia.sdk.ui.auth.listener.CallbackRegister;
import vn.garritia.sdk.ui.auth.presenter.SignUpPresenter;
import vn.garritia.sdk.ui.auth.utils.CallbackRegisterManager;
import vn.garritia.sdk.ui.auth.view.SignUpView;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.payment.WebViewActivity;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.CallbackSaveInstanceRe;
import vn.garritia.sdk.utils.CallbackSaveInstanceReManager;
import vn.garritia.sdk.utils.RegisterValidateUtilsUtils;
import vn.garritia.sdk.utils.ViewUtils;

public class SignUpFragment extends BaseFrament<SignUpPresenter, SignUpView> implements SignUpView {

    public static SignUpFragment getInstance() {
        return new SignUpFragment();
    }

    View rootView;
    /**
     * Built over rootView in onViewCreated and checked each time the register button is pressed.
     */
    private RegisterValidateUtilsUtils registerValidateUtils;
    /**
     * Host activity cast in onCreate; onSignUpSuccess switches its tablayout and mViewPager, and
     * the quick-login buttons call its quickLoginHelper.
     */
    LoginActivity mActivity;
    PreferenceUtils prefs;

    @Override
    protected SignUpPresenter providePresenter() {
        return new SignUpPresenter();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (LoginActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        // Gives CallbackSaveInstanceReManager a callback that reads the registration fields into
        // the outgoing bundle; only the email is also written to preferences under email_re.
        CallbackSaveInstanceReManager.setCallback(new CallbackSaveInstanceRe() {
            @Override
            public void onSaveInstance(Bundle outState) {
                EditText edtLoginEmai = rootView.findViewById(R.id.edt_email_re);
                EditText edtLoginPass = rootView.findViewById(R.id.edt_password_re);
                String email_re = edtLoginEmai.getText().toString().trim();
                String pass_re = edtLoginPass.getText().toString().trim();
                outState.putString("email_re", email_re);
                outState.putString("pass_re", pass_re);
                VS.Companion.getInstance().getPref().saveString("email_re", email_re);
            }

            @Override
            public void onRestoreInstance(Bundle savedInstanceState) {

            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
        registerValidateUtils = new RegisterValidateUtilsUtils(rootView);
        registerValidateUtils.initValidate();
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        String emailRegister = pref.getString("email_re");
        // The pass_re key is removed unread, so the password field always starts empty; a null or
        // "" stored email leaves the email field as laid out.
        pref.remove("pass_re");
        if (emailRegister != null && !emailRegister.equals("")) {
            EditText edt_email_re = rootView.findViewById(R.id.edt_email_re);
            edt_email_re.setText(emailRegister);
        }
    }

    /**
     * Wires the register button and the Done key before the policy and social-button setup that
     * depends on prefs.
     */
    private void initUI() {
        rootView.requestFocus();
        AppCompatButton btnRegister = rootView.findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(v -> signUp());
        handleDoneAction();
        initQuickLogin();
        // prefs is assigned here, after initQuickLogin (which does not read it) and before
        // initPolicy and the showHide calls (which do).
        prefs = VS.Companion.getInstance().getPref();
        initPolicy();
        showHideFacebookLogin();
        showHideGoogleLogin();
    }

    private void onChangeCbPolicy(CheckBox cbPolicy, AppCompatButton btnRegister) {
        cbPolicy.setOnCheckedChangeListener((compoundButton, isCheckedDeal) -> {
            if (isCheckedDeal) {
                changeBgButton(btnRegister, true);
                return;
            }
            changeBgButton(btnRegister, false);
        });
    }

    private void changeBgButton(AppCompatButton btnRegister, boolean status) {
        btnRegister.setEnabled(status);
        if (status) {
            btnRegister.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.bg_primary_btn));
            btnRegister.setTextColor(ContextCompat.getColor(requireContext(), R.color.primaryBtnText));
            return;
        }
        btnRegister.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.bg_gray));
        btnRegister.setTextColor(ContextCompat.getColor(requireContext(), R.color.txtGrayLight));
    }

    /**
     * The checkbox is forced checked and disabled, so the user cannot untick it; only the
     * underlined policy text responds to taps. The URL is read once here. An empty value or the
     * literal "null" opens the app_policy string resource in WebViewActivity, and any other value
     * opens as stored.
     */
    private void initPolicy() {
        String urlCheckAgreeTcpp = prefs.getString("url_check_agree_tcpp");
        TextView txtPolicy = rootView.findViewById(R.id.txt_policy);
        CheckBox cbPolicy = rootView.findViewById(R.id.cb_policy);
        cbPolicy.setChecked(true);
        cbPolicy.setEnabled(false);
        txtPolicy.setPaintFlags(txtPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtPolicy.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("url", urlCheckAgreeTcpp.isEmpty() || urlCheckAgreeTcpp.equals("null") ? VS.Companion.getStringResource(R.string.app_policy) : urlCheckAgreeTcpp);
            this.requireActivity().startActivity(intent);
        });

    }

    private void showHideQuickLogin() {
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView.findViewById(R.id.quick_login).setVisibility(View.GONE);
            return;
        }
        String allow_facebook_login = prefs.getString("allow_facebook_login");
        String allow_google_login = prefs.getString("allow_google_login");
        String allow_login_playfast = prefs.getString("allow_login_playfast");

        if (!allow_facebook_login.equals("true") && !allow_google_login.equals("true") && !allow_login_playfast.equals("true")) {
            rootView.findViewById(R.id.quick_login).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.quick_login).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Done on the registration password only hides the keyboard and clears focus; registering
     * still needs the button.
     */
    private void handleDoneAction() {
        EditText edtPass = rootView.findViewById(R.id.edt_password_re);
        edtPass.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Ẩn bàn phím khi nhấn Done
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                v.clearFocus();
                return true;  // trả về true để đã xử lý sự kiện
            }
            return false;  // trả về false cho các hành động khác
        });
    }

    /**
     * Visible only for the exact string "true"; any other value hides the button.
     */
    private void showHideFacebookLogin() {
        String allow_facebook_login = prefs.getString("allow_facebook_login");
        if (allow_facebook_login.equals("true")) {
            rootView.findViewById(R.id.btn_login_facebook).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_login_facebook).setVisibility(View.GONE);
        }
    }

    /**
     * Same exact-"true" rule for the Google button.
     */
    private void showHideGoogleLogin() {
        String allow_google_login = prefs.getString("allow_google_login");
        if (allow_google_login.equals("true")) {
            rootView.findViewById(R.id.btn_login_google).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_login_google).setVisibility(View.GONE);
        }
    }

    /**
     * Every button delegates to the host's quickLoginHelper; whether it shows is decided by the
     * show/hide methods.
     */
    private void initQuickLogin() {
        rootView.findViewById(R.id.btn_login_facebook).setOnClickListener(v -> {
            mActivity.quickLoginHelper.onLoginWithFB();
        });
        rootView.findViewById(R.id.btn_login_google).setOnClickListener(v -> {
            mActivity.quickLoginHelper.onLoginWithGoogle();
        });
        rootView.findViewById(R.id.btn_play_now).setOnClickListener(v -> {
            mActivity.quickLoginHelper.onPlayNow();
        });
    }

    /**
     * The keyboard is hidden before validation, so it closes even when validation fails and the
     * method returns early. Each flag is true only for an exact "true": show_check_agree_tcpp
     * "true" gives enable_check_tcpp true, and anything else gives false. The same rule applies to
     * show_commit_enough_18. client_id is passed as stored.
     */
    private void signUp() {
        ViewUtils.hideKeyboard(requireActivity());
        if (!registerValidateUtils.isValidate()) {
            return;
        }
        TextView edtRegisterEmail = rootView.findViewById(R.id.edt_email_re);
        TextView edtRegisterPassword = rootView.findViewById(R.id.edt_password_re);
        String email = edtRegisterEmail.getText().toString().trim();
        String password = edtRegisterPassword.getText().toString().trim();
        String clientId = prefs.getString("client_id");
        String show_commit_enough_18 = prefs.getString("show_commit_enough_18");
        boolean enable_check_tcpp = prefs.getString("show_check_agree_tcpp").equals("true");

        boolean commit_enough_age = show_commit_enough_18.equals("true");

        getPresenter().signUp(email, password, clientId, enable_check_tcpp, commit_enough_age);
    }

    /**
     * Trimmed credentials are read from the still-filled fields, and the host is moved to tab and
     * page 0. The login screen's registered callback, if present, receives them once and is then
     * cleared, so a later success finds none. Tracking runs before handleSignUpSuccess, which may
     * finish the host.
     */
    @Override
    public void onSignUpSuccess(String userId) {
        TextView edtRegisterEmail = rootView.findViewById(R.id.edt_email_re);
        TextView edtRegisterPassword = rootView.findViewById(R.id.edt_password_re);
        String email = edtRegisterEmail.getText().toString().trim();
        String password = edtRegisterPassword.getText().toString().trim();
        mActivity.tablayout.selectTab(mActivity.tablayout.getTabAt(0));
        mActivity.mViewPager.setCurrentItem(0, true);
        CallbackRegister callback = CallbackRegisterManager.getCallback();
        if (callback != null) {
            callback.onSuccess(email, password);
            CallbackRegisterManager.clearCallback();
        }
        handleLogRegistrationComplete(userId, email);
        handleSignUpSuccess(email);

    }

    /**
     * Both registration keys are cleared in either branch. allow_verify_email exactly "true" opens
     * verification and finishes the host; any other value leaves the user on the first tab with a
     * success toast.
     */
    private void handleSignUpSuccess(String email) {
        String allow_verify_email = prefs.getString("allow_verify_email");
        removeSignUpKey();
        if (allow_verify_email.equals("true")) {
            handleRedirectVerify(email);
        } else {
            CustomToast.showToast(getActivity(), getString(R.string.msg_register_success), CustomToast.SUCCESS);
        }
    }

    private void removeSignUpKey() {
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        pref.remove("email_re");
        pref.remove("pass_re");
    }

    /**
     * Sends only the email, tagged with activity "register"; no password goes to the verify screen
     * on this path.
     */
    private void handleRedirectVerify(String email) {
        Intent intent = new Intent(getActivity(), AuthVerifyActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("activity", "register");
        startActivity(intent);
        requireActivity().finish();
    }

    @Override
    public void showError(String errorMsg) {
        // Shows an error toast; unlike the login screen, no listener is notified.
        CustomToast.showToast(getActivity(), errorMsg, CustomToast.ERROR);
    }

    /**
     * Sets the new user id as the AppsFlyer customer id, then logs af_complete_registration with
     * registration method "Mail" through VS.
     */
    private void handleLogRegistrationComplete(String user_id, String email) {
        AppsFlyerLib apps = AppsFlyerLib.getInstance();
        apps.setCustomerUserId(user_id);
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("af_registration_method", "Mail");
        VS.Companion.doAFCustomTracking("af_complete_registration", eventValues);
    }

}
