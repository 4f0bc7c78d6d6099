/*
 * Runs the email verification step: the user enters a code sent to an email address, and this
 * screen submits it and then continues according to the flow that opened it. The email comes from
 * the fragment arguments, while the password and the flow name come from the host activity's
 * intent extras; all of them are read in onViewCreated, which must run before any verify or resend
 * click. The flow name (field activity) decides which presenter call is used, and the presenter
 * reports back through the AuthVerifyView callbacks. Those callbacks either show a success dialog
 * that returns to LoginActivity, or, after a login-flow verification, log in, store the tokens and
 * finish the activity with a result. The layout also adapts to orientation and keyboard
 * visibility.
 */
package vn.garritia.sdk.ui.auth.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.account.AuthChangePassResponse;
import vn.garritia.sdk.helpers.dialog.DialogHelper;
import vn.garritia.sdk.ui.auth.activity.LoginActivity;
import vn.garritia.sdk.ui.auth.presenter.AuthVerifyPresenter;
import vn.garritia.sdk.ui.auth.utils.AuthVerifyValidateUtils;
import vn.garritia.sdk.ui.auth.view.AuthVerifyView;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.widget.CustomResendView;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.Utils;
import vn.garritia.sdk.utils.ViewUtils;

public class AuthVerifyFragment extends BaseFrament<AuthVerifyPresenter, AuthVerifyView> implements AuthVerifyView {

    private View rootView;
    /**
     * Created in onViewCreated and checked by onVerify before any code is sent.
     */
    private AuthVerifyValidateUtils authVerifyValidate;
    private String email;
    private String password;
    /**
     * Flow name that selects the verify and resend calls. It starts as "register" and is replaced
     * in onViewCreated, which also falls back to "register" when the extra is absent, so it is
     * never null when the switch in updateUI or the contains checks run.
     */
    private String activity = "register";

    /**
     * Builds the fragment with the target email in its arguments; the extra "authVerify" entry is
     * not read anywhere in this class.
     */
    public static AuthVerifyFragment getInstance(String email) {
        AuthVerifyFragment fragment = new AuthVerifyFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("authVerify", "authVerify");
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected AuthVerifyPresenter providePresenter() {
        return new AuthVerifyPresenter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_auth_verify, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        authVerifyValidate = new AuthVerifyValidateUtils(rootView);
        authVerifyValidate.initValidate();
        if (getArguments() != null) {
            email = getArguments().getString("email");
        }
        // Password is kept only so onVerifyLoginSuccess can log in with it after verification; it
        // is null if the host intent has no such extra.
        password = requireActivity().getIntent().getStringExtra("password");
        activity = requireActivity().getIntent().getStringExtra("activity") == null ? "register" : requireActivity().getIntent().getStringExtra("activity");
        ((TextView) rootView.findViewById(R.id.txt_email)).setText(email);
        handleDoneAction();

        updateUI(activity);

        rootView.findViewById(R.id.iv_close).setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            requireActivity().finish();
        });
        CustomResendView resendView = rootView.findViewById(R.id.view_resend);
        // The widget's click callbacks return kotlin.Unit, so each Java lambda must return
        // Unit.INSTANCE.
        resendView.setOnResendClick(() -> {
            resendVerifyCode();
            return Unit.INSTANCE;
        });
        resendView.setOnNextClick(() -> {
            onVerify();
            return Unit.INSTANCE;
        });

        ViewUtils.setupKeyboard(requireContext(), rootView, rootView.findViewById(R.id.padding_view));
        // In landscape, hide the header views while the keyboard is open to leave room for input
        KeyboardVisibilityEvent.setEventListener(
                requireActivity(),
                getViewLifecycleOwner(),
                isOpen -> {
                    // Only landscape is handled; in portrait the header views are left as they are
                    // whether the keyboard is open or closed.
                    int orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        View viewTitle = rootView.findViewById(R.id.view_title);
                        View viewResend = rootView.findViewById(R.id.view_resend);
                        TextView tv_subtitle = rootView.findViewById(R.id.tv_subtitle);
                        if (isOpen) {
                            viewTitle.setVisibility(View.GONE);
                            viewResend.setVisibility(View.GONE);
                            tv_subtitle.setVisibility(View.GONE);

                        } else {
                            viewTitle.setVisibility(View.VISIBLE);
                            viewResend.setVisibility(View.VISIBLE);
                            tv_subtitle.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Maps the flow name to an index, and only index 0 ("register") changes the subtitle and
     * button text. Any other name, including one not listed, keeps the texts from the layout.
     */
    private void updateUI(String activity) {
        TextView tv_subtitle = rootView.findViewById(R.id.tv_subtitle);
        CustomResendView resendView = rootView.findViewById(R.id.view_resend);

        int titleId = -1;
        switch (activity) {
            case "register":
                titleId = 0;
                break;
            case "payment":
                titleId = 1;
                break;
            case "accountLinkingMain":
                titleId = 2;
                break;
            case "accountLinking":
                titleId = 3;
                break;
            case "kyc":
                titleId = 4;
                break;
        }
        switch (titleId) {
            case 0:
                tv_subtitle.setText(getString(R.string.lbl_v2_verify_msg));
                resendView.setNextText(getString(R.string.btn_verify));
                break;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Configuration configuration = requireContext().getResources().getConfiguration();
        // The smaller screen dimension is used so the portrait width never exceeds the screen. For
        // example, a 411 x 891 dp screen gives 411, which is converted to pixels.
        int minDp = Math.min(configuration.screenWidthDp, configuration.screenHeightDp);
        LinearLayout container = rootView.findViewById(R.id.container);
        if (container != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                // Only LinearLayout and FrameLayout parameters carry a gravity field that can be
                // set here; any other parent type leaves the width unchanged.
                if (layoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams paramsA = (LinearLayout.LayoutParams) container.getLayoutParams();
                    paramsA.width = Utils.dpToPx(440);
                    paramsA.gravity = Gravity.CENTER;
                    container.setLayoutParams(paramsA);
                } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams paramsB = (FrameLayout.LayoutParams) layoutParams;
                    paramsB.width = Utils.dpToPx(440);
                    paramsB.gravity = Gravity.CENTER;
                    container.setLayoutParams(paramsB);
                }

            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();

                if (layoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams paramsA = (LinearLayout.LayoutParams) container.getLayoutParams();
                    paramsA.width = Utils.dpToPx(minDp);
                    paramsA.gravity = Gravity.CENTER;
                    container.setLayoutParams(paramsA);
                } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams paramsB = (FrameLayout.LayoutParams) layoutParams;
                    paramsB.width = Utils.dpToPx(minDp);
                    paramsB.gravity = Gravity.CENTER;
                    container.setLayoutParams(paramsB);
                }
            }
        }
    }

    private void handleDoneAction() {
        EditText edtCode = rootView.findViewById(R.id.edt_code);

        // Returning true consumes only the Done action after hiding the keyboard; any other action
        // returns false and gets the default handling.
        edtCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                v.clearFocus();
                return true;
            }
            return false;
        });
    }

    private void onVerify() {
        // Hiding the keyboard is best effort: a failure is swallowed so that validation and
        // submission still run.
        try {
            ViewUtils.hideKeyboard(requireActivity());
        } catch (Exception ignored) {
        }
        if (!authVerifyValidate.isValidate()) {
            return;
        }

        EditText edtCode = rootView.findViewById(R.id.edt_code);
        String code = edtCode.getText().toString().trim();
        // The checks are separate ifs using substring matching, so a flow name that contains more
        // than one key triggers each matching call, and a name that matches none sends no request.
        // "register" and "login" share verifyCode, with the flow name passed along.
        if (activity.contains("authUnlockAcc")) {
            getPresenter().verifyUnlockAcc(email, code);
        }
        if (activity.contains("register")) {
            getPresenter().verifyCode(email, code, activity);
        }
        if (activity.contains("login")) {
            getPresenter().verifyCode(email, code, activity);
        }

    }

    @Override
    public void onVerifySuccess(AuthChangePassResponse data) {
        // The tracking event is sent only when the status list is non-empty and lacks
        // "EMAIL_VERIFIED"; in every case the flow continues to the success dialog.
        List<String> list = data.getData().getSubValidStatus();
        if (list != null && !list.isEmpty()) {
            if (!list.contains("EMAIL_VERIFIED")) {
                Log.i("VIHUB", "on Unlock SCC::" + list);
                Map<String, Object> eventValues = new HashMap<>();
                eventValues.put("type", "Email");
                VS.Companion.doAFCustomTracking("af_verify_action", eventValues);
            }
        }

        handleNext();
    }

    private void handleNext() {
        DialogHelper.INSTANCE.showDialogSuccess(
                requireActivity(),
                requireActivity().getString(R.string.verify),
                requireActivity().getString(R.string.verify_success),
                requireActivity().getString(R.string.lbl_back_login),
                activity -> {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    // NEW_TASK together with CLEAR_TOP opens the login screen and removes the
                    // screens above it, and then the current activity is finished.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    requireActivity().finish();
                    return Unit.INSTANCE;
                }
        );
    }

    @Override
    public void onVerifySuccess() {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("type", "Email");
        VS.Companion.doAFCustomTracking("af_verify_action", eventValues);


        DialogHelper.INSTANCE.showDialogSuccess(
                requireActivity(),
                requireActivity().getString(R.string.verify),
                requireActivity().getString(R.string.verify_success),
                requireActivity().getString(R.string.lbl_back_login),
                activity -> {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    // Unlike handleNext, this path also sets RESULT_OK on the host activity before
                    // opening the login screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    startActivity(intent);
                    requireActivity().finish();
                    return Unit.INSTANCE;
                }
        );
    }

    @Override
    public void onVerifyLoginSuccess() {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("type", "Email");
        VS.Companion.doAFCustomTracking("af_verify_action", eventValues);
        // The login uses the password taken from the host intent in onViewCreated; the presenter's
        // response arrives in onLoginSuccess.
        getPresenter().login(email, password);
    }

    @Override
    public void onLoginSuccess(String accessToken, String refreshToken, long accessTokenExpiresAt, long refreshTokenExpiresAt) {
        try {
            // The four values are stored as strings, and both expiry longs are saved through
            // String.valueOf under the "expires_in" keys.
            new PreferenceUtils(requireActivity()).saveString("access_token", accessToken);
            new PreferenceUtils(requireActivity()).saveString("refresh_token", refreshToken);
            new PreferenceUtils(requireActivity()).saveString("expires_in", String.valueOf(accessTokenExpiresAt));
            new PreferenceUtils(requireActivity()).saveString("refresh_expires_in", String.valueOf(refreshTokenExpiresAt));
            VS.Companion.doGetProfile();

            CustomToast.showToast(
                    VS.Companion.getInstance().getContext(),
                    getString(R.string.msg_login_success),
                    CustomToast.SUCCESS
            );

            // The caller of the host activity receives RESULT_OK together with the verified email
            // under "username".
            Intent resultIntent = new Intent();
            resultIntent.putExtra("username", email);
            requireActivity().setResult(Activity.RESULT_OK, resultIntent);
            requireActivity().finish();
        } catch (Exception e) {
            Log.e("VIHUB", Objects.requireNonNull(e.getMessage()));
        }

    }

    @Override
    public void showError(String errorMessage) {
        CustomToast.showToast(getActivity(), errorMessage, CustomToast.ERROR);
    }

    @Override
    public void onResendCodeSuccess() {
        CustomToast.showToast(getActivity(), getString(R.string.msg_resend_verify_success), CustomToast.SUCCESS);
    }

    private void resendVerifyCode() {
        // Resend follows the same substring rule as onVerify: only "authUnlockAcc" uses the unlock
        // endpoint, and every other flow name falls back to resendCode.
        if (activity.contains("authUnlockAcc")) {
            getPresenter().resendUnlockAcc(email);
        } else {
            getPresenter().resendCode(email);
        }
    }

    @Override
    protected boolean enableAutoKeyboard() {
        return false;
    }
}
