/*
 * Validates a single password field inside a given root view, loading its two error messages from
 * the view's context at construction.
 */
package vn.garritia.sdk.ui.account.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import vn.garritia.sdk.R;
import vn.garritia.sdk.utils.BaseValidateUtils;

public class AccountPasswordVerifyValidateUtils extends BaseValidateUtils {

  View rootView;

  private final String errPassRequire;
  private final String errPassRegex;

  public AccountPasswordVerifyValidateUtils(View view) {
    this.rootView = view;
    final Context context = view.getContext();
    errPassRequire = context.getString(R.string.err_password_require);
    errPassRegex = context.getString(R.string.err_new_pass_regex);
  }

  public static AccountPasswordVerifyValidateUtils getInstance(View view) {
    final AccountPasswordVerifyValidateUtils instance = new AccountPasswordVerifyValidateUtils(view);
    instance.rootView = view;
    return instance;
  }

  @Override
  public void initValidate() {
    // Links the password field to its error label through onTextChange from BaseValidateUtils.
    onTextChange(rootView.findViewById(R.id.edt_password), rootView.findViewById(R.id.err_text));
  }

  private boolean invalidPassword() {
    TextView edtPassword = rootView.findViewById(R.id.edt_password);
    TextView errText = rootView.findViewById(R.id.err_text);
    String password = edtPassword.getText().toString().trim();

    // Stops at the first failing rule, so the required message takes precedence over the pattern
    // message.
    if (isError(isFieldEmpty(password), edtPassword, errText, errPassRequire)) return true;

    // The pattern needs at least one character and, because Java's dot does not match line
    // terminators, rejects any line break; for example "ab\ncd" fails.
    return isError(!password.matches("^.{1,}$"), edtPassword, errText, errPassRegex);
  }

  @Override
  public boolean isValidate() {
    boolean invalidPass = invalidPassword();
    return !invalidPass;
  }
}
