/*
 * Shows a confirmation page in the dialog_otp layout as the single page of a ViewPager2 keyed
 * "customConfirm". It reads the "forceUpgrade" extra to decide whether the back key may close the
 * screen. It adds itself to ActivityHelper in onCreate and removes itself in onDestroy.
 */
package vn.garritia.sdk.ui.account.activity;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import java.util.Collections;
import java.util.List;

import vn.garritia.sdk.R;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.ui.account.adapter.CustomConfirmAdapter;
import vn.garritia.sdk.ui.account.presenter.CustomConfirmPresenter;
import vn.garritia.sdk.ui.account.view.CustomConfirmView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.utils.Utils;

public class CustomConfirmActivity extends BaseActivity<CustomConfirmPresenter, CustomConfirmView> {

    String txtActivity;
    String url;
    boolean forceUpgrade;
    String forceUpgradeData;

    @Override
    protected CustomConfirmPresenter providePresenter() {
        return new CustomConfirmPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_otp);
        ActivityHelper.addActivity(this);

        ViewPager2 pager = findViewById(R.id.mcontainer);
        List<String> menus = Collections.singletonList("customConfirm");
        CustomConfirmAdapter fragmentAdapter = new CustomConfirmAdapter(this, menus);
        pager.setAdapter(fragmentAdapter);
        Utils.fitWindow(this.getWindow());

        // Defaults to false when the extra is absent, which leaves back navigation enabled.
        forceUpgrade = getIntent().getBooleanExtra("forceUpgrade", false);
    }

    @Override
    public void onBackPressed() {
        // During a forced upgrade the back key is swallowed, so the screen cannot be dismissed
        // that way.
        if (forceUpgrade) return;
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHelper.removeActivity(this);
    }
}
