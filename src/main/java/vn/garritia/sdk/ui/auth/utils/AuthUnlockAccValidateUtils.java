/*
 * Validates the unlock-account form, which checks only the email field. initValidate ties the
 * email input to its error label via onTextChange, and isValidate reports the form valid only when
 * the email check finds no error.
 */
package vn.garritia.sdk.ui.auth.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import vn.garritia.sdk.R;
import vn.garritia.sdk.ui.widget.CustomEditText;
import vn.garritia.sdk.utils.BaseValidateUtils;
import vn.garritia.sdk.utils.ValidateUtils;

public class AuthUnlockAccValidateUtils extends BaseValidateUtils {
    View rootView;
    private final String errUsernameRequired;
    private final String errEmailRequired;
    private final String errEmailRegex;

    public AuthUnlockAccValidateUtils(View rootView) {
        this.rootView = rootView;

        Context context = rootView.getContext();

        errUsernameRequired = context.getString(R.string.username_required);
        errEmailRequired =  context.getString(R.string.err_email_require);
        errEmailRegex = context.getString(R.string.err_email_regex);
    }

    @Override
    public void initValidate() {
        onTextChange(rootView.findViewById(R.id.edt_email), rootView.findViewById(R.id.email_err));
    }

    @Override
    public boolean isValidate() {
        boolean emailValidate = emailValidate();

        return !emailValidate;
    }

    /**
     * Returns true on error. The empty check runs first so blank input shows the required message
     * rather than the format one; otherwise the trimmed text must pass ValidateUtils.isValidEmail.
     */
    private boolean emailValidate (){
        CustomEditText emailEdit = rootView.findViewById(R.id.edt_email);
        TextView emailErr = rootView.findViewById(R.id.email_err);

        String email = emailEdit.getText().toString().trim();

        if (isError(isFieldEmpty(email), emailEdit, emailErr, errEmailRequired))
            return true;

        return isError(!ValidateUtils.isValidEmail(email), emailEdit, emailErr, errEmailRegex);
    }

}
