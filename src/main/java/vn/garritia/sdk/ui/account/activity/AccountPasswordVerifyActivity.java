/*
 * Shows the password verification screen as the single page of a ViewPager2 inside the OTP dialog
 * layout, with providePresenter supplying its presenter. The activity adds itself to
 * ActivityHelper on create and removes itself on destroy.
 */
package vn.garritia.sdk.ui.account.activity;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import java.util.Collections;
import java.util.List;

import vn.garritia.sdk.R;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.ui.account.adapter.AccountPasswordVerifyAdapter;
import vn.garritia.sdk.ui.account.presenter.AccountPasswordVerifyPresenter;
import vn.garritia.sdk.ui.account.view.AccountPasswordVerifyView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.utils.Utils;

public class AccountPasswordVerifyActivity extends BaseActivity<AccountPasswordVerifyPresenter, AccountPasswordVerifyView> {
  @Override
  protected AccountPasswordVerifyPresenter providePresenter() {
    return new AccountPasswordVerifyPresenter();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_otp);

    ActivityHelper.addActivity(this);

    ViewPager2 vpView = findViewById(R.id.mcontainer);
    // The adapter receives a single "accountPasswordVerify" key, so the pager holds exactly one
    // page.
    List<String> views = Collections.singletonList("accountPasswordVerify");
    vpView.setAdapter(new AccountPasswordVerifyAdapter(this, views));

    Utils.fitWindow(this.getWindow());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    ActivityHelper.removeActivity(this);
  }

}
