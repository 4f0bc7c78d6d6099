/*
 * Shows the account-unlock screen as a single pager page, built by AuthUnlockAccAdapter from the
 * one-entry "authUnlockAcc" track inside the shared dialog_container layout. The on-screen back
 * button calls onGoBack, which opens LoginActivity and then finishes this activity.
 */
package vn.garritia.sdk.ui.auth.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import java.util.Collections;
import java.util.List;

import vn.garritia.sdk.R;
import vn.garritia.sdk.ui.auth.adapter.AuthUnlockAccAdapter;
import vn.garritia.sdk.ui.auth.presenter.AuthUnlockAccPresenter;
import vn.garritia.sdk.ui.auth.view.AuthUnlockAccView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.utils.Utils;

public class AuthUnlockAccActivity extends BaseActivity<AuthUnlockAccPresenter, AuthUnlockAccView> {

    @Override
    protected AuthUnlockAccPresenter providePresenter() {
        return new AuthUnlockAccPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_container);
        ViewPager2 viewPager = findViewById(R.id.main_container);

        List<String> track = Collections.singletonList(
                "authUnlockAcc"
        );
        AuthUnlockAccAdapter adapter = new AuthUnlockAccAdapter(this, track);
        viewPager.setAdapter(adapter);

        LinearLayout btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(view -> onGoBack());

        Utils.fitWindow(getWindow());
    }

    /**
     * finish() follows startActivity so this screen leaves the back stack, and pressing back on
     * the login screen does not return here.
     */
    public void onGoBack() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
