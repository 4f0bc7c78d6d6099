/*
 * Asks the user to type their password before a social account is linked or unlinked, and reports
 * success back as a CallbackEventBus event. The intent extras "type"
 * ("linkAccount"/"unlinkAccount") and "activity" ("accountLinking"/"accountLinkingMain") pick both
 * the hint text and which event is posted. The dialog width is set from the screen width, and a
 * landscape keyboard hides the header, hint and button. A tap validates the field, shows a
 * progress dialog and calls the presenter. Its result comes back through checkPasswordSuccess,
 * checkPasswordFail or showError, and each of these clears the isProcessing flag that blocks
 * repeat taps.
 */
package vn.garritia.sdk.ui.account.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.account.EventBusEnum;
import vn.garritia.sdk.eventBus.CallbackEventBus;
import vn.garritia.sdk.ui.account.presenter.AccountPasswordVerifyPresenter;
import vn.garritia.sdk.ui.account.utils.AccountPasswordVerifyValidateUtils;
import vn.garritia.sdk.ui.account.view.AccountPasswordVerifyView;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.widget.CustomGreyButton;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.ui.widget.ProgressDialog;
import vn.garritia.sdk.utils.Utils;
import vn.garritia.sdk.utils.ViewUtils;

public class AccountPasswordVerifyFragment extends BaseFrament<AccountPasswordVerifyPresenter, AccountPasswordVerifyView> implements AccountPasswordVerifyView {
    private final String TAG = "VIHUB";
    private View rootView;
    private AccountPasswordVerifyValidateUtils accValidate;
    private EditText edtPassword;
    private TextView tvContent;
    private ProgressDialog progressDialog;
    private CustomGreyButton btSave;
    /**
     * Set on a tap and cleared by every validation, error and result path, so only one password
     * check runs at a time.
     */
    private boolean isProcessing = false;
    @Override
    protected AccountPasswordVerifyPresenter providePresenter() {
        return new AccountPasswordVerifyPresenter();
    }
    @Override
    protected boolean enableAutoKeyboard() { // Tắt bàn phím
        return false;
    }
    public static AccountPasswordVerifyFragment getInstance() {
        AccountPasswordVerifyFragment fragment = new AccountPasswordVerifyFragment();
        Bundle bundle = new Bundle();
        // The bundle holds one string argument whose key and value are both "accountVerifyPass".
        bundle.putString("accountVerifyPass", "accountVerifyPass");
        fragment.setArguments(bundle);
        return fragment;
    }

    public AccountPasswordVerifyFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment and shared by confirmPassword and the result callbacks that
        // dismiss it.
        progressDialog = new ProgressDialog(requireContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_verify_password, container,false);
        rootView = view;
        btSave = rootView.findViewById(R.id.btn_ok);
        tvContent = rootView.findViewById(R.id.verify_password);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        accValidate = new AccountPasswordVerifyValidateUtils(rootView);
        int screenWidth = Utils.getScreenWidthDp();
        // Width in dp by screen width: 320 or less gives 280; 321 to 360 gives 320; 361 to 411
        // gives width minus 44 (for example 400 gives 356); above 411 gives 380. It is converted
        // to px before use.
        int dialogWidth = 320;
        if (screenWidth <= 320) dialogWidth = 280;
        else if (screenWidth > 360) {
            if (screenWidth <= 411) dialogWidth = screenWidth - 44;
            else dialogWidth = 380;
        }
        View dialogContainer = rootView.findViewById(R.id.custom_confirm);
        // Keeps the container's existing layout params and changes only the width; if there are
        // none, new params are made with wrap-content height.
        if (dialogContainer.getLayoutParams() != null) {
            ViewGroup.LayoutParams layoutParams = dialogContainer.getLayoutParams();
            layoutParams.width = Utils.dpToPx(dialogWidth);
            dialogContainer.setLayoutParams(layoutParams);
        } else {
            dialogContainer.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToPx(dialogWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        edtPassword = this.rootView.findViewById(R.id.edt_password);
        btSave.setOnClickListener(v -> {
            // A second tap while a check is running is ignored.
            if (isProcessing) return;
            isProcessing = true;

            if (!isAdded() || getActivity() == null || requireActivity().isFinishing() || requireActivity().isDestroyed()) {
                return;
            }

            // The button is disabled for a fixed 5 seconds, whatever the result. The isProcessing
            // flag is what blocks a repeat until the presenter answers.
            btSave.setEnabled(false);
            confirmPassword();
            btSave.postDelayed(() -> btSave.setEnabled(true), 5000);
        });
        onGoBack();
        //Xử lý hiển thị thông tin
        String type = requireActivity().getIntent().getStringExtra("type");
        String activity = requireActivity().getIntent().getStringExtra("activity");
        // The social type saved by the linking screen is put into the hint string. The hint is
        // shown only for the activity and type pairs checked below; otherwise tvContent keeps its
        // layout visibility.
        String typeAccount = VS.Companion.getInstance().getPref().getString("account_link", "");
        if (activity != null) {
            if (activity.equals("accountLinking") || activity.equals("accountLinkingMain")) {
                if (type != null && type.equals("unlinkAccount")) {
                    //Hiển thị nội dung xác thực mật khẩu để huỷ liên kết tài khoản
                    tvContent.setText(VS.Companion.getStringResource(R.string.msg_verify_pass_hint_unlink, typeAccount));
                    tvContent.setVisibility(View.VISIBLE);
                }
                if (type != null && type.equals("linkAccount")) {
                    //Hiển thị nội dung xác thực mật khẩu để liên kết tài khoản google, facebook
                    tvContent.setText(VS.Companion.getStringResource(R.string.msg_verify_pass_hint_link, typeAccount));
                    tvContent.setVisibility(View.VISIBLE);
                }
            }
        }
        ViewUtils.setupKeyboard(requireContext(), rootView, rootView.findViewById(R.id.padding_view));
        KeyboardVisibilityEvent.setEventListener(requireActivity(), getViewLifecycleOwner(), isOpen -> {
            // Only in landscape: an open keyboard hides the title, hint and button to make room,
            // and a closed keyboard shows all three again.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                View dialogTitle = this.rootView.findViewById(R.id.view_title);
                if (isOpen) {
                    dialogTitle.setVisibility(View.GONE);
                    tvContent.setVisibility(View.GONE);
                    btSave.setVisibility(View.GONE);
                } else {
                    dialogTitle.setVisibility(View.VISIBLE);
                    tvContent.setVisibility(View.VISIBLE);
                    btSave.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    private void onGoBack() {
        ImageView btn_back = this.rootView.findViewById(R.id.dialog_header_close);
        btn_back.setOnClickListener(v -> {
            this.handleGoBack();
        });
    }

    private void handleGoBack() {
        // Finishes the whole host activity rather than popping a back stack.
        if (getActivity() != null) getActivity().finish();
    }

    private void confirmPassword() {
        try {
            //Hide keyboard
            ViewUtils.hideKeyboard(requireActivity());
            // dừng lại ngay lập tức khi validate ko hợp lệ
            if (!accValidate.isValidate()) {
                isProcessing = false;
                return;
            }

            progressDialog.show();
            // Leading and trailing spaces are trimmed before the password is sent.
            String edtPasswordText = edtPassword.getText().toString().trim();
            this.getPresenter().checkPassword(edtPasswordText);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ERR::" + e.getMessage());
            // Any exception here also clears isProcessing, so the screen does not stay locked.
            isProcessing = false;
        }

    }

    @Override
    public void showError(String message) {
        // Clears the busy state so a retry is possible.
        CustomToast.showToast(getActivity(), message, CustomToast.ERROR);
        isProcessing = false;
        progressDialog.dismiss();
    }

    @Override
    public void checkPasswordSuccess() {
        isProcessing = false;
        progressDialog.dismiss();
        // Each (activity, type) pair posts its own event and closes the screen. For example,
        // accountLinking with linkAccount posts VerifyPassLinkSuccess, which
        // AccountLinkingFragment turns into handleLinkAccount. Any other pair posts nothing and
        // leaves the screen open.
        String type = requireActivity().getIntent().getStringExtra("type");
        String activity = requireActivity().getIntent().getStringExtra("activity");
        if (activity != null) {
            if (activity.equals("accountLinking")) {
                if (type != null && type.equals("unlinkAccount")) {
                    // Bắn sự kiện vào Fragment để huỷ liên kết tài khoản
                    CallbackEventBus.post(EventBusEnum.VerifyPassUnlinkSuccess.toString());
                    requireActivity().finish();
                }
                if (type != null && type.equals("linkAccount")) {
                    // Bắn sự kiện vào Fragment để liên kết tài khoản
                    CallbackEventBus.post(EventBusEnum.VerifyPassLinkSuccess.toString());
                    requireActivity().finish();
                }
            }
        }
        if (activity != null) {
            if (activity.equals("accountLinkingMain")) {
                if (type != null && type.equals("unlinkAccount")) {
                    // Bắn sự kiện xác thực mật khẩu thành công
                    CallbackEventBus.post(EventBusEnum.VerifyPassUnlinkSuccessMain.toString());
                    requireActivity().finish();
                }
                if (type != null && type.equals("linkAccount")) {
                    // Bắn sự kiện xác thực mật khẩu thành công
                    CallbackEventBus.post(EventBusEnum.VerifyPassLinkSuccessMain.toString());
                    requireActivity().finish();
                }
            }
        }
    }

    @Override
    public void checkPasswordFail() {
        // Unlike success, a wrong password keeps the screen open so the user can try again.
        isProcessing = false;
        progressDialog.dismiss();
        String msg = getString(R.string.msg_account_verify_pass_err);
        CustomToast.showToast(getActivity(), msg, CustomToast.ERROR);
    }
}
