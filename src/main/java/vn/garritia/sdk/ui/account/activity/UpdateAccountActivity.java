/*
 * Hosts the account-update screen as a one-page ViewPager2 fed by UpdateAccountAdapter, plus a
 * close button and the company logo. The activity registers with ActivityHelper on create and
 * unregisters on destroy, so the close button's finishAllActivities call can end it along with the
 * other tracked activities. Verification results arrive two ways. onTaskComplete relays them to
 * the listener a fragment set through setFragmentListener. onActivityResult reads the "field",
 * "type" and "otp" extras and passes them to handleResultFromActivity on an UpdateAccountFragment.
 * Saved-state handling is delegated to a single callback held by CallbackSaveInstanceManager.
 */
package vn.garritia.sdk.ui.account.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Collections;
import java.util.List;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.ui.account.adapter.UpdateAccountAdapter;
import vn.garritia.sdk.ui.account.fragment.UpdateAccountFragment;
import vn.garritia.sdk.ui.account.presenter.UpdateAccountPresenter;
import vn.garritia.sdk.ui.account.view.UpdateAccountView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.ui.listener.AccountVerifyCallback;
import vn.garritia.sdk.utils.CallbackSaveInstance;
import vn.garritia.sdk.utils.CallbackSaveInstanceManager;
import vn.garritia.sdk.utils.ResourceUtils;
import vn.garritia.sdk.utils.Utils;

public class UpdateAccountActivity
        extends BaseActivity<UpdateAccountPresenter, UpdateAccountView>
        implements AccountVerifyCallback {

    /**
     * Only the most recent registration is kept; while none is set, onTaskComplete results are
     * dropped.
     */
    private AccountVerifyCallback fragmentListener;

    @Override
    protected UpdateAccountPresenter providePresenter() {
        return new UpdateAccountPresenter();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_detail);
        ActivityHelper.addActivity(this);

        ViewPager2 viewpager = findViewById(R.id.mcontainer);

        // A single list element gives the pager exactly one page.
        List<String> data = Collections.singletonList("updateAccount");
        UpdateAccountAdapter adapter = new UpdateAccountAdapter(this, data);
        viewpager.setAdapter(adapter);

        // Closing ends every activity tracked by ActivityHelper and then removes the stored email
        // and password keys, so they do not outlive the flow.
        findViewById(R.id.btn_close).setOnClickListener(v -> {
            ActivityHelper.finishAllActivities();
            removeKey();
        });

        ImageView currentLogo = findViewById(R.id.logo);
        // The null check lets the screen work with a layout that has no logo view.
        if (currentLogo != null) {
            currentLogo.setImageResource(ResourceUtils.getCompanyIcon());
        }

        Utils.fitWindow(getWindow());
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The manager hands out one callback and it is cleared after first use. Whichever of save
        // or restore runs first consumes it, and the other finds null and does nothing extra.
        CallbackSaveInstance callback = CallbackSaveInstanceManager.getCallback();
        if (callback != null) {
            callback.onSaveInstance(outState);
            CallbackSaveInstanceManager.clearCallback();
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CallbackSaveInstance callback = CallbackSaveInstanceManager.getCallback();
        if (callback != null) {
            callback.onRestoreInstance(savedInstanceState);
            CallbackSaveInstanceManager.clearCallback();
        }
    }

    public void setFragmentListener(AccountVerifyCallback fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a null Intent stops here. The result and request codes are not checked, so any
        // returned Intent is forwarded.
        if (data == null) return;

        String field = data.getStringExtra("field");
        String type = data.getStringExtra("type");
        String otp = data.getStringExtra("otp");

        // The three extras, each null when absent, are handed to a newly constructed
        // UpdateAccountFragment.
        UpdateAccountFragment fragment = new UpdateAccountFragment();
        fragment.handleResultFromActivity(field, type, otp);
    }

    @Override
    public void onTaskComplete(String field, String type, String otp) {
        if (fragmentListener != null) {
            fragmentListener.onTaskComplete(field, type, otp);
        }
    }

    /**
     * Called only from the close button; it deletes the "email", "password" and "password_verify"
     * preference entries.
     */
    private void removeKey() {
        PreferenceUtils prefs = VS.Companion.getInstance().getPref();
        prefs.remove("email");
        prefs.remove("password");
        prefs.remove("password_verify");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHelper.removeActivity(this);
    }

}
