/*
 * Validates the forgot-password form, where only the email is checked: initValidate ties the email
 * input to its error label, and isValidate succeeds only when emailValidate reports no error.
 */
package vn.garritia.sdk.ui.auth.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import vn.garritia.sdk.R;
import vn.garritia.sdk.utils.BaseValidateUtils;
import vn.garritia.sdk.utils.ValidateUtils;

public class ForgotPassValidateUtils extends BaseValidateUtils {

    View rootView;

    /**
     * These messages are static, so every instance shares them, and each constructor call
     * overwrites them with strings from its own view's context.
     */
    private static String errUsernameRequire;
    private static String errEmailRequire;
    private static String errEmailRegex;

    public ForgotPassValidateUtils(View rootView) {
        this.rootView = rootView;

        Context context = rootView.getContext();

        errEmailRequire = context.getString(R.string.err_email_require);
        errEmailRegex = context.getString(R.string.err_email_regex);

        errUsernameRequire = context.getString(R.string.err_username_require);
    }

    @Override
    public void initValidate() {
        onTextChange(rootView.findViewById(R.id.edt_email), rootView.findViewById(R.id.email_err));
    }

    @Override
    public boolean isValidate() {

        boolean emailValidate = emailValidate();

        return (!emailValidate);
    }

    /**
     * Returns true on error: blank input gets the required message first; otherwise the trimmed
     * text must pass ValidateUtils.isValidEmail.
     */
    private boolean emailValidate () {
        TextView emailEdit = rootView.findViewById(R.id.edt_email);
        TextView emailErr = rootView.findViewById(R.id.email_err);

        String email = emailEdit.getText().toString().trim();

        if (isError(isFieldEmpty(email), emailEdit, emailErr, errEmailRequire))
            return true;
        return isError(!ValidateUtils.isValidEmail(email), emailEdit, emailErr, errEmailRegex);

    }



}
