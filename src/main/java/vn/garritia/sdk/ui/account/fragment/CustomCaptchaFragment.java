/*
 * Shows an SVG captcha fetched from CustomCaptchaPresenter and checks the typed answer with it.
 * When the answer passes, it asks the presenter to resend an OTP for account verification or for
 * KYC, chosen by the intent extra named activity. initUI requests the first captcha and reads the
 * phone, name and birth-date extras that later build the OTP request. getCaptchaSuccess stores
 * captchaId, which verifyCaptcha sends back with the answer, and the refresh button fetches a new
 * captcha. Once the OTP is resent, the fragment posts an EventBus event, sets RESULT_OK and
 * finishes the host activity.
 */
package vn.garritia.sdk.ui.account.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.caverock.androidsvg.SVG;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;

import vn.garritia.sdk.R;
import vn.garritia.sdk.data.model.EventBusOtpEvent;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.ui.account.presenter.CustomCaptchaPresenter;
import vn.garritia.sdk.ui.account.view.CustomCaptchaView;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.widget.CustomResendView;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.Utils;

public class CustomCaptchaFragment extends BaseFrament<CustomCaptchaPresenter, CustomCaptchaView> implements CustomCaptchaView {
    private final String TAG = "VIHUB";

    private View rootView;
    private String strActivity;
    private EditText edtCaptcha;
    private TextView errCaptcha;

    /**
     * Replaced by each getCaptchaSuccess and sent with the answer; it stays null until the first
     * captcha arrives, so a verify before that sends a null id.
     */
    private String captchaId;

    private String fullName;
    private String address;
    private String dob;
    private String indentityCardNumber;
    private String phoneNumber;

    @Override
    protected CustomCaptchaPresenter providePresenter() {
        return new CustomCaptchaPresenter();
    }

    public static CustomCaptchaFragment getInstance() {
        CustomCaptchaFragment fragment = new CustomCaptchaFragment();
        Bundle bundle = new Bundle();
        bundle.putString("customCaptcha", "customCaptcha");
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.custom_captcha, viewGroup, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The host activity is added to ActivityHelper here and removed in onDestroy, so its
        // registration lasts as long as this fragment.
        ActivityHelper.addActivity(requireActivity());

        super.onViewCreated(view, savedInstanceState);

        initUI(view);

    }

    @Override
    public void showError(String message) {
        CustomToast.showToast(requireContext(), message, CustomToast.ERROR);
    }

    /**
     * The whole body is wrapped, so a bad payload, a Base64 decode failure or an SVG parse failure
     * only logs and leaves the previous image shown. The answer field is cleared and captchaId
     * replaced before the image is checked, so a payload without captcha still drops the old
     * answer.
     */
    @Override
    public void getCaptchaSuccess(Map<String, String> data) {
        try {
            ImageView imgCaptcha = rootView.findViewById(R.id.img_captcha);
            CardView imgCard = rootView.findViewById(R.id.img_card);
            edtCaptcha.setText("");
            captchaId = data.get("captchaId");


            String base64 = data.get("captcha");
            if (base64 == null) {
                return;
            }

            // Strips a data URI prefix: for data:image/svg+xml;base64,AAAA only AAAA after the
            // first comma is kept, and a bare Base64 string passes through unchanged.
            if (base64.contains(",")) {
                base64 = base64.substring(base64.indexOf(",") + 1);
            }

            byte[] svgBytes = Base64.decode(base64, Base64.DEFAULT);
            String svgString = new String(svgBytes, StandardCharsets.UTF_8);

            SVG svg = SVG.getFromString(svgString);

            // Leaves 60 dp of margin off the device-fit width. For a fit width of 360 dp, the
            // image and its card are laid out at 300 by 80 dp, converted to pixels.
            int widthDp = Utils.getWidthDpFitDevices() - 60;
            int width = Utils.dpToPx(widthDp);
            int height = Utils.dpToPx(80);

            ViewGroup.LayoutParams layoutParams = imgCaptcha.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            imgCaptcha.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams imgCardParams = imgCard.getLayoutParams();
            imgCardParams.width = width;
            imgCardParams.height = height;
            imgCard.setLayoutParams(imgCardParams);


            // Convert SVG to Bitmap
            Bitmap bitmap = Bitmap.createBitmap(widthDp, 80, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            svg.renderToCanvas(canvas);

            // Set the bitmap to the ImageView
            imgCaptcha.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e(TAG, "getCaptchaSuccess Error::" + e.getMessage());
        }
    }

    /**
     * Branches on the extra read in initUI. accountVerification sends only the phone number, and
     * kyc sends name, birth date and phone; any other value does nothing after a correct captcha.
     */
    @Override
    public void verifyCaptchaSuccess() {
        if (strActivity.equals("accountVerification")) {

            Map<String, String> data = new HashMap<>();
            data.put("phone_number", phoneNumber);
            Log.i("VIHUB", "VERIFY CAPTCHA SUCCESS 130::" + data);
            getPresenter().resendOtpVerifyAccount(data);
        } else if (strActivity.equals("kyc")) {

            Map<String, String> data = new HashMap<>();
            data.put("full_name", fullName);
            data.put("dob", dob);
            data.put("phone_number", phoneNumber);

            getPresenter().resendKYCOtp(data);
        }

    }

    /**
     * The EventBus post tells subscribers the OTP was sent, and the result intent carries the same
     * outcome to the caller that started the host activity for a result, if any.
     */
    @Override
    public void resendOtpSuccess() {
        Log.d("Vihub", "resendOtpSuccess->finish");

        EventBus.getDefault().post(new EventBusOtpEvent(true));

        Intent resultIntent = new Intent();
        resultIntent.putExtra("result_data", "Success");
        requireActivity().setResult(Activity.RESULT_OK, resultIntent);

        requireActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityHelper.removeActivity(requireActivity());
    }

    private void initUI(View view) {

        // Requests the first captcha; the image is filled in later by getCaptchaSuccess.
        getPresenter().getCaptcha();

        // Sets the root width to the device-fit width in pixels, creating layout params with
        // wrap-content height when the view has none yet.
        int width = Utils.getWidthDpFitDevices();
        if (view.getLayoutParams() != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = Utils.dpToPx(width);
            view.setLayoutParams(layoutParams);
        } else {
            int widthPx = Utils.dpToPx(width);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(layoutParams);
        }

        // These extras select and fill the OTP request built in verifyCaptchaSuccess.
        strActivity = requireActivity().getIntent().getStringExtra("activity");

        fullName = requireActivity().getIntent().getStringExtra("full_name");
        address = requireActivity().getIntent().getStringExtra("address");
        dob = requireActivity().getIntent().getStringExtra("dob");
        indentityCardNumber = requireActivity().getIntent().getStringExtra("indentity_card_number");
        phoneNumber = requireActivity().getIntent().getStringExtra("phone_number");

        errCaptcha = view.findViewById(R.id.err_captcha_text);
        edtCaptcha = view.findViewById(R.id.edt_captcha);

        view.findViewById(R.id.dialog_header_close).setOnClickListener(v -> onCancel());

        CustomResendView viewResend = view.findViewById(R.id.view_resend);
        viewResend.setResendText(getString(R.string.tv_2_change_captchar));
        // The lambdas return Unit.INSTANCE because CustomResendView takes Kotlin function types.
        // Resend fetches a new captcha and next submits the typed answer.
        viewResend.setOnResendClick(() -> {
            resendCaptcha();
            return Unit.INSTANCE;
        });

        viewResend.setOnNextClick(() -> {
            verifyCaptcha();
            return Unit.INSTANCE;
        });

        EditText edt =  view.findViewById(R.id.edt_captcha);
        // Any edit hides the empty-answer error that verifyCaptcha shows.
        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errCaptcha.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void onCancel() {
        requireActivity().finish();
    }

    private void resendCaptcha() {
        getPresenter().getCaptcha();
    }

    /**
     * An empty answer only shows the inline error and sends nothing. The answer is not trimmed, so
     * spaces are sent as typed.
     */
    private void verifyCaptcha() {
        String captcha = edtCaptcha.getText().toString();
        if (captcha.isEmpty()) {
            errCaptcha.setVisibility(View.VISIBLE);
            return;
        }

        Map<String, String> data = new HashMap<>();
        data.put("captchaId", captchaId);
        data.put("captcha", captcha);

        getPresenter().verifyCaptcha(data);
    }
}
