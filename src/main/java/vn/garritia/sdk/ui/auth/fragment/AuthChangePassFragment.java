/*
 * Lets the user set a new password for the email carried in the host Activity's "email" extra,
 * using a verification code. The continue button and the resend view's next action both run
 * onForgotPass, which checks AuthChangePassValidateUtils and then hands email, password and code
 * to the presenter; the resend action asks the presenter for a new code. The presenter answers
 * through the AuthChangePassView callbacks, which end in the verify-success screen or a toast.
 */
package vn.garritia.sdk.ui.auth.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.account.AuthChangePassResponse;
import vn.garritia.sdk.ui.auth.activity.AuthVerifySuccessActivity;
import vn.garritia.sdk.ui.auth.activity.LoginActivity;
import vn.garritia.sdk.ui.auth.presenter.AuthChangePassPresenter;
import vn.garritia.sdk.ui.auth.utils.AuthChangePassValidateUtils;
import vn.garritia.sdk.ui.auth.view.AuthChangePassView;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.widget.CustomResendView;
import vn.garritia.sdk.ui.widget.CustomToast;

public class AuthChangePassFragment extends BaseFrament<AuthChangePassPresenter, AuthChangePassView> implements AuthChangePassView {
    private View rootView;
    private String email;
    private boolean isSendVerify = false;
    private AuthChangePassValidateUtils authChangePassValidate;

    /**
     * The argument bundle only holds a marker key set to its own name; the email is read from the
     * host intent instead.
     */
    public static AuthChangePassFragment getInstance() {
        AuthChangePassFragment fragment = new AuthChangePassFragment();
        Bundle bundle = new Bundle();
        bundle.putString("authChangePass", "authChangePass");
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected AuthChangePassPresenter providePresenter() {
        return new AuthChangePassPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_auth_change_pass, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The validator must exist before any click handler fires, because onForgotPass reads it
        // first.
        authChangePassValidate = new AuthChangePassValidateUtils(rootView);
        authChangePassValidate.initValidate();
        // May be null when the host was started without the extra; the email label then shows
        // empty text and resendVerifyCode does nothing.
        email = requireActivity().getIntent().getStringExtra("email");
        AppCompatButton btnLogin = rootView.findViewById(R.id.btn_continue);
        btnLogin.setOnClickListener(v -> onForgotPass());

        EditText edtPassword = rootView.findViewById(R.id.edt_password);
        EditText edtRePass = rootView.findViewById(R.id.edt_re_pass);
        rootView.findViewById(R.id.iv_close).setOnClickListener(view1 -> requireActivity().finish());
        TextView textView = rootView.findViewById(R.id.txt_email);
        textView.setText(email);
        CustomResendView customResendView = rootView.findViewById(R.id.view_resend);
        // CustomResendView takes Kotlin function types, so each Java lambda has to return
        // Unit.INSTANCE.
        customResendView.setOnResendClick(() -> {
            resendVerifyCode();
            return Unit.INSTANCE;
        });

        customResendView.setOnNextClick(() -> {
            onForgotPass();
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onChangePassSuccess(AuthChangePassResponse response) {
        // Tracking fires only for a non-empty list that lacks "EMAIL_VERIFIED": ["PHONE_VERIFIED"]
        // sends af_verify_action with type Email, while ["EMAIL_VERIFIED"], an empty list or null
        // sends nothing. The redirect below runs in every case.
        List<String> subValidStatus = response.getData().getSubValidStatus();

        if (subValidStatus != null && !subValidStatus.isEmpty()) {
            // Check if the list doesn't contain "EMAIL_VERIFIED"
            if (!subValidStatus.contains("EMAIL_VERIFIED")) {
                // Log the content of subValidStatus
                Log.i("VIHUB", "onChangePassSuccess123::" + subValidStatus);

                Map<String, Object> eventValues = new HashMap<>();
                eventValues.put("type", "Email");
                VS.Companion.doAFCustomTracking("af_verify_action", eventValues);
            }
        }

        redirectToVerifySuccess();
    }


    /**
     * CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task, closing the activities
     * above it, instead of stacking a new one; the "activity" extra marks the caller as the
     * forgot-password flow.
     */
    private void redirectToLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("activity", "forgotPass");
        startActivity(intent);
        requireActivity().finish();
    }

    private void redirectToVerifySuccess() {
        Intent intent = new Intent(getActivity(), AuthVerifySuccessActivity.class);
        intent.putExtra("activity", "forgotPass");
        startActivity(intent);
        // The host is finished 100 ms later on the main thread rather than right after
        // startActivity; requireActivity inside the task needs the fragment still attached when it
        // runs.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            requireActivity().finish();
        }, 100);
    }


    @Override
    public void showError(@Nullable String error) {
        // Any exception raised while showing the toast is caught and logged under VIHUB instead of
        // being propagated.
        try {
            CustomToast.showToast(getActivity(), error, CustomToast.ERROR);
        } catch (Exception exception) {
            Log.e("VIHUB", "showError::" + exception.getMessage());
        }
    }

    @Override
    public void onResendCodeSuccess() {
        try {
            // getString needs an attached fragment; if it throws, the exception is logged like the
            // toast's own failures.
            CustomToast.showToast(getActivity(),getString(R.string.msg_resend_verify_success), CustomToast.SUCCESS);
        } catch (Exception exception) {
            Log.e("VIHUB", "onResendCodeSuccess::" + exception.getMessage());
        }
    }

    @Override
    public void onChangePassFailed(@Nullable String mess) {
        try {
            // A null message shows no toast at all.
            if (mess!=null){
                CustomToast.showToast(getActivity(), mess, CustomToast.ERROR);
            }

        } catch (Exception exception) {
            Log.e("VIHUB", "onChangePassFailed::" + exception.getMessage());
        }
    }

    private void onForgotPass() {
        boolean isValidate = authChangePassValidate.isValidate();
        if (!isValidate) return;
        // Both fields are trimmed before sending; edt_re_pass is not read here, and the email is
        // passed as read from the intent.
        String password = ((TextView) rootView.findViewById(R.id.edt_password)).getText().toString().trim();
        String verify_code = ((TextView) rootView.findViewById(R.id.edt_verify_code)).getText().toString().trim();
        getPresenter().changePass(email, password, verify_code);
    }

    private void resendVerifyCode() {
        // A null or empty email skips the request silently, with no toast.
        if (email != null && !email.isEmpty()) {
            getPresenter().resendCode(email);
        }
    }
}
