/*
 * Validates an account-update form with one email field and two password fields, where the stored
 * preference show_password_update decides which password field is checked. All three checks run on
 * each isValidate call so every error label refreshes, and values are trimmed first.
 */
package vn.garritia.sdk.ui.account.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.utils.BaseValidateUtils;
import vn.garritia.sdk.utils.ValidateUtils;

public class UpdateAccountValidateUtils extends BaseValidateUtils {
  View rootView;
  private final String requiredEmailStr;
  private final String invalidEmailStr;
  private final String errPassRequire;
  private final String errPassRegex;

  public UpdateAccountValidateUtils(View view) {
    this.rootView = view;
    final Context context = view.getContext();
    requiredEmailStr = context.getString(R.string.email_require);
    invalidEmailStr = context.getString(R.string.err_email_regex);
    errPassRequire = context.getString(R.string.err_password_require);
    errPassRegex = context.getString(R.string.err_new_pass_regex);
  }

  public static UpdateAccountValidateUtils getInstance(View view) {
    final UpdateAccountValidateUtils instance = new UpdateAccountValidateUtils(view);
    instance.rootView = view;
    return instance;
  }

  @Override
  public void initValidate() {
    onTextChange(rootView.findViewById(R.id.edt_email_re), rootView.findViewById(R.id.email_re_err));
    onTextChange(rootView.findViewById(R.id.edt_password_re), rootView.findViewById(R.id.password_re_err));
    onTextChange(rootView.findViewById(R.id.edt_verify_pass_re), rootView.findViewById(R.id.verify_pass_err));
  }


  private boolean emailValidate() {
    TextView edtEmail = rootView.findViewById(R.id.edt_email_re);
    TextView errText = rootView.findViewById(R.id.email_re_err);
    String email = edtEmail.getText().toString().trim();
    if (isError(isFieldEmpty(email), edtEmail, errText, requiredEmailStr)) return true;
    // A non-empty email must also pass ValidateUtils.isValidEmail; an empty one reports only the
    // required message.
    return isError(!ValidateUtils.isValidEmail(email), edtEmail, errText, invalidEmailStr);
  }

  /**
   * Checks the edt_password_re field unless the preference equals "false".
   */
  private boolean invalidPassword() {
    String typePassword = VS.Companion.getInstance().getPref().getString("show_password_update");
    TextView edtPassword = rootView.findViewById(R.id.edt_password_re);
    TextView errText = rootView.findViewById(R.id.password_re_err);
    String password = edtPassword.getText().toString().trim();
    // Returning false here counts the field as valid and leaves its error label untouched.
    if (typePassword.equals("false")) return false;
    if (isError(isFieldEmpty(password), edtPassword, errText, errPassRequire)) return true;

    return isError(password != null && !password.matches("^.{1,}$"), edtPassword, errText, errPassRegex);
  }

  private boolean invalidValidatePassword() {
    // Defaults to "true" when the preference is missing, which skips this field.
    String typePassword = VS.Companion.getInstance().getPref().getString("show_password_update", "true");
    TextView edtPassword = rootView.findViewById(R.id.edt_verify_pass_re);
    TextView errText = rootView.findViewById(R.id.verify_pass_err);
    String password = edtPassword.getText().toString().trim();
    // The two skip rules are opposite: "true" checks only edt_password_re, "false" checks only
    // edt_verify_pass_re, and any other stored value checks both.
    if (typePassword.equals("true")) return false;
    if (isError(isFieldEmpty(password), edtPassword, errText, errPassRequire)) return true;
    return isError(password != null && !password.matches("^.{1,}$"), edtPassword, errText, errPassRegex);
  }

  @Override
  public boolean isValidate() {
    // Combined only after all three run so that every field shows its current error.
    boolean invalEmail = emailValidate();
    boolean invalidPass = invalidPassword();
    boolean invalidRePass = invalidValidatePassword();
    return !invalEmail && !invalidPass && !invalidRePass;
  }
}
