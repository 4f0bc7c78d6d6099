/*
 * Validates the change-password form in a root view: old password, new password and its repeat,
 * with all six messages read once from the supplied Context. Fields are looked up by id on every
 * check, so the current text is read each time, and every value is trimmed before comparison.
 */
package vn.garritia.sdk.ui.account.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import vn.garritia.sdk.R;
import vn.garritia.sdk.utils.BaseValidateUtils;

public class ChangePassValidateUtils extends BaseValidateUtils {

  View rootView;
  private final String oldPassRequired;
  private final String newPassRequired;
  private final String newPassRegex;
  private final String newPassMatch;
  private final String rePassRequired;
  private final String rePassNotMatch;

  /**
   * The Context is taken separately from the view and used only for resolving the message strings.
   */
  public ChangePassValidateUtils(View view, Context context) {
    this.rootView = view;
    // Message
    oldPassRequired = context.getString(R.string.err_old_pass_require);
    newPassRequired = context.getString(R.string.err_new_pass_require);
    newPassMatch = context.getString(R.string.err_new_pass_match);
    newPassRegex = context.getString(R.string.err_new_pass_regex);
    rePassNotMatch = context.getString(R.string.err_re_pass_not_match);
    rePassRequired = context.getString(R.string.err_re_pass_require);
  }

  public static ChangePassValidateUtils getInstance(View view, Context context) {
    final ChangePassValidateUtils instance = new ChangePassValidateUtils(view, context);
    instance.rootView = view;
    return instance;
  }

  @Override
  public void initValidate() {
    // Each input is paired with its own error label so the three messages stay independent.
    onTextChange(rootView.findViewById(R.id.edt_old_pass), rootView.findViewById(R.id.old_pass_err));
    onTextChange(rootView.findViewById(R.id.edt_new_pass), rootView.findViewById(R.id.new_pass_err));
    onTextChange(rootView.findViewById(R.id.edt_re_pass), rootView.findViewById(R.id.re_pass_err));
  }

  private boolean invalidOldPassword() {
    TextView edtOldPass = rootView.findViewById(R.id.edt_old_pass);
    TextView oldPassErr = rootView.findViewById(R.id.old_pass_err);
    String oldPass = edtOldPass.getText().toString().trim();
    return isError(isFieldEmpty(oldPass), edtOldPass, oldPassErr, oldPassRequired);
  }

  /**
   * Checks in order that the new password is filled, differs from the old one and matches the
   * one-or-more-character pattern; the first failure ends the check.
   */
  private boolean invalidNewPassword() {
    TextView edtOldPass = rootView.findViewById(R.id.edt_old_pass);
    TextView edtNewPass = rootView.findViewById(R.id.edt_new_pass);
    TextView newPassErr = rootView.findViewById(R.id.new_pass_err);
    String newPass = edtNewPass.getText().toString().trim();
    String oldPass = edtOldPass.getText().toString().trim();

    if (isError(isFieldEmpty(newPass), edtNewPass, newPassErr, newPassRequired)) return true;

    // Both values are trimmed, so old "abc" and new " abc " count as equal and get the
    // newPassMatch message.
    if (isError(newPass.equals(oldPass), edtNewPass, newPassErr, newPassMatch)) return true;

    return isError(!newPass.matches("^.{1,}$"), edtNewPass, newPassErr, newPassRegex);
  }

  private boolean invalidRePassword() {
    TextView edtNewPass = rootView.findViewById(R.id.edt_new_pass);
    TextView edtRePass = rootView.findViewById(R.id.edt_re_pass);
    TextView rePassErr = rootView.findViewById(R.id.re_pass_err);
    String rePass = edtRePass.getText().toString().trim();
    String newPass = edtNewPass.getText().toString().trim();
    if (isError(isFieldEmpty(rePass), edtRePass, rePassErr, rePassRequired)) return true;
    // Compared with the trimmed new password, so new "abc " and repeat "abc" pass.
    return isError(!rePass.equals(newPass), edtRePass, rePassErr, rePassNotMatch);
  }

  @Override
  public boolean isValidate() {
    // All three are evaluated before combining, not short-circuited, so every field's error label
    // is updated on one submit.
    boolean invalidOldPass = invalidOldPassword();
    boolean invalidNewPass = invalidNewPassword();
    boolean invalidRePass = invalidRePassword();
    return !invalidOldPass && !invalidNewPass && !invalidRePass;
  }
}
