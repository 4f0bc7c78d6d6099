/*
 * Shows the signed-in user's profile (full name, birthday, phone) and lets the user edit and save
 * it, with a presenter that loads and saves the user detail. Loading calls getUserDetail, and
 * onGetUserDetailSuccess then fills the fields, preferring unsaved drafts that text watchers write
 * to preferences on each keystroke, and may run an age check. Edit mode is shared through the
 * is_edit preference and three boolean flags, and the edit button, EventBus events and host
 * callbacks can all switch it on. Saving validates the fields, hands a parameter map to the
 * presenter, and can pass through an OTP screen before onSaveProfileSuccess reloads the detail.
 * Drafts are cleared on back, on save success and on destroy.
 */
package vn.garritia.sdk.ui.account.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.facebook.CallbackManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.EventBusEditEvent;
import vn.garritia.sdk.data.model.EventBusUserEvent;
import vn.garritia.sdk.data.model.account.UserInfo;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.helpers.ImageUploadHelper;
import vn.garritia.sdk.helpers.QuickLoginHelper;
import vn.garritia.sdk.ui.account.activity.AccountCheckAgeActivity;
import vn.garritia.sdk.ui.account.activity.CustomOtpActivity;
import vn.garritia.sdk.ui.account.activity.UserProfileActivity;
import vn.garritia.sdk.ui.account.presenter.UserProfilePresenter;
import vn.garritia.sdk.ui.account.utils.ProfileValidateUtils;
import vn.garritia.sdk.ui.account.view.UserProfileView;
import vn.garritia.sdk.ui.auth.activity.LoginActivity;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.listener.UpdatePaymentVerifyCallback;
import vn.garritia.sdk.ui.listener.UserProfileFragmentCallback;
import vn.garritia.sdk.ui.widget.CustomEditText;
import vn.garritia.sdk.ui.widget.CustomGreenButton;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.ResourceUtils;
import vn.garritia.sdk.utils.Utils;

/**
 * Besides being the presenter's view, the fragment implements both callback interfaces itself, so
 * it can act as its own fallback receiver for task results and OTP results when the host activity
 * does not supply one.
 */
public class UserProfileFragment extends BaseFrament<UserProfilePresenter, UserProfileView> implements UserProfileView, ImageUploadHelper.ImageUploadCallback, UserProfileFragmentCallback, UpdatePaymentVerifyCallback {

    private final String TAG = "VIHUB";

    /**
     * Set from the isUpdate intent extra, from is_edit being "true", or from stored drafts. It is
     * one of the three flags that let a birthday tap open the date picker.
     */
    private boolean isUpdate = false;
    /**
     * Mirrors the is_edit preference. It is read in onCreateView and rotate restore, and re-read
     * right after onEdit toggles the preference, so the two stay in step.
     */
    private boolean isEdit;
    /**
     * Comes from the isUpdateInfo argument or an EventBusEditEvent. While true, onGoBack does
     * nothing, and onViewCreated enters edit mode at once.
     */
    private boolean isEditInfo;

    private CustomEditText edtFullname, edtBirthday, edtPhone;
    /**
     * Copied from the loaded profile. When true, the phone field stays disabled and onSaveProfile
     * leaves phone_number out of the request.
     */
    private boolean isVerifiedPhone = false;
    /**
     * Set after a KYC save or a user-refresh event. It makes the next detail load run CheckAge
     * whatever the isUpdate extra says.
     */
    private boolean isFromKycUpdated = false;

    private ProfileValidateUtils profileValidate;
    LinearLayout btnEdit;
    Button btnSave;
    private LinearLayout btnBack;

    private PreferenceUtils prefs;
    private ViewGroup rootView;
    /**
     * Text and hint colours used by onChangeBg(TextView), resolved once in onCreate.
     */
    private int blackA9;
    private int txtHint;

    /**
     * The bundle carries only a "profile" key. It has no isUpdateInfo, so a fragment built here
     * starts with isEditInfo false.
     */
    public static UserProfileFragment getInstance()
    {
        UserProfileFragment f = new UserProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putString("profile", "profile");
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration happens only between onStart and onStop, so EventBus events posted while
        // the fragment is stopped never reach the two handlers below.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusEditEvent event) {
        Log.d("Vihub","Nhận được: "+event.requiredUpdate);
        isEditInfo=event.requiredUpdate;
        if(event.requiredUpdate){
            edtBirthday.setFocusable(false);
            edtBirthday.setCursorVisible(false);
            edtBirthday.setInputType(InputType.TYPE_NULL); // Vô hiệu hóa bàn phím
            edtBirthday.setEnabled(false);
            btnEdit.performClick();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusUserEvent event) {
        Log.d("Vihub","EventBusUserEvent: "+event.needGetUserInfo);
        if(event.needGetUserInfo){
            isFromKycUpdated = true;
            edtBirthday.setFocusable(false);
            edtBirthday.setCursorVisible(false);
            edtBirthday.setInputType(InputType.TYPE_NULL); // Vô hiệu hóa bàn phím
            edtBirthday.setEnabled(false);
            getPresenter().getUserDetail();
            VS.Companion.getSettings();
        }

    }
    @Override
    protected UserProfilePresenter providePresenter() {
        return new UserProfilePresenter();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each colour is restored from the saved state under black_a9 and txt_hint, and the
        // resource colour is the default when a key is absent.
        if (savedInstanceState != null) {
            blackA9 = savedInstanceState.getInt("black_a9", ContextCompat.getColor(requireContext(), R.color.txtText));
            txtHint = savedInstanceState.getInt("txt_hint", ContextCompat.getColor(requireContext(), R.color.txtHint));
        }else{
            blackA9 = ContextCompat.getColor(requireContext(), R.color.txtText);
            txtHint = ContextCompat.getColor(requireContext(), R.color.txtHint);
        }
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_acc_profile, container, false);

        prefs  = VS.Companion.getInstance().getPref();

        if (getArguments() != null) {
            isEditInfo = getArguments().getBoolean("isUpdateInfo", false);
        }

        // Edit mode survives recreation through the is_edit preference, which is stored as the
        // string "true" or "false" rather than a boolean.
        isEdit = prefs.getString("is_edit", "false").equals("true");
        edtFullname = rootView.findViewById(R.id.edt_fullName);
        edtBirthday = rootView.findViewById(R.id.edt_birthday);
        edtPhone = rootView.findViewById(R.id.edt_phone);

        btnSave = rootView.findViewById(R.id.btn_save);
        btnEdit = rootView.findViewById(R.id.btn_edit);

        // The birthday field never takes typed input. It is changed only through the date picker
        // opened from its click listener.
        edtBirthday.setFocusable(false);
        edtBirthday.setCursorVisible(false);
        edtBirthday.setInputType(InputType.TYPE_NULL); // Vô hiệu hóa bàn phím

        return rootView;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // This registers the activity with ActivityHelper. onDestroy removes it again, and
        // onLogout finishes every registered activity.
        ActivityHelper.addActivity(requireActivity());
        super.onViewCreated(view, savedInstanceState);

        KeyboardVisibilityEvent.setEventListener(
                requireActivity(),
                getViewLifecycleOwner(),
                isOpen -> {
                    // Only in landscape is the Save button hidden while the soft keyboard is open
                    // and shown again when it closes. Portrait leaves it alone.
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        // This is the same view as btnSave; the assignment requires the layout to
                        // use CustomGreenButton for btn_save.
                        CustomGreenButton btn = rootView.findViewById(R.id.btn_save);
                        if (isOpen) {
                            // keyboard shown
                            btn.setVisibility(View.GONE);
                        } else {
                            // keyboard hidden
                            btn.setVisibility(View.VISIBLE);
                        }
                    }
                });


        // The fields start read-only with no calendar icon. onEdit enables them, and onSaveProfile
        // locks them again.
        edtFullname.setEnabled(false);
        edtBirthday.setEnabled(false);
        edtBirthday.setSuffixIcon(0);
        edtPhone.setEnabled(false);
        getPresenter().getUserDetail();
        VS.Companion.getSettings();


        // prepare validate
        profileValidate = new ProfileValidateUtils(rootView);
        profileValidate.initValidate();

        btnBack = rootView.findViewById(R.id.btn_back);

        btnBack.setOnClickListener(v -> {
            onGoBack();
        });
        // The isUpdate extra must be exactly the string "true". Any other value, or a missing
        // extra, leaves isUpdate as it was.
        String isUpdateStr = requireActivity().getIntent().getStringExtra("isUpdate");

        if(isUpdateStr != null && isUpdateStr.equals("true")){
            isUpdate = true;
        }

        String showBackBtn = requireActivity().getIntent().getStringExtra("showBackBtn");

        // When the showBackBtn extra is "true", the back button is disabled.
        if(showBackBtn != null && showBackBtn.equals("true")){
            btnBack.setEnabled(false);
        }

        if(prefs.getString("is_edit", "false").equals("true")){
           isUpdate = true;
        }

        btnEdit.setOnClickListener(v -> {
            onEdit();
            btnEdit.setVisibility(View.INVISIBLE);
            btnSave.setVisibility(View.VISIBLE);
        });

        // The picker opens only while some edit flag is set. For example, with isEdit false,
        // isUpdate false and isEditInfo true, a tap still opens it.
        edtBirthday.setOnClickListener(v -> {
            if(isEdit || isUpdate || isEditInfo) {
                showBirthPicker();
            }
        });

        // Pressing Next on the name keyboard hides the keyboard, drops focus and goes straight to
        // the birthday picker. Returning true consumes the action.
        edtFullname.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                v.clearFocus();
                showBirthPicker();
                return true;
            }
            return false;
        });
        // This runs after the edit click listener is attached, so performClick reaches onEdit.
        if(isEditInfo){
            btnEdit.performClick();
        }

        prefs = VS.Companion.getInstance().getPref();
        // From here on every change to name or phone is saved as a draft. Loading the profile
        // prefers these drafts over server values, and removeKey clears them.
        addWatchTextChange(edtFullname, "fullname_info");
        addWatchTextChange(edtPhone, "phone_info");
    }
    /**
     * Rebinds the back and birthday listeners on a given view group and recomputes isUpdate. It
     * then draws the profile cached under user_object, and returns early when that cache is empty.
     */
    private void reUpdateView(ViewGroup viewGroup){
        edtBirthday.setOnClickListener(v -> {
            if(isEdit || isUpdate || isEditInfo) {
                showBirthPicker();
            }
        });
        btnBack = viewGroup.findViewById(R.id.btn_back);

        btnBack.setOnClickListener(v -> {
            onGoBack();
        });
        String isUpdateStr = requireActivity().getIntent().getStringExtra("isUpdate");

        if(isUpdateStr != null && isUpdateStr.equals("true")){
            isUpdate = true;
        }

        String showBackBtn = requireActivity().getIntent().getStringExtra("showBackBtn");

        if(showBackBtn != null && showBackBtn.equals("true")){
        }

        if(prefs.getString("is_edit", "false").equals("true")){
            isUpdate = true;
        }
        ResourceUtils.setAvatar(requireContext(), viewGroup.findViewById(R.id.avatar));
        String userJson =  prefs.getString("user_object", "");
        if(userJson.isEmpty()) return;
        Gson gson = new Gson();
        UserProfile userProfile = gson.fromJson(userJson, UserProfile.class);
        setViewUser(userProfile, viewGroup);
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that implements UserProfileFragmentCallback must also implement
        // UpdatePaymentVerifyCallback, or the cast on the next line throws ClassCastException.
        if (context instanceof UserProfileFragmentCallback) {
            mCallback = (UserProfileFragmentCallback) context;
            mOtpCallback = (UpdatePaymentVerifyCallback) context;
        } else {
            // A host that hands no OTP result back (AccountActivity through the nav graph) leaves it here.
            mOtpCallback = this;
        }
        // UserProfileActivity is also given this fragment as both listeners, so results the
        // activity receives can be routed back here.
        if (context instanceof UserProfileActivity) {
            ((UserProfileActivity) context).setFragmentListener(this);
            ((UserProfileActivity) context).setFragmentOtpListener(this);
        }
    }
    private UserProfileFragmentCallback mCallback;
    private UpdatePaymentVerifyCallback mOtpCallback;
    public  UserProfileFragment(){
    }
    public void setCallback(UserProfileFragmentCallback callback) {
        this.mCallback = callback;
    }
    /**
     * Forwards a result from the host to both callbacks in turn. Either one is skipped when null.
     */
    public void handleResultFromActivity(String result, String field, String type, String otp, Map<String, String> params) {
        if (mCallback != null) {
            mCallback.onTaskComplete(result);
        }
        if (mOtpCallback != null) {
            mOtpCallback.onTaskComplete(field, type, otp, params);
        }
    }
    /**
     * Replays the profile cached under user_object through the normal success path. Nothing
     * happens when the cache is empty.
     */
    private void getUserInfo() {

        String userJson =  prefs.getString("user_object", "");
        if(userJson.isEmpty()) return;
        Gson gson = new Gson();
        UserProfile userProfile = gson.fromJson(userJson, UserProfile.class);
        onGetUserDetailSuccess(userProfile);


    }

    /**
     * The draft is written in onTextChanged, so it also fires for programmatic setText. Loading a
     * profile therefore stores the shown server values as drafts too.
     */
    private void addWatchTextChange(EditText edText, String key){

        edText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                prefs.saveString(key, s.toString());

            }
        });

    }

    private void addWatchTextChange(TextView txt, String key){

        txt.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                prefs.saveString(key, s.toString());

            }
        });

    }

    /**
     * Back does nothing while isEditInfo is set. Otherwise drafts and edit mode are reset before
     * popping the account centre's nav graph, or closing UserProfileActivity, whose page has no
     * parent fragment.
     */
    public void onGoBack(){
        // Drafts are removed and edit mode turned off before leaving, so reopening the page shows
        // server data in read-only mode.
        if(!isEditInfo){
            removeKey();
            prefs.saveString("is_edit", "false");

            // No parent fragment means the page is hosted directly by an activity, so the activity
            // is closed instead of popping a nav graph.
            if (getParentFragment() == null) {
                requireActivity().finish();
                return;
            }
            NavController nc = NavHostFragment.findNavController(requireParentFragment());
            nc.popBackStack();
        }
    }
    /**
     * Restores name and birthday drafts into the fields. isUpdate becomes true if any of the four
     * drafts is non-empty. For example, an empty name with a stored dob_info still ends with
     * isUpdate true.
     */
    private void saveInfoAfterRotate(){
        String nameInfo = prefs.getString("fullname_info");
        String addressInfo = prefs.getString("address_info");
        String birthdayInfo = prefs.getString("dob_info");
        String idInfo = prefs.getString("id_info");
        isEdit = prefs.getString("is_edit", "false").equals("true");

        if(nameInfo != null && !nameInfo.isEmpty()){
            edtFullname.setText(nameInfo);
            isUpdate = true;
        }else{
            isUpdate = false;
        }

        if(addressInfo != null && !addressInfo.isEmpty()){
            isUpdate = true;
        }
        if(birthdayInfo != null && !birthdayInfo.isEmpty()){
            edtBirthday.setText(birthdayInfo);
            isUpdate = true;
        }
        if(idInfo != null && !idInfo.isEmpty()){
            isUpdate = true;
        }
    }
    /**
     * Leaves edit mode, records that KYC was updated, and refetches the detail. Because
     * isFromKycUpdated is now true, that reload runs CheckAge.
     */
    @Override
    public void onSaveProfileSuccess() {
        prefs.saveString("is_edit", "false");
        prefs.saveString("is_updated_kyc", "true");
        CustomToast.showToast(getActivity(),getString(R.string.msg_update_success), CustomToast.SUCCESS);
        isFromKycUpdated = true;
        isEdit = true;

        btnSave.setVisibility(View.INVISIBLE);

        trackingKycAction();

        getPresenter().getUserDetail();
        // Drafts are cleared after the refetch is requested but before its delayed UI update runs,
        // so the fields show the server values.
        removeKey();


    }
    /**
     * Sends an af_kyc_action tracking event with no values. Any exception is logged under TAG and
     * does not stop the save flow.
     */
    private void trackingKycAction(){
        try{
            HashMap<String, Object>  eventValue = new HashMap<>();
            VS.Companion.doAFCustomTracking("af_kyc_action", eventValue);
        }catch (Exception ex){
            Log.e(TAG, "trackingKycAction ERR::"+ex.getMessage());
        }
    }
    @Override
    public void onSaveProfileFailed(String message) {
        CustomToast.showToast(getActivity(),message, CustomToast.ERROR);
    }
    @Override
    public void onVerifyOtp(Map<String, String> mdParams) {
        String type = "phone";
        String msg = getString(R.string.lbl_verify_code_phone);
        String inputValue = mdParams.get("phone_number");

        Intent intent = new Intent(getActivity(), CustomOtpActivity.class);
        intent.putExtra("msg", msg);
        intent.putExtra("type", type);
        intent.putExtra("field", inputValue);
        intent.putExtra("map_params", (Serializable) mdParams);
        intent.putExtra("activity", "kyc");
        activityOtpResultLauncher.launch(intent);
    }

    @Override
    public void onImageSelected(Uri uri) throws IOException {
    }
    @Override
    public void onGetUserDetailSuccess(UserProfile user) {
        // All UI work is posted 80 ms later on the calling thread's looper, so every view access
        // happens inside this delayed block.
        new Handler().postDelayed(() -> {
            Utils.hideKeyboard(requireActivity());

            String fullname = user.getData().getFullName();
            user.getData().getAddress();
            String birthday = user.getData().getDob();
            String gameAge = prefs.getString("game_age");
            String checkAgeLogin = prefs.getString("check_age_login");
            String showPlayerUpdate = prefs.getString("show_player_update");
            boolean isBillVerified = user.getData().getIsBillVerified();

            // When login age checks are on and the bill is verified, a user who meets game_age
            // triggers a profile fetch through VS.
            if(checkAgeLogin.equals("true") && isBillVerified ){
                int age = Integer.parseInt(gameAge);
                if(Utils.isAgePlus(birthday, age)){
                    VS.Companion.doGetProfile();
                }
            }
            String isUpdatedKycStr = prefs.getString("is_updated_kyc", "false");
            if(checkAgeLogin.equals("false") && isUpdatedKycStr.equals("true")){
                if(showPlayerUpdate.equals("true")){
                }
            }

            String currActivity = requireActivity().getIntent().getStringExtra("activity");
            // After a KYC update in a game-launched session, the widget is turned on and the game
            // is told that login succeeded. The JSON holds only id, username, valid status and
            // region.
            if(isUpdatedKycStr.equals("true") && currActivity != null && currActivity.equals("game")){
                Activity mActivity = VS.Companion.getInstance().getActivity();
                VS.Companion.doTurnOnWidget(mActivity);
                VS.HandleResultListener handleResultListener = VS.Companion.getInstance().getHandleResultListener();
                UserInfo userInfo = new UserInfo();
                userInfo.set_id(user.data.get_id());
                userInfo.setUsername(user.data.getUsername());
                userInfo.setValidStatus(user.data.getValidStatus());
                userInfo.setRegion(user.data.getRegion());

                String responseObject = new Gson().toJson(userInfo);
                handleResultListener.onActionComplete(VS.REQUEST_LOGIN_SUCCESS, "SUCCESS", responseObject);
            }
            // Info counts as incomplete when the name or the birthday is null or empty. For
            // example, name "An" with dob "" is incomplete.
            boolean isIncompleteInfo = (fullname != null && !fullname.isEmpty() && birthday != null && !birthday.isEmpty()) ? false : true;

            String isUpdateStr = requireActivity().getIntent().getStringExtra("isUpdate");

            // Post-KYC loads always run the age check. Otherwise the isUpdate extra suppresses
            // both branches, complete info runs the check, and incomplete info forces edit mode
            // through is_edit.
            if(isFromKycUpdated){
                CheckAge(user);
            }else{
                if(isUpdateStr != null && isUpdateStr.equals("true")){
                    Log.i(TAG,"USER DETAIL 360::");
                }else{
                    if(!isIncompleteInfo){
                        CheckAge(user);
                    }else{
                        prefs.saveString("is_edit", "true");
                    }
                }
            }
            // isUpdate is re-read after the branch above may have set is_edit, so an incomplete
            // profile ends up with isUpdate true.
            isUpdate = prefs.getString("is_edit", "false").equals("true");

            String nameInfo = prefs.getString("fullname_info");

            prefs.getString("address_info");
            String birthdayInfo = prefs.getString("dob_info");
            String phoneInfo = prefs.getString("phone_info");
            prefs.getString("id_info");

            // A non-empty draft wins over the server value. The server value is used only when the
            // draft is null or empty.
            if(nameInfo == null || nameInfo.isEmpty()) nameInfo = user.getData().getFullName();


            if(birthdayInfo == null || birthdayInfo.isEmpty()) birthdayInfo = user.getData().getDob();

            edtFullname.setText(nameInfo);
            // An empty birthday leaves the field's current text, such as a placeholder, untouched.
            if(birthdayInfo != null && !birthdayInfo.isEmpty()){
                edtBirthday.setText(birthdayInfo);
            }

            if(phoneInfo == null || phoneInfo.isEmpty()) phoneInfo = user.getData().getPhoneNumber();
            edtPhone.setText(phoneInfo);
            isVerifiedPhone = user.getData().getIsPhoneVerified();
            // A verified phone is locked and shows a green check. An unverified one gets no icon,
            // but its enabled state is left as it was.
            if (isVerifiedPhone) {
                edtPhone.setEnabled(false);
                edtPhone.setSuffixIcon(R.drawable.ic_check_green_2);
            }else{
                edtPhone.setSuffixIcon(0);
            }

            // The Save listener is rebound on every load, and each time it points to the same
            // onSaveProfile.
            btnSave.setOnClickListener(v -> {
                onSaveProfile();
            });
        }, 80L);
    }
    /**
     * A variant of the load path that also sets the username and the verified marker. The Save
     * button and the phone field's enabled state follow isUpdate, and it runs no age check and
     * sends no login result.
     */
    public void  setViewUser(UserProfile user, ViewGroup rootView){
        new Handler().postDelayed(() -> {
            Utils.hideKeyboard(requireActivity());

            String fullname = user.getData().getFullName();
            user.getData().getAddress();
            String birthday = user.getData().getDob();
            boolean isIncompleteInfo = (fullname != null && !fullname.isEmpty() && birthday != null && !birthday.isEmpty()) ? false : true;

            String isUpdateStr = requireActivity().getIntent().getStringExtra("isUpdate");
            if(!isFromKycUpdated) {
                if (isUpdateStr != null && isUpdateStr.equals("true")) {
                    Log.i("VIHUB","USER DETAIL 360::");
                } else if (isIncompleteInfo) {
                    prefs.saveString("is_edit", "true");
                }
            }
            // This reflects any is_edit change made just above, and decides the phone field's
            // editability and the Save button's visibility below.
            isUpdate = prefs.getString("is_edit", "false").equals("true");


            isVerifiedPhone = user.getData().getIsPhoneVerified();
            if (isVerifiedPhone) {
                rootView.findViewById(R.id.show_checked).setVisibility(View.VISIBLE);
            }else{
                rootView.findViewById(R.id.show_checked).setVisibility(View.GONE);
            }

            String nameInfo = prefs.getString("fullname_info");
            String addressInfo = prefs.getString("address_info");
            String birthdayInfo = prefs.getString("dob_info");
            String phoneInfo = prefs.getString("phone_info");
            String idInfo = prefs.getString("id_info");
            TextView txtUsername = rootView.findViewById(R.id.txt_username);
            txtUsername.setText(user.getData().getUsername());

            if(nameInfo == null || nameInfo.isEmpty()) nameInfo = user.getData().getFullName();

            edtFullname.setText(nameInfo);

            if(birthdayInfo == null || birthdayInfo.isEmpty()) birthdayInfo = user.getData().getDob();

            if(birthdayInfo != null && !birthdayInfo.isEmpty()) {
                edtBirthday.setText(birthdayInfo);
            }
            // Only an incomplete profile re-enables the birthday field here. A complete one keeps
            // its current enabled state.
            if(isIncompleteInfo){
                edtBirthday.setEnabled(true);

            }

            if(addressInfo == null || addressInfo.isEmpty()) addressInfo = user.getData().getAddress();


            if(phoneInfo == null || phoneInfo.isEmpty()) phoneInfo = user.getData().getPhoneNumber();
            edtPhone.setText(phoneInfo);
            if (isVerifiedPhone) {
                edtPhone.setEnabled(false);
                edtPhone.setBackgroundResource(R.drawable.bg_text_gray);
            }else{
                // An unverified phone is editable only in update mode, and its background follows
                // the same flag.
                edtPhone.setEnabled(isUpdate);
                edtPhone.setBackgroundResource(isUpdate ?R.drawable.edittext_border:R.drawable.bg_text_gray);
            }

            if(idInfo == null || idInfo.isEmpty()) idInfo = user.getData().getIndentityCardNumber();

            btnSave.setVisibility(isUpdate?View.VISIBLE:View.INVISIBLE);
            btnSave.setOnClickListener(v -> {
                onSaveProfile();
            });
        }, 80L);


    }
    /**
     * Runs only when check_age_login is "true" and game_age is non-empty. If the birthday is under
     * that age, it opens the age-check screen with a message built from the game name and age.
     */
    private  void CheckAge(UserProfile user){
        String gameName = VS.Companion.getInstance().getPref().getString("game_name", null);
        String gameAge = prefs.getString("game_age", null);
        String checkAgeLogin = prefs.getString("check_age_login", null);
        String birthday = user.getData().getDob();
        if ("true".equals(checkAgeLogin) && gameAge != null && !(gameAge.isEmpty())) {
            int age = Integer.parseInt(gameAge);
            if (!Utils.isAgePlus(birthday, age)) {
                VS.Companion.getInstance().getActivity();
                String message = VS.Companion.getStringResource(R.string.msg_age_game, gameName, gameAge);
                Intent intent = new Intent(getActivity(), AccountCheckAgeActivity.class);
                intent.putExtra("msg", message);
                intent.putExtra("isUpdateInfo", true);
                intent.putExtra("activity", "profile");
                activityResultLauncher.launch(intent);
            }
        }
    }
    /**
     * The age-check screen's result counts only when it is RESULT_OK with a data intent, and then
     * the callback gets "Success". When the callback is this fragment, that turns is_edit on.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        if (mCallback != null) {
                            mCallback.onTaskComplete("Success");
                        }
                    }
                }
            });

    /**
     * An OK result with data carries back the OTP and the original parameters. When mOtpCallback
     * is this fragment, onTaskComplete treats it as a successful save.
     */
    private final ActivityResultLauncher<Intent> activityOtpResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data == null) {
                        return;
                    }
                    String field = data.getStringExtra("field");
                    String type = data.getStringExtra("type");
                    String otp = data.getStringExtra("otp");
                    HashMap<String, String> params = (HashMap<String, String>) data.getSerializableExtra("map_params");
                    if (mOtpCallback != null) {
                        mOtpCallback.onTaskComplete(field, type, otp, params);
                    }
                }
            });
    @Override
    public void onGetUserDetailFailed(int statusCode) {

        // Only 401 is handled, by showing a toast and logging out. Other status codes are ignored.
        if(statusCode == 401){
            CustomToast.showToast(requireContext(), requireContext().getString(R.string.msg_err_unauthorized), CustomToast.ERROR);

            onLogout();
        }


    }

    /**
     * Deletes all five draft keys, including address and id drafts that this page reads but does
     * not edit.
     */
    private void removeKey(){
        prefs.remove("fullname_info");
        prefs.remove("dob_info");
        prefs.remove("address_info");
        prefs.remove("phone_info");
        prefs.remove("id_info");
    }

    /**
     * Logging out clears the tokens and edit mode, finishes tracked activities, signs out of quick
     * login and hides the widget. It then tells the game through REQUEST_LOGOUT_SUCCESS and
     * finishes the host with RESULT_OK.
     */
    private void onLogout(){
        prefs.saveString("access_token", null);
        prefs.saveString("expires_in", null);
        prefs.saveString("refresh_token", null);
        prefs.saveString("refresh_expires_in", null);
        prefs.saveString("is_edit", "false");
        ActivityHelper.finishAllActivities();

        CallbackManager callbackManager = CallbackManager.Factory.create();
        QuickLoginHelper.getInstance(new LoginActivity(),callbackManager);
        QuickLoginHelper.onLogout();

        VS.Companion.doTurnOffWidget();

        VS.HandleResultListener handleResultListener = VS.Companion.getInstance().getHandleResultListener();
        handleResultListener.onActionComplete(VS.REQUEST_LOGOUT_SUCCESS, "SUCCESS", "Logout Successfull");
        if(getActivity() != null){
            Intent intent = new Intent();
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }
    /**
     * Flips is_edit based on the current isEdit, then reads it back. For example, isEdit false
     * writes "true", so isEdit becomes true and Save is shown.
     */
    private void onEdit(){
        prefs.saveString("is_edit", !isEdit ? "true":"false");
        isEdit = prefs.getString("is_edit", "false").equals("true");

        edtFullname.setEnabled(true);
        edtBirthday.setEnabled(true);
        edtBirthday.setSuffixIcon(R.drawable.calendar_active);


        // A verified phone stays locked even in edit mode.
        if (isVerifiedPhone) {
            edtPhone.setEnabled(false);
        }else{
            edtPhone.setEnabled(true);
        }


        btnSave.setVisibility(isEdit ?View.VISIBLE:View.INVISIBLE);
        btnSave.setOnClickListener(v -> {
            onSaveProfile();
        });


    }


    private void onSaveProfile(){

        Utils.hideKeyboard(requireActivity());
        // Nothing is sent and the fields stay editable when validation fails.
        if(!profileValidate.isValidate()) return;
        String name = edtFullname.getText().toString().trim();
        String dob = edtBirthday.getText().toString().trim();

        String phoneNumber = edtPhone.getText().toString().trim();


        Map<String, String> mdParams = new HashMap<>();
        mdParams.put("full_name", name);
        // If the birthday still holds the select-date placeholder, an empty dob is sent instead.
        mdParams.put("dob", dob.contains(getString(R.string.txt_select_date)) ? "" : dob);

        // phone_number is sent only for an unverified phone. The OTP flow reads this key, and it
        // is absent when the phone is verified.
        if (!isVerifiedPhone) {
            mdParams.put("phone_number", phoneNumber);
        }

        // go back view
        edtFullname.setEnabled(false);

        edtBirthday.setEnabled(false);
        edtBirthday.setSuffixIcon(0);
        edtPhone.setEnabled(false);
        btnSave.setVisibility(View.INVISIBLE);
        btnEdit.setVisibility(View.VISIBLE);

        getPresenter().onSaveUser(mdParams);
    }
    /**
     * Styles a date row as active or inactive through its background and calendar icon.
     */
    private void onChangeCalendarBg(LinearLayout lnlDate, ImageView imgCalendar, boolean isEnabled){
       lnlDate.setBackgroundResource(isEnabled ? R.drawable.edittext_border:R.drawable.bg_text_gray);
        // Thay đổi background của LinearLayout
        imgCalendar.setImageResource(isEnabled ? R.drawable.calendar_active:R.drawable.calendar_inactive);      // Thay đổi icon của ImageView
    }
    private void onChangeBg(EditText edt, boolean isEnabled){
        // The background change is posted 10 ms later instead of being applied at once.
        Handler handler = new Handler();
        handler.postDelayed(()->{
            edt.setBackgroundResource(isEnabled ? R.drawable.edittext_border:R.drawable.bg_text_gray);
        }, 10);
    }
    private void onChangeBg(TextView edt, boolean isEnabled){
        // Sets both colour and enabled state, using the colours resolved in onCreate.
        edt.setTextColor(isEnabled ? blackA9 : txtHint);
        edt.setEnabled(isEnabled);
    }


    private void showDatePicker(TextView dateView) {
        Calendar calendar = Calendar.getInstance();

        String dateString = dateView.getText().toString();
        // Khởi tạo ngày hiện tại nếu không có ngày hợp lệ
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Parse ngày từ chuỗi nếu hợp lệ
        if (dateString.contains("/")) {
            // Expects day/month/year order. For example, "05/03/1990" gives day 5, month index 2
            // and year 1990. Text without "/" falls back to today.
            String[] parts = dateString.split("/");
            day = Integer.parseInt(parts[0]);
            month = Integer.parseInt(parts[1]) - 1; // Tháng trong Calendar bắt đầu từ 0
            year = Integer.parseInt(parts[2]);
        }

        // Tạo DatePickerDialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(),
                R.style.CustomDatePickerDialog,
                (datePicker, selectedYear, selectedMonth, selectedDay) -> {
                    // Hiển thị ngày được chọn tại EditText
                    String date = (selectedDay < 10 ? "0" + selectedDay : Integer.toString(selectedDay)) + '/' +
                            ((selectedMonth + 1 < 10) ? "0" + (selectedMonth + 1) : Integer.toString(selectedMonth + 1)) + '/' +
                            selectedYear;
                    dateView.setText(date);
                },
                year, month, day
        );

        // Set giới hạn ngày tối đa là ngày hiện tại
        datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

        // Hiển thị dialog
        datePickerDialog.show();
    }




    @Override
    public void onTaskComplete(String result) {
        prefs = VS.Companion.getInstance().getPref();
        prefs.saveString("is_edit", "true");
    }

    @Override
    public void onTaskComplete(String field, String type, String otp, Map<String, String> params) {
        onSaveProfileSuccess();
    }

    @Override
    public void showError(String message) {
        CustomToast.showToast(requireContext(), message, CustomToast.ERROR);
    }
    private void showBirthPicker() {
        showDatePicker(edtBirthday);
    }
    @Override
    public void onDestroy() {
        // Drafts and the ActivityHelper registration made in onViewCreated are cleared when the
        // fragment is destroyed, along with the user-info keys handled by Utils.
        removeKey();
        ActivityHelper.removeActivity(requireActivity());
        Utils.removeUserInfoKey();
        super.onDestroy();
    }
}
