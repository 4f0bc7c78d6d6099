/*
 * Validates the sign-in form's email and password fields under a root view, with the same flow as
 * the registration validator but different view ids and password rules. initValidate attaches the
 * watchers that hide an error when its field changes; isValidate runs both checks, marks each
 * failing field with the error border and message, and returns true only if neither fails.
 */
package vn.garritia.sdk.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import vn.garritia.sdk.R;

public class SignInValidateUtils extends BaseValidateUtils {
    private String requiredEmailStr;
    private String invalidEmailStr;
    /**
     * These three messages are static, so each new instance overwrites the values shared by all
     * instances.
     */
    private static String errPassRequire;
    private static String errPassMin;
    private static String errPassMax;
    View rootView;

    public SignInValidateUtils(View view) {
        this.rootView = view;
        Context context = view.getContext();

        requiredEmailStr = context.getString(R.string.email_require);
        invalidEmailStr = context.getString(R.string.err_email_regex);
        errPassRequire = context.getString(R.string.err_password_require);
        errPassMin = context.getString(R.string.err_password_min);
        errPassMax = context.getString(R.string.err_password_max);
    }

    public static SignInValidateUtils getInstance(View view) {
        SignInValidateUtils instance = new SignInValidateUtils(view);
        instance.rootView = view;
        return instance;
    }

    @Override
    public void initValidate() {
        TextView edtEmail = rootView.findViewById(R.id.edt_email);
        TextView edtPwd = rootView.findViewById(R.id.edt_password);

        onTextChange(edtEmail, rootView.findViewById(R.id.email_err));
        onTextChange(edtPwd, rootView.findViewById(R.id.password_err));
    }

    private boolean emailValidate() {
        TextView edtEmail = rootView.findViewById(R.id.edt_email);
        TextView err = rootView.findViewById(R.id.email_err);

        String strEmail = edtEmail.getText().toString().trim();

        // Returns on the first failure, so a blank email never also shows the format message.
        if (isError(isFieldEmpty(strEmail), edtEmail, err, requiredEmailStr))
            return true;

        if (isError(!ValidateUtils.isValidEmail(strEmail), edtEmail, err, invalidEmailStr))
            return true;

        return false;
    }

    private boolean invalidPassword() {
        TextView edtPassword = rootView.findViewById(R.id.edt_password);
        TextView err = rootView.findViewById(R.id.password_err);

        String strPassword = edtPassword.getText().toString().trim();
        // Length is taken after trimming, so surrounding spaces do not count: "  abc  " has length
        // 3.
        int strLength = strPassword.length();

        if (isError(isFieldEmpty(strPassword), edtPassword, err, errPassRequire))
            return true;

        // A 50-character password passes; 51 characters shows errPassMax.
        if (isError(strLength > 50, edtPassword, err, errPassMax))
            return true;

        return false;
    }

    @Override
    public boolean isValidate() {
        // Both checks run unconditionally, so each field gets its own error state in one pass.
        boolean emailInvalid = emailValidate();
        boolean passwordInvalid = invalidPassword();

        return !emailInvalid && !passwordInvalid;
    }
}
