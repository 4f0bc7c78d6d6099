/*
 * Validates the profile form in a root view, reading eleven error strings from the view's context
 * once in the constructor. isValidate checks full name, birthday and phone; each helper returns
 * true when its field is invalid, and within a helper the first failing rule wins. Only full name
 * and phone are linked for text-change handling in initValidate.
 */
package vn.garritia.sdk.ui.account.utils;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import vn.garritia.sdk.R;
import vn.garritia.sdk.ui.widget.CustomEditText;
import vn.garritia.sdk.utils.BaseValidateUtils;

public class ProfileValidateUtils extends BaseValidateUtils {

  private final String errFullNameRequired;
  private final String errFullNameInvalid;
  private final String errAddressRequired;
  private final String errAddressMaxLength;
  private final String errAddressInvalid;
  private final String errIdentityIDRequired;
  private final String errIdentityIDRegex;
  private final String errBirthdayRequired;
  private final String errPhoneRequired;
  private final String errPhoneRegex;
  private final String errFullnameMaxLength;

  View rootView;


  public ProfileValidateUtils(View view) {
    this.rootView = view;
    final Context context = view.getContext();

    // message
    errFullNameRequired = context.getString(R.string.err_full_name_require);
    errFullNameInvalid = context.getString(R.string.err_full_name_regex);
    errAddressRequired = context.getString(R.string.err_address_require);
    errAddressMaxLength = context.getString(R.string.err_address_max);
    errAddressInvalid = context.getString(R.string.err_address_regex);
    errIdentityIDRequired = context.getString(R.string.err_identity_id_require);
    errIdentityIDRegex = context.getString(R.string.err_identity_id_regex);
    errBirthdayRequired = context.getString(R.string.err_birthday_require);
    errPhoneRequired = context.getString(R.string.err_phone_require);
    errPhoneRegex = context.getString(R.string.err_phone_regex);
    errFullnameMaxLength = context.getString(R.string.err_fullname_max);
  }

  public static ProfileValidateUtils getInstance(View view) {
    final ProfileValidateUtils instance = new ProfileValidateUtils(view);
    instance.rootView = view;
    return instance;
  }

  @Override
  public void initValidate() {
    onTextChange((EditText) rootView.findViewById(R.id.edt_fullName), rootView.findViewById(R.id.fullName_err));
    onTextChange((EditText) rootView.findViewById(R.id.edt_phone), rootView.findViewById(R.id.phone_err));
  }


  @Override
  public boolean isValidate() {
    // These names are inverted: each holds true on an error, which is why all three are negated.
    // Every helper runs, so all three error labels are refreshed.
    boolean fullNameValidate = fullNameValidate();
    boolean birthdayValidate = validateBirth();
    boolean phoneValidate = phoneValidate();
    return !fullNameValidate && !phoneValidate && !birthdayValidate;
  }

  private boolean addressValidate() {
    EditText edtAddress = rootView.findViewById(R.id.edt_address);
    TextView addressErr = rootView.findViewById(R.id.address_err);
    String address = edtAddress.getText().toString().trim();

    if (isError((isFieldEmpty(address)), edtAddress, addressErr, errAddressRequired)) return true;

    if (isError(address.length() > 250, edtAddress, addressErr, errAddressMaxLength)) return true;

    return isError((!address.matches("^[a-zA-Z0-9\\u00C0-\\u1EF9\\u00E0-\\u1EF9\\s,.-_/]+$")), edtAddress, addressErr, errAddressInvalid);
  }

  private boolean phoneValidate() {
    EditText edtPhone = rootView.findViewById(R.id.edt_phone);
    TextView phoneErr = rootView.findViewById(R.id.phone_err);
    String phone = edtPhone.getText().toString().trim();

    // An empty number gets the required message and skips the pattern check.
    if (isError((isFieldEmpty(phone)), edtPhone, phoneErr, errPhoneRequired)) return true;

    // Accepts a leading 0 or +84, then one of 3, 5, 7, 8 or 9, then exactly eight digits:
    // "0912345678" and "+84912345678" pass, "0212345678" fails on its second digit and "091234567"
    // is one digit short.
    return isError((!phone.matches("^(0|\\+84)[35789][0-9]{8}$")), edtPhone, phoneErr, errPhoneRegex);
  }

  private boolean fullNameValidate() {
    // The text is read fresh on every call, so the check always sees what is currently on screen.
    EditText edtFullname = rootView.findViewById(R.id.edt_fullName);
    TextView fullNameErr = rootView.findViewById(R.id.fullName_err);
    String fullName = edtFullname.getText().toString().trim();
    if (isError((isFieldEmpty(fullName)), edtFullname, fullNameErr, errFullNameRequired))
      return true;

    // The 50-character limit applies after trimming, so 52 characters with a space at each end
    // pass as 50.
    if (isError(fullName.length() > 50, edtFullname, fullNameErr, errFullnameMaxLength))
      return true;
    // After the earlier checks, this only rejects a name with a line break, since the dot does not
    // match line terminators.
    return isError((!fullName.matches("^.+$")), edtFullname, fullNameErr, errFullNameInvalid);
  }

  private boolean identifyIDValidate() {
    EditText edtIndentifyID = rootView.findViewById(R.id.edt_identify_id);
    TextView identifyIDErr = rootView.findViewById(R.id.identify_id_err);
    String userIdentifyID = edtIndentifyID.getText().toString().trim();

    if (isError((isFieldEmpty(userIdentifyID)), edtIndentifyID, identifyIDErr, errIdentityIDRequired))
      return true;

    return isError((!userIdentifyID.matches("(^[0-1][0-9]{11}$)|(^[A-PR-WYa-pr-wy][0-9]{7,8}$|^[A-Z]{2}[0-9]{6,7}$|^[A-Z][0-9]{8}$|^[0-9]{9}$)")), edtIndentifyID, identifyIDErr, errIdentityIDRegex);
  }

  /**
   * Birthday is checked only for emptiness; no format rule is applied here.
   */
  private boolean validateBirth() {
    Context context = rootView.getContext();
    CustomEditText edtBirth = rootView.findViewById(R.id.edt_birthday);
    TextView birthdayErr = rootView.findViewById(R.id.birthday_err);
    String birth = edtBirth.getText().toString().trim();
    return isError((isFieldEmpty(birth)), edtBirth, birthdayErr, errBirthdayRequired);
  }
}
