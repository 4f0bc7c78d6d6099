/*
 * Validates the verification-code form: initValidate links the code input to its error label
 * through onTextChange, and isValidate is true only when the code check reports no error.
 */
package vn.garritia.sdk.ui.auth.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import vn.garritia.sdk.R;
import vn.garritia.sdk.utils.BaseValidateUtils;

public class AuthVerifyValidateUtils extends BaseValidateUtils {

    View rootView;
    private final String errVerifyCodeRequire;
    private final String errVerifyCodeRegex;

    public AuthVerifyValidateUtils(View rootView) {
        this.rootView = rootView;

        Context context = rootView.getContext();

        errVerifyCodeRequire = context.getString(R.string.err_verify_code_require);
        errVerifyCodeRegex =  context.getString(R.string.err_verify_code_regex);
    }

    @Override
    public void initValidate() {
        onTextChange(rootView.findViewById(R.id.edt_code), rootView.findViewById(R.id.code_err));
    }

    @Override
    public boolean isValidate() {
        boolean codeValidate = codeValidate();

        return (!codeValidate);
    }

    private boolean codeValidate (){
        TextView codeEdit = rootView.findViewById(R.id.edt_code);
        TextView codeErr = rootView.findViewById(R.id.code_err);

        String code = codeEdit.getText().toString().trim();

        // An empty code gets the required message; anything else must be exactly six ASCII digits,
        // so '123456' passes while '12345' and '1234567' fail, which is stricter than the
        // change-password form.
        if (isError(isFieldEmpty(code), codeEdit, codeErr, errVerifyCodeRequire)) return true;
        return isError(!code.matches("^[0-9]{6}$"), codeEdit, codeErr, errVerifyCodeRegex);
    }

}
