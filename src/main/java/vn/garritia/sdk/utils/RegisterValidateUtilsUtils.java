/*
 * Validates the registration form's email and password fields inside a given root view. The
 * constructor resolves the error strings once, initValidate attaches watchers that clear a field's
 * error as soon as it is edited, and isValidate checks each field, showing its first failing
 * message below it and returning true only when both pass.
 */
package vn.garritia.sdk.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import vn.garritia.sdk.R;

/**
 * Utility class for validating user registration input fields.
 * This class extends BaseValidateUtils and provides specific validation logic
 * for email and password fields during user registration.
 */
public class RegisterValidateUtilsUtils extends BaseValidateUtils {
    View rootView;
    private final String requiredEmailStr;
    private final String invalidEmailStr;
    private final String errPassRequire;
    private final String errPassRegex;

    public RegisterValidateUtilsUtils(View rootView) {
        this.rootView = rootView;
        // Messages come from the root view's context at construction, so they follow that
        // context's locale at that moment.
        Context context = rootView.getContext();
        this.requiredEmailStr = context.getString(R.string.email_require);
        this.invalidEmailStr = context.getString(R.string.err_email_regex);
        this.errPassRequire = context.getString(R.string.err_password_require);
        this.errPassRegex = context.getString(R.string.err_new_pass_regex);
    }


    public static RegisterValidateUtilsUtils getInstance(View view) {
        RegisterValidateUtilsUtils instance = new RegisterValidateUtilsUtils(view);
        instance.rootView = view;
        return instance;
    }

    @Override
    public void initValidate() {
        TextView edtEmail = rootView.findViewById(R.id.edt_email_re);
        TextView edtPwd = rootView.findViewById(R.id.edt_password_re);

        onTextChange(edtEmail, rootView.findViewById(R.id.email_re_err));
        onTextChange(edtPwd, rootView.findViewById(R.id.password_re_err));
    }

    private boolean emailValidate() {
        TextView edtEmail = rootView.findViewById(R.id.edt_email_re);
        TextView err = rootView.findViewById(R.id.email_re_err);
        String strEmail = edtEmail.getText().toString().trim();

        // Each check returns on its first failure, so a blank email shows only the required
        // message, never the format one.
        if (isError(isFieldEmpty(strEmail), edtEmail, err, requiredEmailStr))
            return true;

        if (isError(!ValidateUtils.isValidEmail(strEmail), edtEmail, err, invalidEmailStr))
            return true;

        return false;
    }

    private boolean invalidPassword() {
        TextView edtPassword = rootView.findViewById(R.id.edt_password_re);
        TextView err = rootView.findViewById(R.id.password_re_err);
        String strPassword = edtPassword.getText().toString().trim();

        if (isError(isFieldEmpty(strPassword), edtPassword, err, errPassRequire))
            return true;

        // With blank input already caught, this only rejects text containing a line break, since .
        // matches any character except line terminators.
        if (isError(!strPassword.matches("^.{1,}$"), edtPassword, err, errPassRegex))
            return true;

        return false;
    }

    @Override
    public boolean isValidate() {
        // Both validators run before the results are combined, so errors appear under both fields
        // at once instead of stopping at the email.
        boolean emailInvalid = emailValidate();
        boolean passwordInvalid = invalidPassword();

        return !emailInvalid && !passwordInvalid;
    }
}
