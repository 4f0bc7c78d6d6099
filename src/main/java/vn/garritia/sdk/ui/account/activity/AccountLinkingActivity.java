/*
 * Shows the account-linking screen as the single page of a ViewPager2. Activity results go to the
 * Facebook CallbackManager that is also handed to QuickLoginHelper. The activity adds itself to
 * ActivityHelper on create and removes itself on destroy, and its close button calls
 * ActivityHelper.finishAllActivities rather than finishing only this screen.
 */
package vn.garritia.sdk.ui.account.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import com.facebook.CallbackManager;

import java.util.Collections;
import java.util.List;

import vn.garritia.sdk.R;
import vn.garritia.sdk.data.model.GoogleOAuthManager;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.helpers.QuickLoginHelper;
import vn.garritia.sdk.ui.account.adapter.AccountLinkingAdapter;
import vn.garritia.sdk.ui.account.presenter.AccountLinkingPresenter;
import vn.garritia.sdk.ui.account.view.AccountLinkingView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.utils.ResourceUtils;
import vn.garritia.sdk.utils.Utils;

public class AccountLinkingActivity extends BaseActivity<AccountLinkingPresenter, AccountLinkingView> {
  public CallbackManager callbackManager;
  public GoogleOAuthManager googleOAuthManager;
  public QuickLoginHelper quickLoginHelper;

  @Override
  protected AccountLinkingPresenter providePresenter() {
    return new AccountLinkingPresenter();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.user_detail);

    ActivityHelper.addActivity(this);
    // Created before QuickLoginHelper.getInstance, which receives it, and before any result
    // reaches onActivityResult.
    callbackManager = CallbackManager.Factory.create();
    quickLoginHelper = QuickLoginHelper.getInstance(this, callbackManager, true);

    ViewPager2 vpView = findViewById(R.id.mcontainer);
    // The adapter receives a single key, so the pager holds exactly one page.
    List<String> views = Collections.singletonList("accountLinking");
    vpView.setAdapter(new AccountLinkingAdapter(this, views));

    View btnClose = findViewById(R.id.btn_close);
    btnClose.setOnClickListener(v -> {
      ActivityHelper.finishAllActivities();
    });

    ImageView logo = findViewById(R.id.logo);
    if (logo != null) {
      logo.setImageResource(ResourceUtils.getCompanyIcon());
    }

    Utils.fitWindow(this.getWindow());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwarding results here lets the Facebook login flow started through QuickLoginHelper
    // complete.
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    ActivityHelper.removeActivity(this);
  }

}
