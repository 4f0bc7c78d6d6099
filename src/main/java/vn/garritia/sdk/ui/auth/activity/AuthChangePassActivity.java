/*
 * Hosts the change-password screen as a single page inside a ViewPager2, using the shared
 * dialog_container layout. onCreate hands a one-entry track list to AuthChangePassAdapter, wires
 * the on-screen back button to onGoBack, and lets Utils adjust the window. Going back replaces
 * this screen with LoginActivity, and onDestroy stops any countdown held in countDownTimer.
 */
package vn.garritia.sdk.ui.auth.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import java.util.Collections;
import java.util.List;

import vn.garritia.sdk.R;
import vn.garritia.sdk.ui.auth.adapter.AuthChangePassAdapter;
import vn.garritia.sdk.ui.auth.presenter.AuthChangePassPresenter;
import vn.garritia.sdk.ui.auth.view.AuthChangePassView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.utils.Utils;

public class AuthChangePassActivity extends BaseActivity<AuthChangePassPresenter, AuthChangePassView> {

    /**
     * Not assigned in this class; onDestroy cancels whatever timer other code stores here and
     * skips the call when the field is still null.
     */
    public CountDownTimer countDownTimer;

    @Override
    protected AuthChangePassPresenter providePresenter() {
        return new AuthChangePassPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_container);
        ViewPager2 viewPager = findViewById(R.id.main_container);

        List<String> track = Collections.singletonList(
                "authChangePass"
        );
        AuthChangePassAdapter adapter = new AuthChangePassAdapter(this, track);
        viewPager.setAdapter(adapter);

        LinearLayout btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(view -> onGoBack());

        Utils.fitWindow(getWindow());
    }

    /**
     * LoginActivity is started before finish() so the user lands on the login screen rather than
     * on whatever sat below this activity on the back stack.
     */
    public void onGoBack() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(countDownTimer != null) countDownTimer.cancel();
    }

}
