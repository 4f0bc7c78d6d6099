/*
 * Drives a screen where the user fills in account credentials, order identity details, or both,
 * before a payment continues. Which sections show and which fields are sent depend on three
 * PaymentConditionalHelper modes, always tested in the same order: account plus order info, order
 * info only, then account info only. Saving validates the form, builds a string map for the chosen
 * mode and hands it to the presenter. The presenter answers through the UpdatePaymentInfoView
 * methods. On success, the host activity closes and the map goes to the pending payment callback.
 * On an OTP request, CustomOtpActivity opens and its result comes back through
 * mCallback.onTaskComplete.
 */
package vn.garritia.sdk.ui.account.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.helpers.PaymentConditionalHelper;
import vn.garritia.sdk.ui.account.activity.CustomOtpActivity;
import vn.garritia.sdk.ui.account.activity.UpdatePaymentInfoActivity;
import vn.garritia.sdk.ui.account.presenter.UpdatePaymentInfoPresenter;
import vn.garritia.sdk.ui.account.utils.UpdatePaymentValidateUtils;
import vn.garritia.sdk.ui.account.view.UpdatePaymentInfoView;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.listener.UpdatePaymentVerifyCallback;
import vn.garritia.sdk.ui.payment.CallbackManager;
import vn.garritia.sdk.ui.payment.CallbackPayment;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.Utils;
import vn.garritia.sdk.utils.ViewUtils;

/**
 * Acts both as the presenter's view and as an UpdatePaymentVerifyCallback, so OTP completion can
 * arrive from the launcher below or from the host activity through onTaskComplete.
 */
public class UpdatePaymentInfoFragment extends BaseFrament<UpdatePaymentInfoPresenter, UpdatePaymentInfoView> implements UpdatePaymentInfoView, UpdatePaymentVerifyCallback {
    private View rootView;
    /**
     * Created in onViewCreated from the inflated root; handleSaveInfo and
     * isValidateShowAccAndOrderInfo rely on it, which holds because the save button can only be
     * clicked after the view exists.
     */
    private UpdatePaymentValidateUtils paymentValidate;

    @Override
    protected UpdatePaymentInfoPresenter providePresenter() {
        return new UpdatePaymentInfoPresenter();
    }

    /**
     * Receiver of OTP results, set in onAttach when the host context implements the callback or
     * replaced through setCallback; while it is null, OTP results are not passed on.
     */
    private UpdatePaymentVerifyCallback mCallback;

    /**
     * Returns a new fragment carrying the fixed argument pair updatePayment/updatePayment; nothing
     * else is configured here.
     */
    public static UpdatePaymentInfoFragment getInstance() {
        UpdatePaymentInfoFragment fragment = new UpdatePaymentInfoFragment();

        Bundle bundle = new Bundle();
        bundle.putString("updatePayment", "updatePayment");

        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in rootView because every later lookup (initUI, validation, save, profile fill)
        // searches from it rather than from the view parameter.
        rootView = inflater.inflate(R.layout.fragment_acc_update_payment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUI runs first: it wires the buttons, starts the account detail request and sets
        // section visibility before the validator attaches its rules to the same views.
        initUI();

        paymentValidate = new UpdatePaymentValidateUtils(rootView);

        paymentValidate.initValidate();
    }

    private void initUI() {
        backBtn();
        saveInfoBtn();

        PreferenceUtils pref = VS.Companion.getInstance().getPref();

        EditText edtPassword = rootView.findViewById(R.id.edt_password);

        View showUpdateAcc = rootView.findViewById(R.id.show_update_acc);
        View showUpdateInfo = rootView.findViewById(R.id.show_update_info);
        View btnSkipContainer = rootView.findViewById(R.id.btn_skip_container);
        AppCompatButton btnSkip = rootView.findViewById(R.id.btn_skip);

        View showEmailOrder = rootView.findViewById(R.id.show_email_order);

        // Show/Hide email
        View emailContainer = rootView.findViewById(R.id.email_container);

        TextView fullNameStar = rootView.findViewById(R.id.fullname_star);
        TextView addressStar = rootView.findViewById(R.id.address_star);
        TextView idStar = rootView.findViewById(R.id.id_star);

        // Asynchronous request whose answer arrives in onGetUserDetailSuccess or
        // onGetUserDetailFailed, which prefill the email field or show an error toast.
        getPresenter().getAccountDetail();

        // Account plus order mode: both sections are visible and the three order fields get their
        // star markers. In landscape each section gets a fixed width of 330 dp with mirrored
        // padding, 20 dp on the outer sides and 10 dp on the inner one, and the email container
        // takes full width with a top margin of 65 pixels.
        if(PaymentConditionalHelper.Companion.showAccountAndOrderInfo()) {
            int orientation = getResources().getConfiguration().orientation;
            showUpdateAcc.setVisibility(View.VISIBLE);
            showUpdateInfo.setVisibility(View.VISIBLE);

            fullNameStar.setVisibility(View.VISIBLE);
            idStar.setVisibility(View.VISIBLE);
            addressStar.setVisibility(View.VISIBLE);

            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int width = Utils.dpToPx(330);
                int paddingLarge = Utils.dpToPx(20);
                int paddingSmall = Utils.dpToPx(10);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                showUpdateAcc.setPadding(paddingLarge, paddingLarge, paddingSmall, paddingLarge);
                showUpdateAcc.setLayoutParams(params);

                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                showUpdateInfo.setPadding(paddingSmall, paddingLarge, paddingLarge, paddingLarge);
                showUpdateInfo.setLayoutParams(params1);

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.topMargin = 65;

                emailContainer.setLayoutParams(params2);
            }

        } else if(PaymentConditionalHelper.Companion.showOrderInfo()) {
            // Read as a string, not a boolean; a missing key yields false, so a user with no
            // stored sign up flag is treated as a guest and is shown the order email field.
            String isSignUp = pref.getString("is_sign_up", "false");

            showUpdateAcc.setVisibility(View.GONE);
            showUpdateInfo.setVisibility(View.VISIBLE);

            btnSkipContainer.setVisibility(View.VISIBLE);
            // Skip bypasses validation and the presenter: it goes straight to onSaveInfoSuccess
            // with the three order keys present but empty, so the screen closes and the payment
            // callback still receives those keys.
            btnSkip.setOnClickListener(view -> {
                Map < String, String > map = new HashMap<>();
                map.put("full_name", "");
                map.put("address", "");
                map.put("indentity_card_number", "");

                Log.i("VIHUB", "PARAM 123::" + map);
                onSaveInfoSuccess(map);
            });

            if(isSignUp.equals("false")) {
                showEmailOrder.setVisibility(View.VISIBLE);
            }
        } else if(PaymentConditionalHelper.Companion.showAccountInfo()) {
            // Account only mode hides the order section and offers no skip button; if none of the
            // three modes applies, visibility stays as the layout defines it.
            showUpdateAcc.setVisibility(View.VISIBLE);
            showUpdateInfo.setVisibility(View.GONE);
        }
    }

    private void backBtn () {
        ImageView btnClose = rootView.findViewById(R.id.btn_close);

        btnClose.setOnClickListener(view -> {
            handleGoBack();
        });
    }

    /**
     * Finishing the host activity is the only way back; if the fragment is already detached,
     * getActivity is null and nothing happens.
     */
    private void handleGoBack() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void saveInfoBtn () {
        AppCompatButton btnSave = rootView.findViewById(R.id.btn_save);

        btnSave.setOnClickListener(view -> {
            handleSaveInfo();
        });
    }

    /**
     * Save button handler; the map is sent only when the general validator passes and the
     * cross-field check reports no error.
     */
    private void handleSaveInfo() {
        ViewUtils.hideKeyboard(requireActivity());

        // Both checks are computed before the if, so each shows its own error messages even when
        // the other already fails.
        boolean isValidate = paymentValidate.isValidate();
        boolean isValidateThirdCase = isValidateShowAccAndOrderInfo();

        if(isValidate && !isValidateThirdCase) {
            EditText edtEmail = rootView.findViewById(R.id.edt_email);
            EditText edtPassword = rootView.findViewById(R.id.edt_password);
            EditText edtFullName = rootView.findViewById(R.id.edt_fullName);
            EditText edtAddress = rootView.findViewById(R.id.edt_address);
            EditText edtIdentifyId = rootView.findViewById(R.id.edt_identify_id);

            // Account plus order: email and password are always sent, while full name, address and
            // identity card number are added only when non-empty. The cross-field check has
            // already required these three to be all filled or all empty, so the map holds either
            // two keys or five.
            if(PaymentConditionalHelper.Companion.showAccountAndOrderInfo()) {
                Map<String, String> map = new HashMap<>();
                map.put("email", edtEmail.getText().toString().trim());
                map.put("password", edtPassword.getText().toString().trim());
                if(!edtFullName.getText().toString().trim().isEmpty()) {
                    map.put("full_name", edtFullName.getText().toString().trim());
                }

                if(!edtAddress.getText().toString().trim().isEmpty()) {
                    map.put("address", edtAddress.getText().toString().trim());
                }

                if(!edtIdentifyId.getText().toString().trim().isEmpty()) {
                    map.put("indentity_card_number", edtIdentifyId.getText().toString().trim());
                }

                Log.i("VIHUB", "PARAM1::" + map.keySet());
                getPresenter().updatePaymentInfo(map);
            } else if(PaymentConditionalHelper.Companion.showOrderInfo()) {

                // Order only: the three identity fields are always sent, even when empty, and the
                // order email is added only for a guest, using the same is_sign_up string rule as
                // initUI.
                String isSignUp =
                        VS.Companion.getInstance().getPref().getString("is_sign_up", "false");

                TextView edtEmailOrder = rootView.findViewById(R.id.edt_email_order);

                Map < String, String > map = new HashMap<>();
                map.put("full_name", edtFullName.getText().toString().trim());
                map.put("address", edtAddress.getText().toString().trim());
                map.put("indentity_card_number", edtIdentifyId.getText().toString().trim());

                // If is Guess User
                // Guess user it will require edit Email field
                if(isSignUp.equals("false")) {
                    map.put("email", edtEmailOrder.getText().toString().trim());
                }
                Log.i("VIHUB", "PARAM2::" + map);
                getPresenter().updatePaymentInfo(map);
            } else if(PaymentConditionalHelper.Companion.showAccountInfo()) {
                // Account only: just email and password are sent.
                Map<String, String> map = new HashMap<>();
                map.put("email", edtEmail.getText().toString().trim());
                map.put("password", edtPassword.getText().toString().trim());

                Log.i("VIHUB", "PARAM3::" + map.keySet());
                getPresenter().updatePaymentInfo(map);
            }
        }
    }

    /**
     * Cross-field rule for account plus order mode: full name, address and identity card number
     * are optional as a group, but once any one is filled the other two become required. Returns
     * true when such an error was shown, which blocks saving; in any other mode it returns false
     * without touching the views. Example: full name "An", empty address and id "123" show an
     * address error and return true, while all three empty return false.
     */
    private boolean isValidateShowAccAndOrderInfo() {
        EditText edtFullName = rootView.findViewById(R.id.edt_fullName);
        EditText edtAddress = rootView.findViewById(R.id.edt_address);
        EditText edtIdentifyId = rootView.findViewById(R.id.edt_identify_id);

        String strFullName = edtFullName.getText().toString().trim();
        String strAddress = edtAddress.getText().toString().trim();
        String strIdentifyId = edtIdentifyId.getText().toString().trim();

        TextView fullNameErr = rootView.findViewById(R.id.fullName_err);
        TextView addressErr = rootView.findViewById(R.id.address_err);
        TextView identifyIdErr = rootView.findViewById(R.id.identify_id_err);

        Context context = rootView.getContext();

        String fullNameErrMsg = context.getString(R.string.err_full_name_require);
        String addressErrMsg = context.getString(R.string.err_address_require);
        String identityIdErrMsg = context.getString(R.string.err_identity_id_require);

        boolean isValidated = false;
        boolean isValidatedIdentifyId = false;
        boolean isValidatedAddress = false;

        if(PaymentConditionalHelper.Companion.showAccountAndOrderInfo()) {
            if(strFullName.isEmpty() || strAddress.isEmpty() || strIdentifyId.isEmpty()) {
                isValidatedIdentifyId = paymentValidate.identifyIDValidate();
                isValidatedAddress = paymentValidate.addressValidate();

                if(!paymentValidate.fullNameValidate()) {
                    fullNameErr.setVisibility(View.GONE);
                }

                if(!isValidatedAddress) {
                    addressErr.setVisibility(View.GONE);
                }

                if(!isValidatedIdentifyId) {
                    identifyIdErr.setVisibility(View.GONE);
                }
            }

            // Full name given: address and identify id are required too
            if(!strFullName.isEmpty()) {
                if(strAddress.isEmpty()) {
                    addressErr.setVisibility(View.VISIBLE);
                    addressErr.setText(addressErrMsg);
                    isValidated = true;
                }

                if(strIdentifyId.isEmpty()) {
                    identifyIdErr.setVisibility(View.VISIBLE);
                    identifyIdErr.setText(identityIdErrMsg);
                    isValidated = true;
                }
            }

            // Address given: full name and identify id are required too
            if(!strAddress.isEmpty()) {
                if(strFullName.isEmpty()) {
                    fullNameErr.setVisibility(View.VISIBLE);
                    fullNameErr.setText(fullNameErrMsg);
                    isValidated = true;
                }

                if(strIdentifyId.isEmpty()) {
                    identifyIdErr.setVisibility(View.VISIBLE);
                    identifyIdErr.setText(identityIdErrMsg);
                    isValidated = true;
                }
            }

            // Identify id given: full name and address are required too
            if(!strIdentifyId.isEmpty()) {
                if(strFullName.isEmpty()) {
                    fullNameErr.setVisibility(View.VISIBLE);
                    fullNameErr.setText(fullNameErrMsg);
                    isValidated = true;
                }

                if(strAddress.isEmpty()) {
                    addressErr.setVisibility(View.VISIBLE);
                    addressErr.setText(addressErrMsg);
                    isValidated = true;
                }
            }
        }

        return isValidated;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Two independent roles: a host that implements the callback becomes the OTP result
        // receiver, and an UpdatePaymentInfoActivity host is given this fragment as its listener;
        // one host can fill both.
        if (context instanceof UpdatePaymentVerifyCallback) {
            mCallback = (UpdatePaymentVerifyCallback) context;
        }

        if(context instanceof UpdatePaymentInfoActivity) {
            ((UpdatePaymentInfoActivity) context).setFragmentListener(this);
        }
    }

    public void setCallback(UpdatePaymentVerifyCallback cb) {
        this.mCallback = cb;
    }

    /**
     * Forwards an OTP outcome supplied from outside the fragment to the same receiver the launcher
     * uses; nothing happens when no receiver is set.
     */
    public void handleResultFromActivity(String field, String type, String otp, Map<String, String> mapData) {
        if (mCallback != null) {
            mCallback.onTaskComplete(field, type, otp, mapData);
        }
    }

    @Override
    public void showError(String msg) {
        CustomToast.showToast(getActivity(), msg, CustomToast.ERROR);
    }

    /**
     * Reached from the presenter after a save that needs no OTP, from the skip button and from
     * onTaskComplete. finish only schedules the activity's close, so the profile refresh and
     * payment callback below still run. The payment callback is cleared after one delivery so a
     * later success cannot report twice.
     */
    @Override
    public void onSaveInfoSuccess(Map<String, String> data) {
        handleGoBack();
        VS.Companion.doGetProfile();

        CallbackPayment cb = CallbackManager.getCallback();
        if(cb != null) {
            cb.onResult(data);
            CallbackManager.clearCallback();
        }
    }

    /**
     * Email verification step: the map to be saved travels to CustomOtpActivity as a Serializable
     * extra under map_params, and the launcher reads the same key back. The value under email is
     * passed as the field to verify; if the map has no email, that extra is null.
     */
    @Override
    public void onVerifyOtp(Map < String, String > data) {
        final String msg = getString(R.string.lbl_verify_code);
        final String type = "email";
        String email = data.get("email");
        final String method = "updatePayment";

        Intent intent = new Intent(getActivity(), CustomOtpActivity.class);
        intent.putExtra("msg", msg);
        intent.putExtra("type", type);
        intent.putExtra("field", email);
        intent.putExtra("map_params", (Serializable) data);
        intent.putExtra("activity", method);
        activityResultLauncher.launch(intent);
    }

    @Override
    public void onGetUserDetailSuccess(UserProfile userProfile) {
        // Fills the email field only in the modes that show the account section. A non-null email
        // takes priority even when empty, and socialEmail is used only when email is null and
        // socialEmail has text.
        String email = userProfile.getData().getEmail();
        String socialEmail = userProfile.getData().getSocialEmail();

        EditText edtEmail = rootView.findViewById(R.id.edt_email);

        if(PaymentConditionalHelper.Companion.showAccountAndOrderInfo() || PaymentConditionalHelper.Companion.showAccountInfo()) {
            if(email != null) {
                // Email priority
                edtEmail.setText(email);
            } else if(socialEmail != null && !socialEmail.isEmpty()) {
                edtEmail.setText(socialEmail);
            }
        }
    }

    @Override
    public void onGetUserDetailFailed(String msg) {
        CustomToast.showToast(getActivity(), msg, CustomToast.ERROR);
    }

    /**
     * Final step of the OTP path: the verified map is treated as a successful save, so its keys
     * reach the payment callback; field, type and otp are not used here.
     */
    @Override
    public void onTaskComplete(String field, String type, String otp, Map<String, String> mapData) {
        onSaveInfoSuccess(mapData);
    }

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created; onVerifyOtp launches it. Only RESULT_OK with non-null data
     * continues, and its four extras go to mCallback, which may be this fragment or the host
     * activity.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data == null) {
                        return;
                    }

                    String field = data.getStringExtra("field");
                    String type = data.getStringExtra("type");
                    String otp = data.getStringExtra("otp");
                    HashMap<String, String> params = (HashMap<String, String>) data.getSerializableExtra("map_params");
                    if(mCallback != null) {
                        mCallback.onTaskComplete(field, type, otp, params);
                    }
                }
            });
}
