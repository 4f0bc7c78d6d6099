/*
 * Hosts the user-profile screen: a one-page ViewPager2 from ProfileAdapter, a close button, the
 * company logo, and custom back handling driven by the "showBackBtn" and "isUpdate" launch extras.
 * Draft profile values sit in preferences under the *_info keys alongside an "is_edit" flag.
 * Closing, backing out and destroying the activity each clear the drafts. Each returned activity
 * result goes first to imageUploadHelper. When "result_data" is present, it then goes to
 * UserProfileFragment.handleResultFromActivity with the launch Intent's "map_params" map. The two
 * onTaskComplete variants are relayed to the listeners set through setFragmentListener and
 * setFragmentOtpListener.
 */
package vn.garritia.sdk.ui.account.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.helpers.ImageUploadHelper;
import vn.garritia.sdk.ui.account.adapter.ProfileAdapter;
import vn.garritia.sdk.ui.account.fragment.UserProfileFragment;
import vn.garritia.sdk.ui.account.presenter.UserProfilePresenter;
import vn.garritia.sdk.ui.account.view.UserProfileView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.ui.listener.UpdatePaymentVerifyCallback;
import vn.garritia.sdk.ui.listener.UserProfileFragmentCallback;
import vn.garritia.sdk.utils.ResourceUtils;
import vn.garritia.sdk.utils.Utils;

public class UserProfileActivity
        extends BaseActivity<UserProfilePresenter, UserProfileView>
        implements UserProfileView, UserProfileFragmentCallback, UpdatePaymentVerifyCallback {

    private UserProfileFragmentCallback fragmentListener;
    private UpdatePaymentVerifyCallback fragmentOtpListener;
    /**
     * Public and assigned outside this class; while it is null, onActivityResult skips the upload
     * step.
     */
    public ImageUploadHelper imageUploadHelper;
    /**
     * Kept as a field so that the "showBackBtn" launch extra can hide it after setup.
     */
    public View btnClose;
    PreferenceUtils prefs;

    @Override
    protected UserProfilePresenter providePresenter() {
        return new UserProfilePresenter();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_detail);
        ActivityHelper.addActivity(this);

        ViewPager2 viewpager = findViewById(R.id.mcontainer);

        List<String> data = Collections.singletonList("profile");
        ProfileAdapter adapter = new ProfileAdapter(this, data);
        viewpager.setAdapter(adapter);

        // Cached because both the close listener and the back callback write "is_edit" through it.
        prefs = VS.Companion.getInstance().getPref();

        btnClose = findViewById(R.id.btn_close);
        // Closing finishes every tracked activity, resets "is_edit" to "false" and drops the draft
        // profile keys.
        btnClose.setOnClickListener(v -> {
            ActivityHelper.finishAllActivities();
            prefs.saveString("is_edit", "false");
            removeKey();
        });

        ImageView currentLogo = findViewById(R.id.logo);
        if (currentLogo != null) {
            currentLogo.setImageResource(ResourceUtils.getCompanyIcon());
        }

        String showBackBtn = getIntent().getStringExtra("showBackBtn");
        String isUpdate = getIntent().getStringExtra("isUpdate");

        // With "showBackBtn" set to "true", the close button is hidden, leaving back navigation as
        // the way out.
        if (showBackBtn != null && showBackBtn.equals("true")) {
            btnClose.setVisibility(View.GONE);
        }

        // The callback is enabled from the start, so it replaces the default back action entirely.
        // For example, if showBackBtn and isUpdate are both "true", back does nothing at all. Any
        // other combination, including either extra being absent, finishes the activity and clears
        // the draft state.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!(showBackBtn != null && showBackBtn.equals("true") &&
                        isUpdate != null && isUpdate.equals("true"))) {
                    UserProfileActivity.this.finish();
                    UserProfileActivity.this.removeKey();
                    UserProfileActivity.this.prefs.saveString("is_edit", "false");
                }
            }
        });

        Utils.fitWindow(getWindow());
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both colours are resolved against this context and stored as plain ints under "black_a9"
        // and "txt_hint".
        int blackA9 = ContextCompat.getColor(this, R.color.blackAlpha09);
        int txtHint = ContextCompat.getColor(this, R.color.txtHint);
        outState.putInt("black_a9", blackA9);
        outState.putInt("txt_hint", txtHint);

        // Dismiss the age check dialog if it is still attached
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("check_age");
        if (dialogFragment != null) {
            // Allowing state loss avoids the exception a normal dismiss can throw once state
            // saving has begun.
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void removeKey() {
        PreferenceUtils prefs = VS.Companion.getInstance().getPref();
        prefs.remove("fullname_info");
        prefs.remove("dob_info");
        prefs.remove("address_info");
        prefs.remove("phone_info");
        prefs.remove("id_info");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Every result reaches the upload helper first, even when data is null. An IOException
            // from it is logged, and the rest of the handling still runs.
            if (imageUploadHelper != null) {
                imageUploadHelper.handleActivityResult(requestCode, resultCode, data);
            }
        } catch (IOException e) {
            Log.e("VIHUB", "UPLOAD ERR::" + e.getMessage());
        }

        if (data == null) return;

        String result = data.getStringExtra("result_data");
        String field = data.getStringExtra("field");
        String otpTye = data.getStringExtra("type");
        String otp = data.getStringExtra("otp");
        // Read from this activity's launch Intent, not the returned one; it is null when the
        // launcher set no "map_params".
        HashMap<String, String> mParams = (HashMap<String, String>) getIntent().getSerializableExtra("map_params");

        // Here the payload comes from "result_data" and the field from "field". Nothing is
        // forwarded when "result_data" is missing or empty.
        if (result == null || result.isEmpty()) return;

        UserProfileFragment fragment = new UserProfileFragment();
        // The payload, field, OTP type, OTP and map are handed to a newly constructed
        // UserProfileFragment.
        fragment.handleResultFromActivity(result, field, otpTye, otp, mParams);
    }

    public void setFragmentListener(UserProfileFragmentCallback fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    public void setFragmentOtpListener(UpdatePaymentVerifyCallback fragmentOtpListener) {
        this.fragmentOtpListener = fragmentOtpListener;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The *_info keys are also cleared here, besides on close and back, so they are dropped
        // however the activity is destroyed.
        removeKey();
        Utils.removeUserInfoKey();
        ActivityHelper.removeActivity(this);
    }

    @Override
    public void onTaskComplete(String field) {
        if (fragmentListener != null) {
            fragmentListener.onTaskComplete(field);
        }
    }

    @Override
    public void onTaskComplete(String field, String type, String otp, Map<String, String> mParams) {
        if (fragmentOtpListener != null) {
            fragmentOtpListener.onTaskComplete(field, type, otp, mParams);
        }
    }

    @Override
    public void onVerifyOtp(Map<String, String> mParams) {
    }

    @Override
    public void onSaveProfileSuccess() {
    }

    @Override
    public void onSaveProfileFailed(String message) {
    }

    @Override
    public void onGetUserDetailSuccess(UserProfile model) {
    }

    @Override
    public void onGetUserDetailFailed(int mCode) {
    }

}
