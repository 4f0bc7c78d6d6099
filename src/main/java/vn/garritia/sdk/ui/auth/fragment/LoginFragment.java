/*
 * Runs the email and password login screen inside LoginActivity, passes the credentials to a
 * LoginPresenter and handles each outcome through its LoginView methods. onCreateView registers a
 * save-instance callback that captures the typed email, and onViewCreated later refills that email
 * from preferences. onViewCreated also registers a register callback so the sign-up screen can put
 * new credentials into these fields. initUI must set prefs before the show/hide methods read
 * string flags from it to hide the form or the social buttons. On success, tokens go either to a
 * supplied LoginListener or into preferences with an activity result, and certain failures open
 * unlock or verify screens and finish the host.
 */
package vn.garritia.sdk.ui.auth.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.ui.auth.activity.AuthUnlockAccActivity;
import vn.garritia.sdk.ui.auth.activity.AuthVerifyActivity;
import vn.garritia.sdk.ui.auth.activity.ForgotPassActivity;
import vn.garritia.sdk.ui.auth.activity.LoginActivity;
import vn.garritia.sdk.ui.auth.listener.LoginListener;
import vn.garritia.sdk.ui.auth.listener.OnValidAuthListener;
import vn.garritia.sdk.ui.auth.presenter.LoginPresenter;
import vn.garritia.sdk.ui.auth.utils.CallbackRegisterManager;
import vn.garritia.sdk.ui.auth.view.LoginView;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.CallbackSaveInstance;
import vn.garritia.sdk.utils.CallbackSaveInstanceManager;
import vn.garritia.sdk.utils.SignInValidateUtils;
import vn.garritia.sdk.utils.ViewUtils;

public class LoginFragment extends BaseFrament<LoginPresenter, LoginView> implements LoginView {

    /**
     * Inflated layout; every field lookup, including those inside the save-instance and register
     * callbacks, goes through it by id.
     */
    private View rootView;
    /**
     * Built over rootView in onViewCreated and consulted on each email login click.
     */
    private SignInValidateUtils signinValidate;
    /**
     * Assigned in initUI; the show/hide methods read it, so they run after that assignment.
     */
    PreferenceUtils prefs;
    /**
     * Host activity cast in onCreate; the quick-login click handlers call its quickLoginHelper.
     */
    LoginActivity mActivity;
    /**
     * When non-null, onLoginSuccess hands the tokens to it and leaves the activity open instead of
     * saving them and finishing.
     */
    private LoginListener loginListener;
    private OnValidAuthListener onValidAuthListener;

    /**
     * The listener is stored only in a field, so an instance the framework recreates with the
     * no-argument constructor has none and takes the preference-saving branch of onLoginSuccess.
     */
    public static LoginFragment getInstance(LoginListener listener) {
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setLoginListener(listener);
        return loginFragment;
    }

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    protected LoginPresenter providePresenter() {
        return new LoginPresenter();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (LoginActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // Gives CallbackSaveInstanceManager a callback that, when called with the outgoing state
        // bundle, reads the current text of both fields from rootView.
        CallbackSaveInstanceManager.setCallback(new CallbackSaveInstance() {
            @Override
            public void onSaveInstance(Bundle outState) {
                EditText edtLoginEmai = rootView.findViewById(R.id.edt_email);
                EditText edtLoginPass = rootView.findViewById(R.id.edt_password);
                String email_lg = edtLoginEmai.getText().toString().trim();
                String pass_lg = edtLoginPass.getText().toString().trim();
                outState.putString("email_lg", email_lg);
                outState.putString("pass_lg", pass_lg);
                // Only the email is also written to preferences; onViewCreated refills the field
                // from there, since onRestoreInstance does nothing.
                VS.Companion.getInstance().getPref().saveString("email_lg", email_lg);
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
        // initUI runs first because it assigns prefs, which its show/hide calls need.
        initUI();
        signinValidate = new SignInValidateUtils(rootView);
        signinValidate.initValidate();
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        // The email saved under email_lg refills the field; the pass_lg key is removed without
        // being read, so the password field starts empty.
        String emailLogin = pref.getString("email_lg");
        pref.remove("pass_lg");
        // A null or empty stored email leaves the field with its layout default.
        if (emailLogin != null && !emailLogin.isEmpty()) {
            EditText edt_email = rootView.findViewById(R.id.edt_email);
            edt_email.setText(emailLogin);
        }
        // SignUpFragment fetches this callback after a successful registration and passes the new
        // email and password, which fill the login fields here; if none is registered, that fill
        // is skipped.
        CallbackRegisterManager
                .setCallback((email, password) -> {
                    EditText edt_register_email = rootView.findViewById(R.id.edt_email);
                    EditText edt_register_password = rootView.findViewById(R.id.edt_password);
                    edt_register_email.setText(email);
                    edt_register_password.setText(password);
                });
    }

    private void initUI() {
        handleDoneEvent();
        prefs = VS.Companion.getInstance().getPref();
        String allow_basic_login = prefs.getString("allow_basic_login");
        String show_register_form = prefs.getString("show_register_form");
        // The form is hidden only when both flags are exactly "false"; show_register_form "false"
        // with allow_basic_login "true", or any other value, keeps it visible.
        if (show_register_form.equals("false") && allow_basic_login.equals("false")) {
            rootView.findViewById(R.id.login_form).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.btn_login_email).setOnClickListener(v -> onLoginWithEmail());
        Button btnForgotPwd = rootView.findViewById(R.id.btn_forgot_pass);
        btnForgotPwd.setOnClickListener(v -> onClickForgotPass());
        initQuickLogin();
        showHideFacebookLogin();
        showHideGoogleLogin();
        showHidePlayNow();
    }

    /**
     * Done on the password field only dismisses the keyboard and clears focus; it does not submit
     * the login.
     */
    private void handleDoneEvent() {
        EditText edtPass = rootView.findViewById(R.id.edt_password);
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
     * Listeners are attached regardless of visibility; the show/hide methods decide separately
     * which buttons appear.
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
     * Shown only for the exact string "true"; "True", "1" or an empty value hides the button.
     */
    private void showHideFacebookLogin() {
        String allow_facebook_login = prefs.getString("allow_facebook_login");
        if (allow_facebook_login.equals("true")) {
            rootView.findViewById(R.id.btn_login_facebook).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_login_facebook).setVisibility(View.GONE);
        }
    }

    private void showHideGoogleLogin() {
        String allow_google_login = prefs.getString("allow_google_login");
        if (allow_google_login.equals("true")) {
            rootView.findViewById(R.id.btn_login_google).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_login_google).setVisibility(View.GONE);
        }
    }

    /**
     * Same exact-"true" rule, applied to allow_login_playfast for the play-now button.
     */
    private void showHidePlayNow() {
        String allow_login_playfast = prefs.getString("allow_login_playfast");
        if (allow_login_playfast.equals("true")) {
            rootView.findViewById(R.id.btn_play_now).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_play_now).setVisibility(View.GONE);
        }
    }

    /**
     * Returns silently when validation fails; both inputs are trimmed, so surrounding spaces never
     * reach the login call.
     */
    private void onLoginWithEmail() {
        if (!signinValidate.isValidate()) return;
        TextView edtLoginEmail = rootView.findViewById(R.id.edt_email);
        TextView edtLoginPassword = rootView.findViewById(R.id.edt_password);
        onLogin(edtLoginEmail.getText().toString().trim(), edtLoginPassword.getText().toString().trim());
    }

    /**
     * Hides the keyboard before handing the credentials to the presenter supplied by
     * providePresenter.
     */
    public void onLogin(String email, String password) {
        ViewUtils.hideKeyboard(requireActivity());
        getPresenter().login(email, password);
    }

    @Override
    public void onLoginSuccess(String access_token, String refresh_token, long expires_in, long refresh_expires_in) {
        try {
            TextView edtLoginEmail = rootView.findViewById(R.id.edt_email);
            TextView edtLoginPass = rootView.findViewById(R.id.edt_password);
            String username = edtLoginEmail.getText().toString();

            edtLoginEmail.setText("");
            edtLoginPass.setText("");

            removeLoginKey();

            if (loginListener != null) {
                loginListener.onSuccess(access_token, refresh_token, expires_in, refresh_expires_in);
            } else {
                new PreferenceUtils(requireActivity()).saveString("access_token", access_token);

                new PreferenceUtils(requireActivity()).saveString("refresh_token", refresh_token);

                new PreferenceUtils(requireActivity()).saveString("expires_in", String.valueOf(expires_in));

                new PreferenceUtils(requireActivity()).saveString("refresh_expires_in", String.valueOf(refresh_expires_in));

                Intent result = new Intent();
                result.putExtra("username", username);
                requireActivity().setResult(Activity.RESULT_OK, result);
                requireActivity().finish();
            }
        } catch (Exception e) {
            Log.e("VIHUB", String.valueOf(e.getMessage()));
        }

    }

    private void removeLoginKey() {
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        pref.remove("email_lg");
        pref.remove("pass_lg");
    }

    @Override
    public void onLoginFailed(String message, Long stateCode) {

    }

    @Override
    public void onLoginFailed(String message) {
        // Opens the unlock screen with the message and finishes the host, so back navigation does
        // not return to this login screen.
        Intent intent = new Intent(getActivity(), AuthUnlockAccActivity.class);
        intent.putExtra("message", message);
        startActivity(intent);
        requireActivity().finish();
    }

    @Override
    public void onLoginFailed(String message, String email, String password) {
        // Sends both credentials to the verify screen, tagged with activity "login", and finishes
        // the host.
        Intent intent = new Intent(getActivity(), AuthVerifyActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("password", password);
        intent.putExtra("activity", "login");
        startActivity(intent);
        requireActivity().finish();
    }

    /**
     * Finishes the host after opening the forgot-password screen.
     */
    private void onClickForgotPass() {
        Intent intent = new Intent(getActivity(), ForgotPassActivity.class);
        startActivity(intent);
        requireActivity().finish();
    }

    @Override
    public void showError(String errorMsg) {
        // Shows the toast first; the optional listener then receives the same message.
        CustomToast.showToast(getActivity(), errorMsg, CustomToast.ERROR);
        if (onValidAuthListener != null) onValidAuthListener.onError(errorMsg);
    }

    public void setOnValidAuthListener(OnValidAuthListener listener) {
        onValidAuthListener = listener;
    }
}
