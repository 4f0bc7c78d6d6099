/*
 * Shows the confirmation screen after a successful auth step and sends the user back to
 * LoginActivity. The host intent's "activity" extra is read once: when it equals "forgotPass", the
 * message becomes the password-changed text and the back button forwards that flag to the login
 * screen. Any other value, including a missing extra, uses the default message and sets RESULT_OK
 * on the host activity before returning.
 */
package vn.garritia.sdk.ui.auth.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.ui.auth.activity.LoginActivity;
import vn.garritia.sdk.ui.auth.presenter.AuthVerifySuccessPresenter;
import vn.garritia.sdk.ui.auth.view.AuthVerifySuccessView;
import vn.garritia.sdk.ui.base.BaseFrament;

public class AuthVerifySuccessFragment extends BaseFrament<AuthVerifySuccessPresenter, AuthVerifySuccessView> {

    private View rootView;

    public static AuthVerifySuccessFragment getInstance() {
        AuthVerifySuccessFragment fragment = new AuthVerifySuccessFragment();
        Bundle args = new Bundle();
        args.putString("authVerifySuccess", "authVerifySuccess");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_auth_verify_success, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The value is read once here and captured by the click lambda, so both the message choice
        // and the button action use the same flow name.
        String activity = requireActivity().getIntent().getStringExtra("activity");
        TextView txt_content = rootView.findViewById(R.id.txt_content);
        if (activity != null && activity.equals("forgotPass")) {
            txt_content.setText(VS.Companion.getStringResource(R.string.msg_change_pass_scc));
        }
        AppCompatButton btnBackLogin = rootView.findViewById(R.id.btn_back_login);
        btnBackLogin.setOnClickListener(v -> {
            if (activity != null && activity.equals("forgotPass")) {
                onBackLoginFromForgetPass();
            } else {
                onBackLogin();
            }
        });
    }

    @Override
    protected AuthVerifySuccessPresenter providePresenter() {
        return new AuthVerifySuccessPresenter();
    }

    private void onBackLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity instance if one is on the
        // stack instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getActivity().setResult(Activity.RESULT_OK, intent);
        startActivity(intent);
        requireActivity().finish();
    }

    private void onBackLoginFromForgetPass() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This path sets no activity result; the login screen is told about the flow through the
        // "forgotPass" extra instead.
        intent.putExtra("activity", "forgotPass");
        startActivity(intent);
        requireActivity().finish();
    }
}
