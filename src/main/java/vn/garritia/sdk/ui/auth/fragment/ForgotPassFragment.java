/*
 * Runs the first step of password recovery: the user enters an email, which is validated and then
 * sent to the presenter. On success the screen opens AuthChangePassActivity with that email and
 * finishes itself; on failure it shows an error toast. Validation setup in onViewCreated must
 * happen before the continue button can be used. In landscape, the title, content text and
 * continue button are hidden while the soft keyboard is open, so the input field stays visible.
 */
package vn.garritia.sdk.ui.auth.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import vn.garritia.sdk.R;
import vn.garritia.sdk.ui.auth.activity.AuthChangePassActivity;
import vn.garritia.sdk.ui.auth.presenter.ForgotPassPresenter;
import vn.garritia.sdk.ui.auth.utils.ForgotPassValidateUtils;
import vn.garritia.sdk.ui.auth.view.ForgotPassView;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.widget.CustomGreenButton;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.ViewUtils;

public class ForgotPassFragment extends BaseFrament<ForgotPassPresenter, ForgotPassView> implements ForgotPassView {
    private View rootView;
    private ForgotPassValidateUtils forgotPassValidate;

    public static ForgotPassFragment getInstance() {
        ForgotPassFragment fragment = new ForgotPassFragment();
        Bundle args = new Bundle();
        args.putString("authForgotPass", "authForgotPass");
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_auth_forgot_pass, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        forgotPassValidate = new ForgotPassValidateUtils(rootView);
        // The validator must be created and initialised before onForgotPass calls isValidate on
        // it.
        forgotPassValidate.initValidate();

        AppCompatButton btnContinue = rootView.findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(v -> onForgotPass());
        handleDoneAction();

        // The keyboard helper receives the root view and a padding view, which lets the layout
        // make room for the soft keyboard.
        ViewUtils.setupKeyboard(requireContext(), rootView, rootView.findViewById(R.id.padding_view));
        // In landscape, hide the header views while the keyboard is open to leave room for input
        KeyboardVisibilityEvent.setEventListener(
                requireActivity(),
                getViewLifecycleOwner(),
                isOpen -> {
                    // Orientation is read each time the keyboard changes, so rotating while the
                    // keyboard is open takes effect on the next open or close event.
                    int orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        View viewTitle = rootView.findViewById(R.id.view_title);
                        CustomGreenButton btnGreenContinue = rootView.findViewById(R.id.btn_continue);
                        TextView tvContent = rootView.findViewById(R.id.tv_content);

                        if (isOpen) {
                            viewTitle.setVisibility(View.GONE);
                            btnGreenContinue.setVisibility(View.GONE);
                            tvContent.setVisibility(View.GONE);

                        } else {
                            viewTitle.setVisibility(View.VISIBLE);
                            btnGreenContinue.setVisibility(View.VISIBLE);
                            tvContent.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private void handleDoneAction() {
        EditText edtEmail = rootView.findViewById(R.id.edt_email);
        FrameLayout viewPading = rootView.findViewById(R.id.viewPading);
        ImageView imgClose = rootView.findViewById(R.id.iv_close);
        // The close icon only finishes the host activity; it does not open any other screen.
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                requireActivity().finish();
            }
        });
        // After hiding the keyboard the listener still returns false, so the Done action is not
        // consumed and the default handling also runs.
        edtEmail.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                v.clearFocus();
            }
            return false;
        });
    }

    @Override
    protected ForgotPassPresenter providePresenter() {
        return new ForgotPassPresenter();
    }

    @Override
    public void onForgotPassSuccess() {

        // The email is read again from the input field at this point, not carried over from the
        // request; an empty username is passed along with it.
        TextView txt_email = rootView.findViewById(R.id.edt_email);
        String username = "";
        String email = txt_email.getText().toString().trim();
        Intent intent = new Intent(getActivity(), AuthChangePassActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("email", email);
        startActivity(intent);
        requireActivity().finish();
    }

    @Override
    public void onForgotPassFailed(String message) {
        // A null message shows nothing, so the user gets no feedback in that case.
        if (message != null) {
            CustomToast.showToast(
                    getActivity(),
                    message,
                    CustomToast.ERROR
            );
        }
    }

    private void onForgotPass() {
        // Nothing is sent unless the validator accepts the current input; the presenter then
        // answers through onForgotPassSuccess or onForgotPassFailed.
        if (!forgotPassValidate.isValidate()) return;
        TextView txt_email = rootView.findViewById(R.id.edt_email);
        String username = "";
        String email = txt_email.getText().toString().trim();
        getPresenter().forgotPass(email, username);
    }

    @Override
    protected boolean enableAutoKeyboard() {
        return false;
    }
}
