/*
 * Shows a form for adding an email and password to the current account, fills it from the
 * presenter's account detail, and sends the entered values through
 * UpdateAccountPresenter.updateAccount. The profile's default-password and email-verified flags
 * decide which sections and the save button are visible, and which field supplies the password
 * that is sent. A failure that carries an email opens CustomOtpActivity, whose OK result is
 * forwarded to mCallback; an "email" result reloads the account detail. Typed passwords survive
 * recreation through the saved-state bundle, while the email goes through shared preferences and
 * is cleared on going back.
 */
package vn.garritia.sdk.ui.account.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.fragment.NavHostFragment;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.EventBusProfileEvent;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.ui.account.activity.CustomOtpActivity;
import vn.garritia.sdk.ui.account.activity.UpdateAccountActivity;
import vn.garritia.sdk.ui.account.presenter.UpdateAccountPresenter;
import vn.garritia.sdk.ui.account.utils.UpdateAccountValidateUtils;
import vn.garritia.sdk.ui.account.view.UpdateAccountView;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.listener.AccountVerifyCallback;
import vn.garritia.sdk.ui.widget.CustomEditText;
import vn.garritia.sdk.ui.widget.CustomGreenButton;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.ui.widget.ProgressDialog;
import vn.garritia.sdk.utils.CallbackSaveInstance;
import vn.garritia.sdk.utils.CallbackSaveInstanceManager;
import vn.garritia.sdk.utils.ResourceUtils;
import vn.garritia.sdk.utils.ViewUtils;

/**
 * Acts as both the presenter's view and an AccountVerifyCallback, so OTP results can be routed
 * back into this same fragment.
 */
public class UpdateAccountFragment extends BaseFrament<UpdateAccountPresenter, UpdateAccountView>
        implements
        UpdateAccountView, AccountVerifyCallback {
    /**
     * Bound from rootView in initUi; handleSaveAccount rebinds the password fields before reading
     * them.
     */
    EditText edtEmail, edtPassword, edtVerifyPassword;
    Button btnSave;
    LinearLayout showVerifyPass;
    PreferenceUtils prefs;
    private UpdateAccountValidateUtils accValidate;
    private final boolean isEdit = false;
    /**
     * Set only by onGetUserDetailSuccess: false for a default-password account, so the password
     * field is sent; true otherwise, so the confirm field is sent.
     */
    private boolean isUserUpdated = false;
    private View rootView;
    /**
     * Set in onAttach when the host implements the interface, or through setCallback; while it is
     * null, OTP results are dropped.
     */
    private AccountVerifyCallback mCallback; // Lưu callback tạm thời
    /**
     * Read from the saved-state bundle in onViewCreated and written into the fields by
     * saveInfoAfterRotate once the views are bound.
     */
    private String restoredPassword;
    private String restoredPasswordVerify;
    /**
     * Registered in a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResult result) -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            // Without result data there is no field, type or otp to forward, so
                            // nothing is reported.
                            if (data == null) return;
                            String fieldResult = data.getStringExtra("field");
                            String typeResult = data.getStringExtra("type");
                            String otp = data.getStringExtra("otp");
                            if (mCallback != null) {
                                mCallback.onTaskComplete(fieldResult, typeResult, otp);
                            }
                        }
                    });

    @Override
    protected UpdateAccountPresenter providePresenter() {
        return new UpdateAccountPresenter();
    }

    @Override
    public void onStart () {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits profile events to while the
        // fragment is started and keeps registrations paired.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent (EventBusProfileEvent event) {
        Log.d("Vihub", "EventBusEditEvent: " + event.forceUpdateProfile);
        // Only events that force an update trigger a new account-detail request.
        if (event.forceUpdateProfile) {
            getPresenter().getAccountDetail();
        }
    }

    public static UpdateAccountFragment getInstance () {
        UpdateAccountFragment f = new UpdateAccountFragment();
        Bundle bundle = new Bundle();
        bundle.putString("updateAccount", "updateAccount");
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The account-detail request starts before the view exists; its result is applied through
        // onGetUserDetailSuccess.
        getPresenter().getAccountDetail();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_acc_update, container, false);

        // The shared save-instance callback captures the current form from rootView; restoring is
        // done in onViewCreated, so onRestoreInstance is left empty.
        CallbackSaveInstanceManager.setCallback(new CallbackSaveInstance() {
            @Override
            public void onSaveInstance (Bundle outState) {
                EditText edtEmailSave = rootView.findViewById(R.id.edt_email_re);
                EditText edtNewPasswordSave = rootView.findViewById(R.id.edt_password_re);
                EditText edtConfirmPasswordSave = rootView.findViewById(R.id.edt_verify_pass_re);

                String email = edtEmailSave.getText().toString().trim();
                String newPassword = edtNewPasswordSave.getText().toString().trim();
                String confirmPassword = edtConfirmPasswordSave.getText().toString().trim();

                outState.putString("email", email);
                outState.putString("password", newPassword);
                outState.putString("password_verify", confirmPassword);

                PreferenceUtils prefs = VS.Companion.getInstance().getPref();
                // The email goes to preferences, where saveInfoAfterRotate reads it back; the
                // password keys are removed so passwords live only in the bundle.
                prefs.saveString("email", email);
                prefs.remove("password");
                prefs.remove("password_verify");

                ImageView logoIcon = rootView.findViewById(R.id.logo);
                if (logoIcon != null) {
                    logoIcon.setImageResource(ResourceUtils.getCompanyIconVer());
                }
            }

            @Override
            public void onRestoreInstance (Bundle savedInstanceState) {
                // Do nothing
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState (@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The edit texts are bound only in initUi, so state can be saved before they exist; the
        // null checks skip the passwords then.
        if (edtPassword != null) {
            outState.putString("password", edtPassword.getText().toString().trim());
        }
        if (edtVerifyPassword != null) {
            outState.putString("password_verify", edtVerifyPassword.getText().toString().trim());
        }
    }

    @Override
    public void onViewCreated (@NonNull View view,
                               @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restored passwords are only held here; they are written into the fields later by
        // saveInfoAfterRotate, after initUi has bound the views.
        if (savedInstanceState != null) {
            restoredPassword = savedInstanceState.getString("password");
            restoredPasswordVerify = savedInstanceState.getString("password_verify");
        }
        accValidate = new UpdateAccountValidateUtils(rootView);
        accValidate.initValidate();
        VS.Companion.getSettings();

        // Order matters: listeners are attached, initUi binds the fields, and prefs is assigned
        // before saveInfoAfterRotate reads it and edtEmail.
        onSaveAccount();
        handleDoneAction();
        initUi();

        prefs = VS.Companion.getInstance().getPref();
        saveInfoAfterRotate();
        KeyboardVisibilityEvent.setEventListener(
                requireActivity(),
                getViewLifecycleOwner(),
                isOpen -> {
                    // Only in landscape is the save button hidden while the keyboard is open and
                    // shown again when it closes; portrait leaves it alone.
                    int orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        CustomGreenButton btnSaveAcc = rootView.findViewById(R.id.btn_save_acc);
                        if (isOpen) {
                            btnSaveAcc.setVisibility(View.GONE);
                        } else {
                            btnSaveAcc.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    public void onAttach (@NonNull Context context) {
        super.onAttach(context);
        // A host activity that implements the interface becomes the receiver of OTP results.
        if (context instanceof AccountVerifyCallback) {
            mCallback = (AccountVerifyCallback) context;
        }
        if (context instanceof UpdateAccountActivity) {
            ((UpdateAccountActivity) context).setFragmentListener(this);
        }
    }

    /**
     * Applies the profile cached as JSON under "user_object" as if it had just been fetched; an
     * empty cache leaves the form untouched.
     */
    private void getUserInfo () {
        String user_object = prefs.getString("user_object", "");
        if (user_object.isEmpty()) {
            return;
        }
        Gson gson = new Gson();
        UserProfile data = gson.fromJson(user_object, UserProfile.class);
        onGetUserDetailSuccess(data);
    }

    public void setCallback (AccountVerifyCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Forwards an OTP result delivered by the host activity the same way the launcher does.
     */
    public void handleResultFromActivity (String field, String type, String otp) {
        if (mCallback != null) {
            mCallback.onTaskComplete(field, type, otp);
        }
    }

    /**
     * Clears the form values kept in preferences so they are not restored when the screen is
     * opened again.
     */
    private void removeKey () {
        prefs.remove("email");
        prefs.remove("password");
        prefs.remove("password_verify");
    }

    private void initUi () {
        edtEmail = rootView.findViewById(R.id.edt_email_re);
        edtPassword = rootView.findViewById(R.id.edt_password_re);
        edtVerifyPassword = rootView.findViewById(R.id.edt_verify_pass_re);
        btnSave = rootView.findViewById(R.id.btn_save_acc);

        showVerifyPass = rootView.findViewById(R.id.show_verify_pass);
        // The confirm-password section stays hidden until onGetUserDetailSuccess decides from the
        // profile flags.
        showVerifyPass.setVisibility(View.GONE);

        rootView.findViewById(R.id.btn_back).setOnClickListener(v -> handleGoBack());

        ImageView logoIcon = rootView.findViewById(R.id.logo);
        if (logoIcon != null) {
            logoIcon.setImageResource(ResourceUtils.getCompanyIconVer());
        }
    }

    private void handleDoneAction () {
        EditText edtConfirmPassword = rootView.findViewById(R.id.edt_verify_pass_re);

        // Done on the confirm field hides the keyboard and clears focus, returning true to consume
        // the action; other actions return false so default handling runs.
        edtConfirmPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                v.clearFocus();
                return true;
            }
            return false;
        });
    }

    private void handleGoBack () {
        // Pops the account centre's nav graph; on the page of UpdateAccountActivity, which has no
        // parent fragment, it closes the activity.
        if (getParentFragment() == null) {
            requireActivity().finish();
        } else {
            NavHostFragment.findNavController(requireParentFragment()).popBackStack();
        }
        // The stored form keys are cleared after leaving, on either path.
        removeKey();
    }

    private void onSaveAccount () {
        btnSave = rootView.findViewById(R.id.btn_save_acc);
        btnSave.setOnClickListener(v -> {
            handleSaveAccount();
        });
    }

    private void handleSaveAccount () {
        ViewUtils.hideKeyboard(requireActivity());
        // If validation fails, no request is sent.
        if (!accValidate.isValidate()) {
            return;
        }

        String email = edtEmail.getText().toString().trim();
        Map<String, String> params = new HashMap<>();
        params.put("email", email);

        // Both branches send the value under the same "password" key; e.g. a default-password user
        // typing "abc" in the password field sends email plus password "abc", while other users
        // send the confirm field's text.
        if (!isUserUpdated) {
            edtPassword = rootView.findViewById(R.id.edt_password_re);
            String password = edtPassword.getText().toString().trim();
            params.put("password", password);

            getPresenter().updateAccount(params);
        } else {
            edtVerifyPassword = rootView.findViewById(R.id.edt_verify_pass_re);
            String verifyPassword = edtVerifyPassword.getText().toString().trim();
            params.put("password", verifyPassword);

            getPresenter().updateAccount(params);
        }
    }

    @Override
    public void showError (String error) {
        CustomToast.showToast(getActivity(), error, CustomToast.ERROR);
    }

    @Override
    public void onGetUserDetailSuccess (UserProfile data) {
        // Assumes the response carries a data object; the flags read here drive the visibility
        // rules below.
        String email = data.getData().getEmail();
        String socialEmail = data.getData().getSocialEmail();
        boolean isVerify = data.getData().getIsEmailVerified();
        boolean isDefault = data.getData().getIsDefaultPw();

        edtEmail.setText(email);
        if ((email == null || email.isEmpty()) && socialEmail != null && !socialEmail.isEmpty()) {
            edtEmail.setText(socialEmail);
        }

        if (email != null && !email.isEmpty()) {
            edtEmail.setText(email);
        }

        // This local edtEmail shadows the field: it is the et_email display widget, separate from
        // the edt_email_re input.
        CustomEditText edtEmail = rootView.findViewById(R.id.et_email);
        LinearLayout viewInfo = rootView.findViewById(R.id.view_info);
        LinearLayout showPassword = rootView.findViewById(R.id.show_password);
        // Three states: default password shows the full form with both password sections;
        // otherwise a verified email shows only the email with save hidden, and an unverified one
        // shows the form with the confirm section and save.
        if (isDefault) {
            // Reapplies the preserved email and passwords, since the setText calls above overwrote
            // the email field.
            saveInfoAfterRotate();
            viewInfo.setVisibility(View.VISIBLE);
            showPassword.setVisibility(View.VISIBLE);
            showVerifyPass.setVisibility(View.VISIBLE);
            isUserUpdated = false;
            prefs.saveString("show_password_update", "true");

        } else {
            showPassword.setVisibility(View.GONE);
            isUserUpdated = true;
            prefs.saveString("show_password_update", "false");
            if (isVerify) {
                edtEmail.setVisibility(View.VISIBLE);
                edtEmail.setText(data.getData().getEmail());
                viewInfo.setVisibility(View.INVISIBLE);
                showVerifyPass.setVisibility(View.GONE);
                btnSave.setVisibility(View.GONE);
            } else {
                viewInfo.setVisibility(View.VISIBLE);
                edtEmail.setVisibility(View.GONE);
                btnSave.setVisibility(View.VISIBLE);
                showVerifyPass.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Refills the form after recreation; with no cached "user_object" it returns before touching
     * any field.
     */
    private void saveInfoAfterRotate () {
        String email = prefs.getString("email");
        String password = restoredPassword;
        String passwordVerify = restoredPasswordVerify;
        String user_object = prefs.getString("user_object", "");

        if (user_object.isEmpty()) {
            return;
        }

        boolean isEmailVerified = true;
        Gson gson = new Gson();
        UserProfile profileData = gson.fromJson(user_object, UserProfile.class);
        isEmailVerified = profileData.getData().getIsEmailVerified();

        // The email saved to preferences by the save-instance callback replaces whatever the field
        // currently holds.
        if (email != null && !email.isEmpty()) {
            edtEmail.setText(email);
        }
        if (password != null && !password.isEmpty()) {
            EditText edtPassword = rootView.findViewById(R.id.edt_password_re);
            edtPassword.setText(password);
        }
        if (passwordVerify != null && !passwordVerify.isEmpty()) {
            EditText edtVerifyPassword = rootView.findViewById(R.id.edt_verify_pass_re);
            edtVerifyPassword.setText(passwordVerify);
        }

    }

    @Override
    public void onGetUserDetailFailed (String error) {
        CustomToast.showToast(getActivity(), error, CustomToast.ERROR);
    }

    @Override
    public void saveAccountSuccess (String email, String fullName, boolean isUpdatePassword) {
        // Refetching the account detail lets onGetUserDetailSuccess switch the view to the state
        // matching the updated flags.
        getPresenter().getAccountDetail();
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.show();
        CustomToast.showToast(getActivity(), getString(R.string.scc_verify_success),
                CustomToast.SUCCESS);
        progressDialog.dismiss();
    }

    @Override
    public void saveAccountFailed (String error) {
        CustomToast.showToast(VS.Companion.getInstance().getContext(), error,
                CustomToast.ERROR);
        // A failure without an email ends the session: all activities close, preferences are
        // cleared, the widget is turned off and the host listener is told logout succeeded.
        ActivityHelper.finishAllActivities();
        VS.Companion.getInstance().getPref().clear();
        VS.Companion.doTurnOffWidget();
        VS.Companion.getHandleResultListener().onActionComplete(VS.REQUEST_LOGOUT_SUCCESS,
                "SUCCESS", "Logout Successfull");
    }

    @Override
    public void saveAccountFailed (String message, String email, String password) {
        // A failure that carries the email opens the OTP screen. The password is passed in the
        // "password" extra, and the result comes back through the launcher.
        String msg = getString(R.string.lbl_verify_code);
        Intent intent = new Intent(getActivity(), CustomOtpActivity.class);
        intent.putExtra("msg", msg);
        intent.putExtra("type", "email");
        intent.putExtra("field", email);
        intent.putExtra("password", password);
        intent.putExtra("activity", "updateAccount");

        // The OTP screen's result is handled by the launcher registered on this fragment.
        activityResultLauncher.launch(intent);
    }

    @Override
    public void verifyAccountSuccess () {
        CustomToast.showToast(getActivity(), getString(R.string.scc_verify_success),
                CustomToast.SUCCESS);

        // The host receives RESULT_OK with an "updateAccount" extra before the activity closes.
        Intent intent = new Intent();
        intent.putExtra("updateAccount", "updateAccount");
        requireActivity().setResult(Activity.RESULT_OK, intent);
        requireActivity().finish();
    }

    @Override
    public void onTaskComplete (String field, String type, String otp) {
        // Only "email" results are acted on, treating the field as the saved email with an empty
        // name and no password update; any other type, or null, is ignored.
        if (type != null && type.equals("email")) {
            saveAccountSuccess(field, "", false);
        }
    }

}
