package vn.garritia.sdk.ui.account.view;

import java.util.Map;

import vn.garritia.sdk.ui.base.BaseView;

/**
 * View callbacks for captcha retrieval with a parameter map, OTP resend, and captcha verification
 * success.
 */
public interface CustomCaptchaView extends BaseView {
    void getCaptchaSuccess(Map<String, String> serviceParams);
    void resendOtpSuccess();
    void verifyCaptchaSuccess();
}
