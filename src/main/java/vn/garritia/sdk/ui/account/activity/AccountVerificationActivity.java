/*
 * Hosts the account verification screen as the single page of a ViewPager2 and passes verification
 * results (field, type, otp) on to a listener. A fragment registers through setFragmentListener,
 * and onTaskComplete forwards a result only once that listener is set, so results that arrive
 * earlier are dropped. Results returned through onActivityResult are read from the extras "field",
 * "type" and "otp" and handed to handleResultFromActivity of an AccountVerificationFragment. The
 * activity adds itself to ActivityHelper in onCreate and removes itself in onDestroy, and the
 * close button calls ActivityHelper.finishAllActivities.
 */
package vn.garritia.sdk.ui.account.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Collections;
import java.util.List;

import vn.garritia.sdk.R;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.ui.account.adapter.AccountVerificationAdapter;
import vn.garritia.sdk.ui.account.fragment.AccountVerificationFragment;
import vn.garritia.sdk.ui.account.presenter.AccountVerificationPresenter;
import vn.garritia.sdk.ui.account.view.AccountVerificationView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.ui.listener.AccountVerifyCallback;
import vn.garritia.sdk.utils.ResourceUtils;
import vn.garritia.sdk.utils.Utils;

public class AccountVerificationActivity extends BaseActivity<AccountVerificationPresenter, AccountVerificationView> implements AccountVerifyCallback {

    @Override
    protected AccountVerificationPresenter providePresenter() {
        return new AccountVerificationPresenter();
    }
    /**
     * Set by setFragmentListener and null until a fragment registers; while it is null,
     * onTaskComplete does nothing.
     */
    private AccountVerifyCallback fragmentListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_detail);
        // Paired with the removeActivity call in onDestroy, so the two calls must stay together.
        ActivityHelper.addActivity(this);

        ViewPager2 pager = findViewById(R.id.mcontainer);
        // A one-element menu list gives the pager exactly one page.
        List<String> menus = Collections.singletonList("accountVerification");
        AccountVerificationAdapter fragmentAdapter = new AccountVerificationAdapter(this, menus);
        pager.setAdapter(fragmentAdapter);

        findViewById(R.id.btn_close).setOnClickListener(v -> {
            ActivityHelper.finishAllActivities();
        });

        ImageView logo = findViewById(R.id.logo);
        if (logo != null) logo.setImageResource(ResourceUtils.getCompanyIcon());
        Utils.fitWindow(this.getWindow());
    }
    public void setFragmentListener(AccountVerifyCallback listener) {
        this.fragmentListener = listener;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no Intent carries no extras and is ignored; a missing extra is passed on
        // as null.
        if (data == null) return;
        String field = data.getStringExtra("field");
        String type = data.getStringExtra("type");
        String otp = data.getStringExtra("otp");

        AccountVerificationFragment fragment = new AccountVerificationFragment();
        fragment.handleResultFromActivity(field, type,otp);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHelper.removeActivity(this);
    }

    @Override
    public void onTaskComplete(String field, String type,String otp) {
        // forward the result to the registered fragment
        if (fragmentListener != null) {
            fragmentListener.onTaskComplete(field, type,otp);
        }
    }
}
