/*
 * Shows the user's email and phone with their verification state, and starts OTP verification for
 * whichever one is still unverified. The profile comes from the JSON cached under "user_object".
 * Gson parses it and onGetUserDetailSuccess stores the eligibility flags and values that the click
 * handlers read later. A tap sends the email or phone to the presenter's verifyOtp. A failure
 * callback with status 20 opens CustomOtpActivity, and its OK result goes to
 * mCallback.onTaskComplete; when this fragment is that callback, this shows success and requests
 * account details again.
 */
package vn.garritia.sdk.ui.account.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.ui.account.activity.AccountVerificationActivity;
import vn.garritia.sdk.ui.account.activity.CustomOtpActivity;
import vn.garritia.sdk.ui.account.presenter.AccountVerificationPresenter;
import vn.garritia.sdk.ui.account.view.AccountVerificationView;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.listener.AccountVerifyCallback;
import vn.garritia.sdk.ui.widget.CustomDialogFragment;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.ResourceUtils;

public class AccountVerificationFragment extends BaseFrament<AccountVerificationPresenter, AccountVerificationView> implements AccountVerificationView, AccountVerifyCallback {

    private View rootView;
    private EditText edtEmail;
    private EditText edtPhone;
    private View verifyEmail;
    private View verifyPhone;
    private View checkedEmail;
    private View checkedPhone;
    /**
     * Eligibility flags copied from the profile. Both stay false until a profile is loaded, so
     * until then every verify tap shows the requirement dialog instead of sending a request.
     */
    private boolean isBillVerify = false;
    private boolean isSignUp = false;
    /**
     * Values from the last loaded profile. They are sent to verifyOtp and passed to the OTP screen
     * as its field extra.
     */
    private String txtEmail;
    private String txtPhone;

    @NonNull
    @Override
    protected AccountVerificationPresenter providePresenter() {
        return new AccountVerificationPresenter();
    }

    /**
     * Creates the fragment with a single marker string in its arguments bundle.
     */
    public static AccountVerificationFragment getInstance() {
        AccountVerificationFragment fragment = new AccountVerificationFragment();
        Bundle args = new Bundle();
        args.putString("accountVerification", "accountVerification");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_acc_verification, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        VS.Companion.getSettings();

        // initUi must run before getUserInfo, because loading the profile writes into the views
        // that initUi looks up; in the other order those views would still be null.
        initUi();
        onGoBack();
        getUserInfo();
    }


    private void initUi() {
        edtEmail = rootView.findViewById(R.id.edt_email);
        edtPhone = rootView.findViewById(R.id.edt_phone);
        checkedEmail = rootView.findViewById(R.id.show_checked_email);
        checkedPhone = rootView.findViewById(R.id.show_checked_phone);

        verifyEmail = rootView.findViewById(R.id.show_verify_email);
        verifyEmail.setOnClickListener(v -> handleVerifyEmail());

        verifyPhone = rootView.findViewById(R.id.show_verify_phone);
        verifyPhone.setOnClickListener(v -> handleVerifyPhone());

        ImageView logoView = rootView.findViewById(R.id.logo);
        if (logoView != null) {
            logoView.setImageResource(ResourceUtils.getCompanyIconVer());
        }

    }

    /**
     * Receiver of OTP results. onAttach takes it from the host when the host implements
     * AccountVerifyCallback, or setCallback sets it. While it is null, results are dropped.
     */
    private AccountVerifyCallback mCallback;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof AccountVerifyCallback) {
            mCallback = (AccountVerifyCallback) context;
        }
        // If attached to activity, set the listener
        if (context instanceof AccountVerificationActivity) {
            ((AccountVerificationActivity) context).setFragmentListener(this);
        }
    }

    public void setCallback(AccountVerifyCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Lets the host forward an OTP outcome to the same callback the launcher uses, so it does
     * nothing when no callback is set.
     */
    public void handleResultFromActivity(String field, String type, String otp) {
        if (mCallback != null) {
            mCallback.onTaskComplete(field, type, otp);
        }
    }


    /**
     * Requires the isSignUp flag from the profile. Without it, a dialog says the account must be
     * updated first and no request is sent. With it, a non-empty email is sent under the email
     * key, and a null or empty email does nothing.
     */
    private void handleVerifyEmail() {
        if (!isSignUp) {
            CustomDialogFragment customDialogFragment = CustomDialogFragment.newInstance(getString(R.string.err_update_account_require), (selectedValue, dialogFragment) -> {
                dialogFragment.dismiss();
            }, null);

            customDialogFragment.show(getChildFragmentManager(), "handle_verify_email");
            return;
        }

        if (this.txtEmail != null && !this.txtEmail.isEmpty()) {

            Map<String, String> params = new HashMap<>();
            params.put("email", this.txtEmail);

            getPresenter().verifyOtp(params);
        }
    }

    /**
     * Reads the cached profile JSON. With no cached value it returns early, leaving the layout
     * defaults and both flags false.
     */
    private void getUserInfo() {
        final String userData = VS.Companion.getInstance().getPref().getString("user_object", "");

        if (userData.isEmpty()) {
            return;
        }
        Gson gson = new Gson();
        UserProfile userProfile = gson.fromJson(userData, UserProfile.class);

        onGetUserDetailSuccess(userProfile);
    }

    /**
     * Works like handleVerifyEmail, but is gated by isBillVerify, shows the KYC requirement
     * message when that is false, and sends the phone under phone_number.
     */
    private void handleVerifyPhone() {

        if (!isBillVerify) {
            CustomDialogFragment customDialogFragment = CustomDialogFragment.newInstance(getString(R.string.err_kyc_account_require), (selectedValue, dialogFragment) -> {
                dialogFragment.dismiss();
            }, null);

            customDialogFragment.show(getChildFragmentManager(), "handle_verify_phone");
            return;
        }

        if (this.txtPhone == null || this.txtPhone.isEmpty()) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("phone_number", this.txtPhone);

        getPresenter().verifyOtp(params);
    }

    private void onGoBack() {
        LinearLayout closeBtn = rootView.findViewById(R.id.btn_back);
        closeBtn.setOnClickListener(v -> handleGoBack());
    }

    private void handleGoBack() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Picks the bordered background when isEnable is true (the value is still unverified) and the
     * gray one otherwise. In both cases the field is left disabled, so the shown value cannot be
     * edited.
     */
    private void onChangeBg(EditText edtText, boolean isEnable) {
        int bgResId = isEnable ? R.drawable.edittext_border : R.drawable.bg_text_gray;
        edtText.setBackgroundResource(bgResId);
        edtText.setEnabled(false);
    }


    @Override
    public void onGetUserDetailSuccess(UserProfile data) {

        boolean emailVerify = data.getData().getIsEmailVerified();
        boolean phoneVerify = data.getData().getIsPhoneVerified();
        isBillVerify = data.getData().getIsBillVerified();
        isSignUp = data.getData().getIsSignUp();
        txtEmail = data.getData().getEmail();
        txtPhone = data.getData().getPhoneNumber();

        edtEmail.setText(txtEmail);
        edtPhone.setText(txtPhone);

        if (emailVerify) {
            checkedEmail.setVisibility(View.VISIBLE);
            verifyEmail.setVisibility(View.GONE);
        } else {
            checkedEmail.setVisibility(View.GONE);
            verifyEmail.setVisibility(View.VISIBLE);
        }

        if (phoneVerify) {
            checkedPhone.setVisibility(View.VISIBLE);
            verifyPhone.setVisibility(View.GONE);
        } else {
            checkedPhone.setVisibility(View.GONE);
            verifyPhone.setVisibility(View.VISIBLE);
        }

        onChangeBg(edtEmail, !emailVerify);
        onChangeBg(edtPhone, !phoneVerify);
    }


    @Override
    public void onGetUserDetailFailed(String error) {
        CustomToast.showToast(getActivity(), error, CustomToast.ERROR);
    }

    @Override
    public void showError(String msg) {
        CustomToast.showToast(getActivity(), msg, CustomToast.ERROR);
    }

    @Override
    public void onVerifyOtpSuccess(String type) {
        CustomToast.showToast(getActivity(), getString(R.string.msg_verify_scc), CustomToast.SUCCESS);
        getPresenter().getAccountDetail();
    }

    /**
     * Only status 20 opens the OTP screen. For type email it passes the email and the email
     * prompt; for phone, the phone number and the phone prompt. Any other status or type leaves
     * the intent unused and shows nothing. Example: status 20 with type phone launches
     * CustomOtpActivity with type phone, activity accountVerification and field set to txtPhone.
     */
    @Override
    public void onVerifyOtpFailed(int status, String type) {
        Intent intent = new Intent(getActivity(), CustomOtpActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("activity", "accountVerification");

        if(status == 20 && type.equals("email")){
            intent.putExtra("msg", getString(R.string.lbl_verify_code));
            intent.putExtra("field", this.txtEmail);
            activityResultLauncher.launch(intent);
        }

        if(status == 20 && type.equals("phone")){
            intent.putExtra("msg", getString(R.string.lbl_verify_code_phone));
            intent.putExtra("field", this.txtPhone);
            activityResultLauncher.launch(intent);
        }
    }

    /**
     * Any completed OTP entry is treated as success; field and otp are not checked here.
     */
    @Override
    public void onTaskComplete(String field, String type, String otp) {
        onVerifyOtpSuccess(type);
    }

    /**
     * Registered in a field initializer, so registration happens at construction, before the
     * fragment is created, as the Activity Result API requires. Only RESULT_OK with a data intent
     * is handled; a cancel or missing data is ignored. The three extras are forwarded as read and
     * may be null.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data == null) {
                        return;
                    }

                    String field = data.getStringExtra("field");
                    String type = data.getStringExtra("type");
                    String otp = data.getStringExtra("otp");

                    // Handle the result from the activity
                   if (this.mCallback != null) {
                       this.mCallback.onTaskComplete(field, type, otp);
                    }
                }
    });

}
