/*
 * Validates the payment-update form under rootView. Each field's text is trimmed and checked for
 * required, length and pattern rules, and each check goes to the inherited isError with the field,
 * its error view and a localized message loaded once in the constructor. initValidate hooks five
 * field and error-view pairs to onTextChange. isValidate runs all six field checks, then decides
 * which failures count from the PaymentConditionalHelper flags and the stored is_sign_up
 * preference. The per-field methods return true when the field is invalid, the reverse of
 * isValidate, which returns true when the form passes.
 */
package vn.garritia.sdk.ui.account.utils;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.helpers.PaymentConditionalHelper;
import vn.garritia.sdk.utils.BaseValidateUtils;
import vn.garritia.sdk.utils.ValidateUtils;

public class UpdatePaymentValidateUtils extends BaseValidateUtils {

    /**
     * Every check looks up its views here with findViewById, so this view must hold all the ids
     * used below, the order email pair included; a missing id gives null and the following getText
     * call throws.
     */
    View rootView;
    // email
    private final String requiredEmailStr;
    private final String invalidEmailStr;

    // password
    private final String errPassRequire;
    private final String errPassRegex;

    // fullName
    private final String errFullNameRequired;
    private final String errFullNameInvalid;

    // address
    private final String errAddressRequired;
    private final String errAddressMaxLength;
    private final String errAddressInvalid;

    // identity ID
    private final String errIdentityIDRegex;
    /**
     * Despite sitting with the identity messages, this one is used by fullNameValidate for names
     * over 100 characters.
     */
    private final String errFullnameMaxLength;
    private final String errIdentityIDRequired;

    /**
     * All messages are read from rootView's context once, so they follow the configuration active
     * when the validator is built.
     */
    public UpdatePaymentValidateUtils(View rootView) {
        this.rootView = rootView;

        requiredEmailStr = rootView.getContext().getString(R.string.email_require);
        invalidEmailStr = rootView.getContext().getString(R.string.err_email_regex);

        errPassRequire = rootView.getContext().getString(R.string.err_password_require);
        errPassRegex = rootView.getContext().getString(R.string.err_new_pass_regex);

        errFullNameRequired = rootView.getContext().getString(R.string.err_full_name_require);
        errFullNameInvalid = rootView.getContext().getString(R.string.err_full_name_regex);

        errAddressRequired = rootView.getContext().getString(R.string.err_address_require);
        errAddressMaxLength = rootView.getContext().getString(R.string.err_address_max);
        errAddressInvalid = rootView.getContext().getString(R.string.err_address_regex);

        errIdentityIDRegex = rootView.getContext().getString(R.string.err_identity_id_regex);
        errFullnameMaxLength = rootView.getContext().getString(R.string.err_fullname_max);
        errIdentityIDRequired = rootView.getContext().getString(R.string.err_identity_id_require);
    }

    /**
     * Builds a new validator on each call; nothing is cached between calls.
     */
    public static UpdatePaymentValidateUtils getInstance(View rootView) {
        UpdatePaymentValidateUtils validateUtils = new UpdatePaymentValidateUtils(rootView);
        validateUtils.rootView = rootView;

        return validateUtils;
    }


    /**
     * Only the five main fields are hooked here; the order email field is checked in isValidate
     * but gets no onTextChange hook.
     */
    @Override
    public void initValidate() {
        // email
        TextView edt_email = rootView.findViewById(R.id.edt_email);
        TextView email_err = rootView.findViewById(R.id.email_err);
        onTextChange(edt_email, email_err);

        // password
        TextView edt_password = rootView.findViewById(R.id.edt_password);
        TextView edt_password_err = rootView.findViewById(R.id.password_err);
        onTextChange(edt_password, edt_password_err);

        //full name
        EditText edt_fullName = rootView.findViewById(R.id.edt_fullName);
        TextView edt_fullName_err = rootView.findViewById(R.id.fullName_err);
        onTextChange(edt_fullName, edt_fullName_err);

        //address
        EditText edt_address = rootView.findViewById(R.id.edt_address);
        TextView edt_address_err = rootView.findViewById(R.id.address_err);
        onTextChange(edt_address, edt_address_err);

        //identity id
        EditText edt_identify_id = rootView.findViewById(R.id.edt_identify_id);
        TextView edt_identity_id_err = rootView.findViewById(R.id.identify_id_err);
        onTextChange(edt_identify_id, edt_identity_id_err);


    }

    private boolean emailValidate() {
        TextView edt_email = rootView.findViewById(R.id.edt_email);
        TextView email_err = rootView.findViewById(R.id.email_err);

        String email = edt_email.getText().toString().trim();
        // Each check method returns true at the first condition isError flags, so a blank email
        // never reaches the format check.
        if (isError(isFieldEmpty(email), edt_email, email_err, requiredEmailStr)) {
            return true;
        }
        if (isError(!ValidateUtils.isValidEmail(email), edt_email, email_err, invalidEmailStr)) {
            return true;
        }

        return false;
    }

    /**
     * Applies the same two checks and messages as emailValidate, but to the separate order email
     * field and its error view.
     */
    private boolean emailOrderValidate() {
        TextView edt_email = rootView.findViewById(R.id.edt_email_order);
        TextView email_err = rootView.findViewById(R.id.email_err_order);

        String email = edt_email.getText().toString().trim();
        if (isError(isFieldEmpty(email), edt_email, email_err, requiredEmailStr)) {
            return true;
        }
        if (isError(!ValidateUtils.isValidEmail(email), edt_email, email_err, invalidEmailStr)) {
            return true;
        }

        return false;
    }

    private boolean invalidPassword() {
        VS.Companion.getInstance().getPref().getString("show_password_update");

        TextView password = rootView.findViewById(R.id.edt_password);
        TextView password_err = rootView.findViewById(R.id.password_err);
        String pass = password.getText().toString().trim();
        if (isError(isFieldEmpty(pass), password, password_err, errPassRequire)) {
            return true;
        }
        // After the empty check, this pattern can only fail on text that still holds a line break
        // inside, because . does not match line terminators.
        if (isError(!pass.matches("^.{1,}$"), password, password_err, errPassRegex)) {
            return true;
        }
        return false;
    }

    public boolean addressValidate() {
        EditText edt_address = rootView.findViewById(R.id.edt_address);
        TextView address_err = rootView.findViewById(R.id.address_err);
        String address = edt_address.getText().toString().trim();
        int maxAddressLength = 250;
        boolean showAccountAndOrderInfo = PaymentConditionalHelper.Companion.showAccountAndOrderInfo();
        // Blank counts as an error only when showAccountAndOrderInfo is false; in that mode a
        // blank address passes every check, because the pattern below also accepts the empty
        // string.
        if (isError(!showAccountAndOrderInfo && isFieldEmpty(address), edt_address, address_err, errAddressRequired)) {
            return true;
        }
        // Length is taken after trim, so 250 characters pass and 251 fail, whatever spaces
        // surround them.
        if (isError(address.length() > maxAddressLength, edt_address, address_err, errAddressMaxLength)) {
            return true;
        }
        // Allows ASCII letters and digits, characters from U+00C0 to U+1EF9, whitespace, and , . _
        // - /; for example "12 Le Loi, Q.1" passes, while "#12" fails on the #.
        if (isError(!address.matches("^[a-zA-Z0-9\u00c0-\u1ef9\u00e0-\u1ef9\\s,._\\-/]*$"), edt_address, address_err, errAddressInvalid)) {
            return true;
        }
        return false;
    }

    public boolean fullNameValidate() {
        EditText edt_fullName = rootView.findViewById(R.id.edt_fullName);
        TextView fullName_err = rootView.findViewById(R.id.fullName_err);
        int maxFullNameLengthValue = 100;
        String fullName = edt_fullName.getText().toString().trim();
        boolean showAccountAndOrderInfo = PaymentConditionalHelper.Companion.showAccountAndOrderInfo();
        // As with address, a blank full name is only an error when showAccountAndOrderInfo is
        // false.
        if (isError(!showAccountAndOrderInfo && isFieldEmpty(fullName), edt_fullName, fullName_err, errFullNameRequired)) {
            return true;
        }
        // Past the required check, full name is only limited in length: 100 trimmed characters
        // pass and 101 fail; its content is not pattern-checked.
        if (isError(fullName.length() > maxFullNameLengthValue, edt_fullName, fullName_err, errFullnameMaxLength)) {
            return true;
        }

        return false;
    }

    public boolean identifyIDValidate() {
        EditText edt_identify_id = rootView.findViewById(R.id.edt_identify_id);
        TextView identify_id_err = rootView.findViewById(R.id.identify_id_err);

        String identifyID = edt_identify_id.getText().toString().trim();
        boolean showAccountAndOrderInfo = PaymentConditionalHelper.Companion.showAccountAndOrderInfo();
        // A blank ID is only flagged here when showAccountAndOrderInfo is false; otherwise the
        // first alternative below, ^$, lets it pass.
        if (isError(!showAccountAndOrderInfo && isFieldEmpty(identifyID), edt_identify_id, identify_id_err, errIdentityIDRequired)) {
            return true;
        }
        // Accepts, in full, one of: empty; 12 digits starting with 0 or 1; one letter other than
        // Q, X or Z in either case plus 7 or 8 digits; two uppercase letters plus 6 or 7 digits;
        // one uppercase letter plus 8 digits; or 9 digits. For example, "012345678901" and
        // "B1234567" pass, and "212345678901" fails.
        if (isError(!identifyID.matches("(^$)|(^[0-1][0-9]{11}$)|(^[A-PR-WYa-pr-wy][0-9]{7,8}$)|(^[A-Z]{2}[0-9]{6,7}$)|(^[A-Z][0-9]{8}$)|(^[0-9]{9}$)"), edt_identify_id, identify_id_err, errIdentityIDRegex)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isValidate() {
        // All six checks run before any early return, so isError is called for every field,
        // including the order email, even when an earlier field already failed.
        boolean isEmailInValid = emailValidate();
        boolean isPasswordInValid = invalidPassword();
        boolean isFullNameInvalid = fullNameValidate();
        boolean isAddressInValid = addressValidate();
        boolean isIdentityIdInValid = identifyIDValidate();
        boolean isOrderEmailInValid = emailOrderValidate();


        // In this mode blank full name, address and ID already pass their checks, so only their
        // length and pattern failures count, alongside email and password.
        if (PaymentConditionalHelper.Companion.showAccountAndOrderInfo()) {
            boolean invalid = isEmailInValid || isPasswordInValid || isFullNameInvalid || isAddressInValid || isIdentityIdInValid;
            if (invalid) {
                return false;
            }
        }

        if (PaymentConditionalHelper.Companion.showOrderInfo()) {
            // The flag is stored as a string and defaults to "false" when absent.
            String strIsSignup = VS.Companion.getInstance()
                    .getPref()
                    .getString("is_sign_up", "false");
            // The comparison is exact and case-sensitive, so a stored "TRUE" still counts as not
            // signed up and brings the order email into the check.
            boolean notSignUp = !strIsSignup.equals("true");
            if (notSignUp) {
                boolean invalid = isFullNameInvalid || isAddressInValid || isIdentityIdInValid || isOrderEmailInValid;
                if (invalid) {
                    return false;
                }
            } else {
                boolean invalid = isFullNameInvalid || isAddressInValid || isIdentityIdInValid;
                if (invalid) {
                    return false;
                }
            }

        }

        // The three flags are tested one after another, so any combination of them can apply and
        // each adds its own group of fields.
        if (PaymentConditionalHelper.Companion.showAccountInfo()) {
            boolean invalid = isEmailInValid || isPasswordInValid;
            if (invalid) {
                return false;
            }
        }


        // Reached when no enabled group has a failing field, which includes the case where all
        // three flags are false.
        return true;
    }


}
