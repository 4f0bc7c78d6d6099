/*
 * Gson model of a captcha reply: the captcha content, its id and a value, on top of BaseResponse's
 * status and error fields; the same class is also the type of its data payload.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CaptchaResponse extends BaseResponse<CaptchaResponse> {
    @Expose
    @SerializedName("captcha")
    private String captcha;

    @Expose
    @SerializedName("captchaId")
    private String captchaId;

    @Expose
    @SerializedName("captchaVal")
    private String captchaVal;

    public String getCaptcha() {
        return captcha;
    }
    public String getCaptchaId() {
        return captchaId;
    }
    public String getCaptchaVal() {
        return captchaVal;
    }
}
