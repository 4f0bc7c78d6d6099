/*
 * Shows an OTP entry screen inside its host activity and sends the entered code to the presenter.
 * The host intent's "activity" extra picks one of four flows: updatePayment, kyc,
 * accountVerification or updateAccount. initUI copies the intent extras into fields that onOk,
 * onResendOtp and both success callbacks read, so it must run before any of them. Some resends go
 * straight to the presenter; phone resends in kyc and accountVerification open a captcha activity,
 * whose OK result is forwarded to the host's callback. On a verified code the fragment posts
 * EventBus events, sets an OK result carrying type, otp and field, and finishes the host.
 */
package vn.garritia.sdk.ui.account.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.EventBusEditEvent;
import vn.garritia.sdk.data.model.EventBusOtpEvent;
import vn.garritia.sdk.data.model.EventBusProfileEvent;
import vn.garritia.sdk.data.model.EventBusUserEvent;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.ui.account.activity.CustomCaptchaActivity;
import vn.garritia.sdk.ui.account.activity.CustomOtpActivity;
import vn.garritia.sdk.ui.account.presenter.CustomOtpPresenter;
import vn.garritia.sdk.ui.account.view.CustomOtpView;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.listener.CustomOtpCallback;
import vn.garritia.sdk.ui.widget.CustomResendView;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.Utils;
import vn.garritia.sdk.utils.ViewUtils;

/**
 * Serves as the presenter's CustomOtpView and as a CustomOtpCallback, so a CustomOtpActivity host
 * can reach it through setFragmentListener; its own onTaskComplete does nothing.
 */
public class CustomOtpFragment extends BaseFrament<CustomOtpPresenter, CustomOtpView>
        implements CustomOtpView, CustomOtpCallback {

    /**
     * Tag for the Log.i calls in onOk.
     */
    private final String TAG = "VIHUB";
    private View rootView;
    private static Boolean isSendVerify = false;
    /**
     * Filled from the host intent in initUI, so each may be null. A type of "phone" selects phone
     * handling; any other value, or null, is treated as email. txtActivity chooses the flow.
     */
    String type, msg, field, txtActivity, password;
    EditText edtOtp;
    TextView errText;
    CustomResendView viewResend;
    /**
     * Set in onAttach only when the host context implements CustomOtpCallback; while it is null,
     * captcha results and handleResultFromActivity values are dropped.
     */
    private CustomOtpCallback mCallback;
    /**
     * Restarts the resend countdown only when the send succeeded and the widget exists. It runs on
     * the main thread because it touches a view, and it receives events only between onStart and
     * onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusOtpEvent event) {
        Log.d("Vihub", "EventBusEditEvent: " + event.sendOtpSuccess);
        if (viewResend != null && event.sendOtpSuccess){
            viewResend.startCountDown();
        }
    }
    @Override
    public void onStart(){
        super.onStart();
        // Paired with the unregister in onStop, so OTP events reach the fragment only while it is
        // started.
        EventBus.getDefault().register(this);
    }
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected CustomOtpPresenter providePresenter() {
        return new CustomOtpPresenter();
    }

    /**
     * The bundle holds only a marker key; all flow data is read from the host activity's intent
     * instead.
     */
    public static CustomOtpFragment getInstance() {
        CustomOtpFragment fragment = new CustomOtpFragment();

        Bundle bundle = new Bundle();
        bundle.putString("customOtp", "customOtp");
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Registered in a field initializer so the launcher exists before the fragment starts. Only an
     * OK result with non-null data is reported to mCallback, as the string "Success"; a cancel or
     * an empty result is ignored.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        if (mCallback != null) {
                            mCallback.onTaskComplete("Success");
                        }
                    }
                }
            }
    );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.custom_verify, container, false);
        return rootView;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Tracks the host in ActivityHelper; onDestroy removes it again.
        ActivityHelper.addActivity(requireActivity());
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
        ViewUtils.setupKeyboard(requireContext(), rootView, rootView.findViewById(R.id.padding_view));
        // In landscape, hides the title, message and resend row while the soft keyboard is open
        // and shows them again when it closes; portrait is not changed. The views are looked up
        // and null-checked on every change.
        KeyboardVisibilityEvent.setEventListener(requireActivity(), getViewLifecycleOwner(),
                isOpen -> {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            View viewTitle = rootView.findViewById(R.id.view_title);
                            TextView viewContent = rootView.findViewById(R.id.dialog_content);
                            View viewResend = rootView.findViewById(R.id.view_resend);
                            if (isOpen) {
                                if (viewTitle != null) {
                                    viewTitle.setVisibility(View.GONE);
                                }
                                if (viewResend != null) {
                                    viewResend.setVisibility(View.GONE);
                                }
                                if (viewContent != null) {
                                    viewContent.setVisibility(View.GONE);
                                }
                            } else {
                                if (viewTitle != null) {
                                    viewTitle.setVisibility(View.VISIBLE);
                                }
                                if (viewResend != null) {
                                    viewResend.setVisibility(View.VISIBLE);
                                }
                                if (viewContent != null) {
                                    viewContent.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The two checks are independent, so a CustomOtpActivity host that also implements
        // CustomOtpCallback gets both links.
        if (context instanceof CustomOtpCallback) {
            mCallback = (CustomOtpCallback) context;
        }
        if (context instanceof CustomOtpActivity) {
            ((CustomOtpActivity) context).setFragmentListener(this);
        }
    }

    /**
     * Passes a value from the host on to its callback; the value is dropped when the host is not a
     * CustomOtpCallback.
     */
    public void handleResultFromActivity(String value) {
        if (mCallback != null) {
            mCallback.onTaskComplete(value);
        }
    }

    private void initUI(View view) {
        type = requireActivity().getIntent().getStringExtra("type");
        msg = requireActivity().getIntent().getStringExtra("msg");
        field = requireActivity().getIntent().getStringExtra("field");
        password = requireActivity().getIntent().getStringExtra("password");
        txtActivity = requireActivity().getIntent().getStringExtra("activity");

        TextView title = view.findViewById(R.id.dialog_header_title);
        TextView edtMsg = view.findViewById(R.id.dialog_content);
        edtMsg.setText(msg);

        // Only "phone" replaces the title; any other type keeps the layout's default.
        if (type != null && type.equals("phone")) {
            title.setText(R.string.lbl_verify_phone);
        }

        // Forces the root width to a device-fitted dp value converted to pixels. Existing layout
        // params are kept when present; otherwise new params with wrap-content height are made.
        int defaultWidth = Utils.getWidthDpFitDevices();
        if (view.getLayoutParams() != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = Utils.dpToPx(defaultWidth);
            view.setLayoutParams(layoutParams);
        } else {
            view.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToPx(defaultWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        ImageView imgType = view.findViewById(R.id.ic_verify_type);

        if (type != null && type.equals("phone")) {
            imgType.setImageResource(R.drawable.ic_phone_2);
        } else {
            imgType.setImageResource(R.drawable.ic_email);
        }


        TextView tvVerifyType = view.findViewById(R.id.verify_type);
        // A null field leaves the layout's own text in place.
        if(field != null) tvVerifyType.setText(field);

        edtOtp = view.findViewById(R.id.edt_otp);
        errText = view.findViewById(R.id.err_text);
        // Any edit hides the empty-code error that onOk shows.
        edtOtp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errText.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The Done key hides the keyboard, clears focus and consumes the action without
        // submitting; submitting is left to the next button. Other actions pass through.
        edtOtp.setOnEditorActionListener((v, actionId, event) -> {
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

        viewResend = view.findViewById(R.id.view_resend);
        viewResend.getAutoStartCountdown();

        // The widget's callbacks are Kotlin functions returning Unit, so each lambda returns
        // Unit.INSTANCE.
        viewResend.setOnResendClick(() ->{
            onResendOtp();
            return Unit.INSTANCE;
        });
        viewResend.setOnNextClick(() ->{
            onOk();
            return Unit.INSTANCE;
        });
        // Closing finishes the host without setting a result.
        View btnClose = view.findViewById(R.id.dialog_header_close);
        btnClose.setOnClickListener(v -> onCancel());
    }

    /**
     * An empty code shows the error and sends nothing. updatePayment and kyc reuse the intent's
     * map_params, add the otp and pass the map to the presenter, or stop silently when the map is
     * missing. Other flows build a new map keyed by phone_number or email. For example, type
     * "phone", field "0901", code "123456" and activity "accountVerification" send
     * {phone_number=0901, otp=123456} to accVerifyOtp.
     */
    private void onOk() {
        String otp = edtOtp.getText().toString();
        if (otp.isEmpty()) {
            errText.setVisibility(View.VISIBLE);
            return;
        }
        if (txtActivity != null && txtActivity.equals("updatePayment")) {
            @SuppressWarnings({ "all", "unchecked" })
            HashMap<String, String> params = (HashMap<String, String>) requireActivity().getIntent().getSerializableExtra("map_params");
            // only the keys are logged, the values hold the password and the OTP
            Log.i(TAG, "params 12343::" + (params == null ? null : params.keySet()));
            if (params == null) return;
            params.put("otp", otp);
            Log.i(TAG, "params::" + params.keySet());
            getPresenter().updatePaymentVerify(params);
            return;
        } else if (txtActivity != null && txtActivity.equals("kyc")) {
            @SuppressWarnings({ "all", "unchecked" })
            HashMap<String, String> params = (HashMap<String, String>) requireActivity().getIntent().getSerializableExtra("map_params");
            Log.i(TAG, "params KYC::" + (params == null ? null : params.keySet()));
            if (params == null) return;
            params.put("otp", otp);
            Log.i(TAG, "params::" + params.keySet());
            getPresenter().onSaveKYC(params);
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (type != null && type.equals("phone")) {
            params.put("phone_number", field);
        } else {
            params.put("email", field);
        }

        params.put("otp", otp);

        // An activity value matching neither name sends nothing. updateAccount also adds the
        // password when a non-empty one was passed in.
        if (txtActivity != null && txtActivity.equals("accountVerification")) {
            getPresenter().accVerifyOtp(params);
        }
        if (txtActivity != null && txtActivity.equals("updateAccount")) {
            if (password != null && !password.isEmpty()) {
                params.put("password", password);
            }
            getPresenter().updateAccountVerify(params);
        }

    }

    /**
     * updatePayment resends through updatePaymentVerify with values from map_params. A phone type
     * in kyc or accountVerification goes through the captcha activity. Email in
     * accountVerification and both types in updateAccount call the same presenter methods as onOk,
     * with the contact field but no otp. kyc with email builds the map, but it matches neither
     * later branch, so nothing is sent.
     */
    private void onResendOtp() {
        "phone".equals(type);
        if (txtActivity != null && txtActivity.equals("updatePayment")) {
            updatePaymentResendOtp();
            return;
        }
        else if (txtActivity != null && txtActivity.equals("kyc")) {
            if (type != null && type.equals("phone")) {
                kycResendOtpPhone();
                return;
            }
        }

        Map<String, String> params = new HashMap<>();
        if (type != null && type.equals("phone")) {
            params.put("phone_number", field);
        } else {
            params.put("email", field);
        }
        if (txtActivity.equals("accountVerification")) {
            if (type != null && type.equals("phone")) {
                accountVerificationResendOtpPhone();
                return;
            }
            getPresenter().accVerifyOtp(params);
        }
        if (txtActivity.equals("updateAccount")) {
            if (password != null && !password.isEmpty()) {
                params.put("password", password);
            }
            getPresenter().updateAccountVerify(params);
        }
    }
    /**
     * Hands the phone number to the captcha activity; activityResultLauncher handles the result.
     */
    private void accountVerificationResendOtpPhone(){
        Intent captchaIntent = new Intent(getActivity(), CustomCaptchaActivity.class);
        captchaIntent.putExtra("phone_number", field);
        captchaIntent.putExtra("activity", "accountVerification");
        activityResultLauncher.launch(captchaIntent);
    }
    /**
     * Copies the personal fields from map_params into the captcha intent under the same keys; a
     * missing key becomes a null extra. Without a map, no captcha is shown.
     */
    private void kycResendOtpPhone(){
        @SuppressWarnings({ "all", "unchecked" })
        HashMap<String, String> map_params = (HashMap<String, String>) requireActivity().getIntent().getSerializableExtra("map_params");
        // captcha data
        if (map_params == null) return;
        Intent captchaIntent = new Intent(getActivity(), CustomCaptchaActivity.class);
        captchaIntent.putExtra("full_name", map_params.get("full_name"));
        captchaIntent.putExtra("address", map_params.get("address"));
        captchaIntent.putExtra("dob", map_params.get("dob"));
        captchaIntent.putExtra("phone_number", map_params.get("phone_number"));
        captchaIntent.putExtra("indentity_card_number", map_params.get("indentity_card_number"));
        captchaIntent.putExtra("activity", "kyc");
        activityResultLauncher.launch(captchaIntent);
    }
    /**
     * Builds a new map with email and password from map_params. It adds full_name, address and
     * indentity_card_number only when full_name is present, and it adds no otp. A missing map
     * sends nothing.
     */
    private void updatePaymentResendOtp() {
        Map<String, String> params = new HashMap<>();
        @SuppressWarnings({ "all", "unchecked" })
        Map<String, String> params_map = (HashMap<String, String>) requireActivity().getIntent().getSerializableExtra("map_params");
        if (params_map == null) return;
        params.put("email", params_map.get("email"));
        params.put("password", params_map.get("password"));
        if(params_map.containsKey("full_name")) {
            params.put("full_name", params_map.get("full_name"));
            params.put("address", params_map.get("address"));
            params.put("indentity_card_number", params_map.get("indentity_card_number"));
        }
        getPresenter().updatePaymentVerify(params);

    }
    /**
     * A verifiedType of "phone" is tracked as Phone and any other value as Email. The profile event
     * is posted before finish(), while the host still exists.
     */
    @Override
    public void onVerifyOtpSuccess(String verifiedType) {
        // Only accountVerification and updateAccount return a result and finish here;
        // updatePayment and kyc complete through the Map overload.
        String otp = edtOtp.getText().toString();
        if (txtActivity.equals("accountVerification") || txtActivity.equals("updateAccount")) {
            Map<String, Object> eventValue = new HashMap<>();
            if (verifiedType.equals("phone")) {
                eventValue.put("type", "Phone");
            }else{
                eventValue.put("type", "Email");
            }
            // Records the verification as a custom tracking event of type Phone or Email.
            VS.Companion.doAFCustomTracking("af_verify_action", eventValue);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("type", verifiedType);
            returnIntent.putExtra("otp", otp);
            returnIntent.putExtra("field", field);
            requireActivity().setResult(Activity.RESULT_OK, returnIntent);
            // publish data
            EventBus.getDefault().post(new EventBusProfileEvent(true));
            requireActivity().finish();
        }
    }

    /**
     * Tracking happens on every call, with Phone or Email taken from the intent's type. The result
     * and finish happen only for updatePayment and kyc.
     */
    @Override
    public void onVerifyOtpSuccess(Map<String, String> params) {
        Map<String, Object> eventValue = new HashMap<>();
        if ("phone".equals(type)) {
            eventValue.put("type", "Phone");
        }else{
            eventValue.put("type", "Email");
        }
        VS.Companion.doAFCustomTracking("af_verify_action", eventValue);

        final String otp = edtOtp.getText().toString();
        if (txtActivity.equals("updatePayment") || txtActivity.equals("kyc")) {
            // publish data
            EventBus.getDefault().post(new EventBusEditEvent(false));
            EventBus.getDefault().post(new EventBusUserEvent(true));
            // The result returns the presenter's params as a Serializable map, so the caller can
            // read back the submitted fields.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("type", type);
            returnIntent.putExtra("otp", otp);
            returnIntent.putExtra("field", field);
            returnIntent.putExtra("map_params", (Serializable) params);
            requireActivity().setResult(Activity.RESULT_OK, returnIntent);
            requireActivity().finish();
        }
    }

    /**
     * Finishes without calling setResult, so a caller waiting for a result gets RESULT_CANCELED.
     */
    private void onCancel() {
        requireActivity().finish();
    }

    @Override
    public void showError(String msg) {
        // Presenter errors appear as an error toast, not in errText.
        CustomToast.showToast(requireContext(), msg, CustomToast.ERROR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the addActivity call made in onViewCreated.
        ActivityHelper.removeActivity(requireActivity());
    }

    @Override
    protected boolean enableAutoKeyboard() {
        return false;
    }
    @Override
    public void onTaskComplete(String result) {
        // unused
    }
}
