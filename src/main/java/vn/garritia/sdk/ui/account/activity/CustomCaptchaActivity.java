/*
 * Shows the captcha step as a single pager page in the dialog_otp layout, passing the menu key
 * "customOtp" to CustomCaptchaAdapter. Unlike the user_detail screens, it wires no close button
 * and no logo of its own. It adds itself to ActivityHelper on create and removes itself on
 * destroy.
 */
package vn.garritia.sdk.ui.account.activity;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import java.util.Collections;
import java.util.List;

import vn.garritia.sdk.R;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.ui.account.adapter.CustomCaptchaAdapter;
import vn.garritia.sdk.ui.account.presenter.CustomCaptchaPresenter;
import vn.garritia.sdk.ui.account.view.CustomCaptchaView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.utils.Utils;

public class CustomCaptchaActivity extends BaseActivity<CustomCaptchaPresenter, CustomCaptchaView> {

    @Override
    protected CustomCaptchaPresenter providePresenter() {
        return new CustomCaptchaPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_otp);
        ActivityHelper.addActivity(this);

        ViewPager2 pager = findViewById(R.id.mcontainer);
        // The key is "customOtp", the same key CustomOtpActivity passes to its own adapter.
        List<String> menus = Collections.singletonList("customOtp");
        CustomCaptchaAdapter fragmentAdapter = new CustomCaptchaAdapter(this, menus);
        pager.setAdapter(fragmentAdapter);

        Utils.fitWindow(this.getWindow());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHelper.removeActivity(this);
    }
}
