/*
 * View callbacks for OTP success, given either as a type string or as a parameter map.
 */
package vn.garritia.sdk.ui.account.view;

import java.util.Map;

import vn.garritia.sdk.ui.base.BaseView;

public interface CustomOtpView extends BaseView {
    void onVerifyOtpSuccess(String type);

    void onVerifyOtpSuccess(Map<String, String> serviceParams);
}
