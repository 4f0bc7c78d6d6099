/*
 * Validates the change-password form inside a given root view: a new password, its repeat and a
 * verification code. initValidate wires each input to its error label through the base class's
 * onTextChange. isValidate runs all three checks, and each check looks up its views again, reads
 * the trimmed text and reports through isError with a message string resolved once in the
 * constructor.
 */
package vn.garritia.sdk.ui.auth.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import vn.garritia.sdk.R;
import vn.garritia.sdk.utils.BaseValidateUtils;

public class AuthChangePassValidateUtils extends BaseValidateUtils {

    View rootView;
    private final String requiredPassStr;
    private final String errPassRegex;
    private final String errRePassRequire;
    private final String errRepassNotMatch;
    private final String errVerifyCodeRequire;
    private final String errVerifyCodeRegex;

    public AuthChangePassValidateUtils(View rootView) {
        this.rootView = rootView;

        // Messages are resolved once here from the root view's context, so later checks reuse them
        // without going back to resources.
        Context context = rootView.getContext();

        requiredPassStr = context.getString(R.string.err_password_require);
        errPassRegex = context.getString(R.string.err_new_pass_regex);
        errRePassRequire = context.getString(R.string.err_re_pass_require);
        errRepassNotMatch = context.getString(R.string.err_re_pass_not_match);
        errVerifyCodeRequire = context.getString(R.string.err_verify_code_require);
        errVerifyCodeRegex =  context.getString(R.string.err_verify_code_regex);
    }

    @Override
    public void initValidate() {
        onTextChange(rootView.findViewById(R.id.edt_password), rootView.findViewById(R.id.password_err));
        onTextChange(rootView.findViewById(R.id.edt_re_pass), rootView.findViewById(R.id.re_pass_err));
        onTextChange(rootView.findViewById(R.id.edt_verify_code), rootView.findViewById(R.id.verify_code_err));
    }

    @Override
    public boolean isValidate() {
        // All three checks run before the results are combined, so every faulty field shows its
        // message in one pass instead of stopping at the first; each check returns true when its
        // field is in error, hence the negations below.
        boolean rePassValidate = rePassValidate();
        boolean passwordValidate = passwordValidate();
        boolean codeValidate = codeValidate();


        return (!rePassValidate && !passwordValidate && !codeValidate);
    }

    private boolean passwordValidate (){
        TextView passwordEdit = rootView.findViewById(R.id.edt_password);
        TextView passwordErr = rootView.findViewById(R.id.password_err);

        String password = passwordEdit.getText().toString().trim();

        if (isError(isFieldEmpty(password), passwordEdit, passwordErr, requiredPassStr)) return true;
        // Blank input is already caught above, so this pattern only rejects trimmed text that
        // still contains a line terminator, which '.' does not match.
        return isError(!password.matches("^.{1,}$"), passwordEdit, passwordErr, errPassRegex);
    }

    private boolean rePassValidate (){
        TextView passwordEdit = rootView.findViewById(R.id.edt_password);
        TextView rePassEdit = rootView.findViewById(R.id.edt_re_pass);
        TextView rePassErr = rootView.findViewById(R.id.re_pass_err);

        String rePass = rePassEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();

        // Both values are trimmed, so 'abc ' matches 'abc'; an empty repeat shows the required
        // message rather than the mismatch one.
        if (isError(isFieldEmpty(rePass), rePassEdit, rePassErr, errRePassRequire)) return true;
        return isError(!rePass.equals(password), rePassEdit, rePassErr, errRepassNotMatch);
    }

    private boolean codeValidate (){
        TextView codeEdit = rootView.findViewById(R.id.edt_verify_code);
        TextView codeErr = rootView.findViewById(R.id.verify_code_err);

        String code = codeEdit.getText().toString().trim();

        if (isError(isFieldEmpty(code), codeEdit, codeErr, errVerifyCodeRequire)) return true;
        // Needs six or more ASCII digits, so '12345' fails and '1234567' passes.
        return isError(!code.matches("^[0-9]{6,}$"), codeEdit, codeErr, errVerifyCodeRegex);
    }

}
