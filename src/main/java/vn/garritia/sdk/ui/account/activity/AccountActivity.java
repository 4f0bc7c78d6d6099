/*
 * Shows the account centre. It asks the presenter for the user's details, fills the header with
 * username, id, region and mode-version, and points the navigation host at the profile or
 * account-linking screen chosen by the "navigateTo" extra. isEditInfo starts from the
 * "isUpdateInfo" extra and can later be changed by EventBusEditEvent posts received while the
 * activity is started; while it is true, both the close button and back navigation do nothing.
 * Activity results go to the image upload helper, when one is set, and to the Facebook callback
 * manager.
 */
package vn.garritia.sdk.ui.account.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.facebook.CallbackManager;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.EventBusEditEvent;
import vn.garritia.sdk.data.model.GoogleOAuthManager;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.helpers.ImageUploadHelper;
import vn.garritia.sdk.helpers.QuickLoginHelper;
import vn.garritia.sdk.ui.account.presenter.UserContainerPresenter;
import vn.garritia.sdk.ui.account.view.UserDetailView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.ResourceUtils;
import vn.garritia.sdk.utils.Utils;

/**
 * The presenter reports back through the UserDetailView callbacks that this class implements.
 */
public class AccountActivity extends BaseActivity<UserContainerPresenter, UserDetailView> implements UserDetailView {
    /**
     * Not assigned in this class; onActivityResult forwards results to it only when it is
     * non-null.
     */
    public ImageUploadHelper imageUploadHelper;
    public CallbackManager callbackManager;
    public GoogleOAuthManager googleOAuthManager;
    public QuickLoginHelper quickLoginHelper;
    String navigateTo;
    boolean isEditInfo = false;
    ImageView btnClose;

    @Override
    protected UserContainerPresenter providePresenter() {
        return new UserContainerPresenter();
    }

    /**
     * Registration lasts only from onStart to onStop, so events posted while the activity is
     * stopped do not reach it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusEditEvent event) {
        Log.d("Vihub", "EventBusEditEvent: " + event.requiredUpdate);
        isEditInfo = event.requiredUpdate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_centre);
        // The request starts before the layout is wired up; the result arrives later through
        // onGetUserDetailSuccess.
        getPresenter().getUserDetail();
        // The callback manager must exist before it is handed to QuickLoginHelper and before
        // onActivityResult uses it.
        callbackManager = CallbackManager.Factory.create();
        quickLoginHelper = QuickLoginHelper.getInstance(this, callbackManager, true);
        // Both extras are read before initUIV2, because it builds the navigation target and its
        // bundle from them.
        navigateTo = getIntent().getStringExtra("navigateTo");
        isEditInfo = getIntent().getBooleanExtra("isUpdateInfo", false);
        // Navigation happens only on first creation, so a recreated activity does not navigate
        // again over its restored state.
        if (savedInstanceState == null) {
            initUIV2();
        }
        ImageView logo = findViewById(R.id.headerImage);
        if (logo != null) {
            logo.setImageResource(ResourceUtils.getCompanyIcon());
        }

        btnClose = findViewById(R.id.btn_close);
        Log.d("vinhub", "isEditInfo = btnClose" + btnClose);
        if(btnClose != null){
            Log.d("vinhub", "isEditInfo =" + isEditInfo);
            // The listener reads isEditInfo at click time, so later event updates take effect
            // without rebinding it.
            btnClose.setOnClickListener(v -> {
                if (!isEditInfo) {
                    finish();
                    ActivityHelper.finishAllActivities();
                }
            });
        }

        ActivityHelper.addActivity(this);
        OnBackPressedCallback callbackPress = new OnBackPressedCallback(true) {

            @Override
            public void handleOnBackPressed() {
                // Back is blocked while the profile info still has to be updated
                if (!isEditInfo) {
                    // Disabling this callback first lets onBackPressed fall through to the default
                    // handling instead of re-entering here; it is enabled again for the next back.
                    setEnabled(false);
                    AccountActivity.this.onBackPressed();
                    setEnabled(true);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callbackPress);
        Utils.fitWindow(this.getWindow());

    }

    private void initUIV2() {
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        NavController navController = navHostFragment.getNavController();

        navHostFragment.setRetainInstance(true);

        Bundle bundle = new Bundle();
        // A missing or unmatched navigateTo leaves the graph on its start destination.
        if ("userProfile".equals(navigateTo)) {
            bundle.putBoolean("isUpdateInfo", isEditInfo);
            navController.navigate(R.id.userProfileFragment, bundle);
        } else if ("accountLinking".equals(navigateTo)) {
            navController.navigate(R.id.accountLinkingFragment, bundle);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An IOException from the image helper is shown as an error toast, and the callback
        // manager still receives the result afterwards.
        super.onActivityResult(requestCode, resultCode, data);
        if (imageUploadHelper != null) {
            try {
                imageUploadHelper.handleActivityResult(requestCode, resultCode, data);
            } catch (IOException e) {
                Log.e("VIHUB", "UPLOAD ERR::" + e.getMessage());
                CustomToast.showToast(this, e.getMessage(), CustomToast.ERROR);
            }
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the stored user info key whenever this screen is destroyed.
        Utils.removeUserInfoKey();
        ActivityHelper.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onGetUserDetailSuccess(UserProfile userProfile) {
        ImageView logo = findViewById(R.id.logo);
        if (logo != null) {
            logo.setImageResource(ResourceUtils.getCompanyIcon());
        }

        ImageView iv_avatar = findViewById(R.id.iv_avatar);
        TextView tv_email = findViewById(R.id.tv_email);
        TextView tv_uid = findViewById(R.id.tv_uid);
        ImageView iv_copy = findViewById(R.id.iv_copy);
        TextView tv_region = findViewById(R.id.tv_region);
        TextView tv_version = findViewById(R.id.tv_version);
        ResourceUtils.setAvatar(this, iv_avatar);

        // The profile data is assumed to be present; a null data object would throw here.
        tv_email.setText(userProfile.getData().getUsername());
        tv_uid.setText(userProfile.getData().get_id());

        String version = Utils.getInfoSdk();
        tv_version.setText(VS.Companion.getInstance().getPref().getString("mode") + "-" + version);

        String region = userProfile.getData().getCountryCode();
        String userRegion = userProfile.getData().getRegion();

        // Region falls back from the country code to the profile region, then to "--". For
        // example, country "" with region "GLB" shows "--", and country null with region "VN"
        // shows "VN".
        if (region == null || region.isEmpty()) {
            region = (userRegion == null || userRegion.isEmpty() || userRegion.equals("GLB")) ? "--" : userRegion;
        }
        tv_region.setText(region);

        // Copies the user id to the clipboard under an empty label and confirms with a success
        // toast.
        iv_copy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", userProfile.getData().get_id());
            clipboard.setPrimaryClip(clip);
            CustomToast.showToast(this, getString(R.string.v2_copy),
                    CustomToast.SUCCESS);
        });
    }

    /**
     * The failure and account callbacks leave the screen unchanged.
     */
    @Override
    public void onGetUserDetailFailed() {

    }

    @Override
    public void onGetUserDetailFailed(int returnCode) {

    }

    @Override
    public void lockAccountSuccess() {

    }
    @Override
    public void checkHasPassSuccess(Boolean hasPass) {

    }
    
}
