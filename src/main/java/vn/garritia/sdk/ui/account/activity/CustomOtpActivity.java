/*
 * Hosts the OTP entry page as the single page of a ViewPager2 in the dialog_otp layout and passes
 * OTP results along two paths. Results from started activities arrive in onActivityResult as a
 * "result_data" string and go to the CustomOtpFragment found under the tag "f0". Data arriving
 * through onTaskComplete goes to whatever listener a fragment registered with setFragmentListener.
 * The pager does not save its state, and the activity adds itself to ActivityHelper on create and
 * removes itself on destroy.
 */
package vn.garritia.sdk.ui.account.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Collections;
import java.util.List;

import vn.garritia.sdk.R;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.ui.account.adapter.CustomOtpAdapter;
import vn.garritia.sdk.ui.account.fragment.AccountVerificationFragment;
import vn.garritia.sdk.ui.account.fragment.CustomOtpFragment;
import vn.garritia.sdk.ui.account.presenter.CustomOtpPresenter;
import vn.garritia.sdk.ui.account.view.CustomOtpView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.ui.listener.CustomOtpCallback;
import vn.garritia.sdk.utils.Utils;

public class CustomOtpActivity extends BaseActivity<CustomOtpPresenter, CustomOtpView> implements CustomOtpCallback {

    @Override
    protected CustomOtpPresenter providePresenter() {
        return new CustomOtpPresenter();
    }
    /**
     * Null until a fragment calls setFragmentListener; while it is null, onTaskComplete drops the
     * data.
     */
    private CustomOtpCallback fragmentListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_otp);
        ActivityHelper.addActivity(this);

        ViewPager2 pager = findViewById(R.id.mcontainer);
        // With saving disabled the pager keeps no saved state, so after recreation its page is
        // rebuilt by the adapter rather than restored.
        pager.setSaveEnabled(false);
        List<String> menus = Collections.singletonList("customOtp");
        CustomOtpAdapter fragmentAdapter = new CustomOtpAdapter(this, menus);
        pager.setAdapter(fragmentAdapter);
        String txtActivity=getIntent().getStringExtra("activity");
        if (("accountVerification").equals(txtActivity)){
            AccountVerificationFragment fragment=new AccountVerificationFragment();

            fragment.setCallback((field, type, otp) -> {
                Log.i("VIHUB", "ABC");
            });
        }

        Utils.fitWindow(this.getWindow());
    }
    public void setFragmentListener(CustomOtpCallback listener) {
        this.fragmentListener = listener;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;
        String result = data.getStringExtra("result_data");
        // Null or empty results are ignored. The fragment under "f0" must be a CustomOtpFragment
        // or the cast throws, and if none is found the result is dropped.
        if (result != null && !result.isEmpty()) {
            CustomOtpFragment fragment = (CustomOtpFragment) getSupportFragmentManager().findFragmentByTag("f0");
            if (fragment != null) {
                fragment.handleResultFromActivity(result);
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHelper.removeActivity(this);
    }
    @Override
    public void onTaskComplete(String callbackData) {
        // forward the result to the registered fragment
        if (fragmentListener != null) {
            fragmentListener.onTaskComplete(callbackData);
        }
    }
}
