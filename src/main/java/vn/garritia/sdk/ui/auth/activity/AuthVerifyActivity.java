/*
 * Shows the verification screen in a single pager page. AuthVerifyAdapter receives the one-entry
 * "authVerify" track plus the email taken from the launching intent. Back opens LoginActivity and
 * finishes this activity, and onDestroy cancels countDownTimer when something has set it.
 */
package vn.garritia.sdk.ui.auth.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Collections;
import java.util.List;

import vn.garritia.sdk.R;
import vn.garritia.sdk.ui.auth.adapter.AuthVerifyAdapter;
import vn.garritia.sdk.ui.auth.presenter.AuthVerifyPresenter;
import vn.garritia.sdk.ui.auth.view.AuthVerifyView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.utils.Utils;

public class AuthVerifyActivity extends BaseActivity<AuthVerifyPresenter, AuthVerifyView> {

    /**
     * Not assigned in this class; any timer stored here by other code is cancelled in onDestroy,
     * and a null value is skipped.
     */
    public CountDownTimer countDownTimer;

    @Override
    protected AuthVerifyPresenter providePresenter() {
        return new AuthVerifyPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_container);
        ViewPager2 viewPager = findViewById(R.id.main_container);

        List<String> track = Collections.singletonList(
                "authVerify"
        );
        // getStringExtra returns null when the launching intent carries no "email" extra. That
        // null goes straight to the adapter, so launchers are expected to supply the extra.
        String email = getIntent().getStringExtra("email");
        AuthVerifyAdapter adapter = new AuthVerifyAdapter(this, track, email);
        viewPager.setAdapter(adapter);

        LinearLayout btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(view -> onGoBack());

        Utils.fitWindow(getWindow());
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(countDownTimer != null) countDownTimer.cancel();
    }

    public void onGoBack() {
        // Navigates to login first; finish() then drops this screen from the back stack.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
