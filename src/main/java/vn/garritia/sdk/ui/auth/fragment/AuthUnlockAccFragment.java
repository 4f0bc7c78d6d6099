/*
 * Asks for the email of a locked account and requests an unlock for it. The host intent's
 * "message" extra fills the explanation text; continue hides the keyboard, runs
 * AuthUnlockAccValidateUtils and sends the trimmed email to the presenter. The presenter reports
 * back through AuthUnlockAccView: success moves to AuthVerifyActivity with that email, failure
 * shows an error toast, and the close button returns to LoginActivity.
 */
package vn.garritia.sdk.ui.auth.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import vn.garritia.sdk.R;
import vn.garritia.sdk.ui.auth.activity.AuthVerifyActivity;
import vn.garritia.sdk.ui.auth.activity.LoginActivity;
import vn.garritia.sdk.ui.auth.presenter.AuthUnlockAccPresenter;
import vn.garritia.sdk.ui.auth.utils.AuthUnlockAccValidateUtils;
import vn.garritia.sdk.ui.auth.view.AuthUnlockAccView;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.ViewUtils;

public class AuthUnlockAccFragment extends BaseFrament<AuthUnlockAccPresenter, AuthUnlockAccView> implements AuthUnlockAccView {
    private View rootView;
    private AuthUnlockAccValidateUtils authUnlockAccValidate;

    /**
     * The bundle holds only a marker key; the message comes from the host intent.
     */
    public static AuthUnlockAccFragment getInstance() {
        AuthUnlockAccFragment fragment = new AuthUnlockAccFragment();
        Bundle bundle = new Bundle();
        bundle.putString("authUnlockAcc", "authUnlockAcc");
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected AuthUnlockAccPresenter providePresenter() {
        return new AuthUnlockAccPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_auth_unlock_account, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView btnClose = rootView.findViewById(R.id.btn_close);
        // The host is finished and LoginActivity started in its place; finish only schedules
        // teardown, so startActivity still runs through the attached fragment.
        btnClose.setOnClickListener(v -> {
            requireActivity().finish();
            startActivity(new Intent(requireActivity(), LoginActivity.class));
            requireActivity().finish();
        });

        TextView content = rootView.findViewById(R.id.unlock_acc_content);
        // A missing extra yields null, which TextView shows as empty text.
        content.setText(requireActivity().getIntent().getStringExtra("message"));
        // Created before the continue listener so onUnLockAcc always finds it set.
        authUnlockAccValidate = new AuthUnlockAccValidateUtils(rootView);
        authUnlockAccValidate.initValidate();
        AppCompatButton btnLogin = rootView.findViewById(R.id.btn_continue);
        btnLogin.setOnClickListener(v -> onUnLockAcc());
        handleDoneAction();
    }

    /**
     * On the keyboard's done action the keyboard is hidden and the field loses focus; returning
     * false leaves the event unconsumed, so default editor handling still runs.
     */
    private void handleDoneAction() {
        EditText editText = rootView.findViewById(R.id.edt_email);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService can return null, hence the guard.
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                v.clearFocus();
            }
            return false;
        });
    }

    /**
     * The "activity" extra tells AuthVerifyActivity the request came from the unlock flow, and
     * finishing the host keeps this screen out of the back stack.
     */
    @Override
    public void onUnlockAccSuccess(String email) {
        Intent intent = new Intent(getActivity(), AuthVerifyActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("activity", "authUnlockAcc");
        startActivity(intent);
        requireActivity().finish();
    }

    @Override
    public void onUnlockAccFailed(@Nullable String mess) {
        CustomToast.showToast(requireActivity(), mess,CustomToast.ERROR);
    }

    private void onUnLockAcc() {
        // The keyboard is hidden before validation, so it closes even when the input is rejected.
        ViewUtils.hideKeyboard(requireActivity());
        boolean isValidate = authUnlockAccValidate.isValidate();
        if (!isValidate) return;
        // The edt_email text is sent trimmed.
        String email = ((TextView) rootView.findViewById(R.id.edt_email)).getText().toString().trim();
        getPresenter().unlockAcc(email);
    }
}
