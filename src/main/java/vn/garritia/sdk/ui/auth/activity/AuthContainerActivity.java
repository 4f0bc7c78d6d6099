/*
 * Hosts the main auth container page in a ViewPager2 with swiping turned off, and keeps itself
 * registered with ActivityHelper from onCreate until onDestroy. onCreate creates a Facebook
 * CallbackManager and passes it to QuickLoginHelper.getInstance. onActivityResult forwards every
 * result to that same manager so that login callbacks can complete. Unlike its sibling auth
 * screens, going back only finishes this activity and opens nothing else.
 */
package vn.garritia.sdk.ui.auth.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.CallbackManager;

import java.util.Collections;
import java.util.List;

import vn.garritia.sdk.R;
import vn.garritia.sdk.data.model.GoogleOAuthManager;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.helpers.QuickLoginHelper;
import vn.garritia.sdk.ui.auth.adapter.AuthContainerAdapter;
import vn.garritia.sdk.ui.auth.presenter.AuthContainerPresenter;
import vn.garritia.sdk.ui.auth.view.AuthContainerView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.utils.Utils;

public class AuthContainerActivity extends BaseActivity<AuthContainerPresenter, AuthContainerView> {

    public GoogleOAuthManager googleOAuthManager;
    public QuickLoginHelper quickLoginHelper;
    public CallbackManager callbackManager;

    @Override
    protected AuthContainerPresenter providePresenter() {
        return new AuthContainerPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_container);
        ActivityHelper.addActivity(this);
        ViewPager2 viewPager = findViewById(R.id.main_container);

        List<String> track = Collections.singletonList(
                "authContainer"
        );
        AuthContainerAdapter adapter = new AuthContainerAdapter(this, track);

        // Disabling user input means drags cannot move the pager between pages.
        viewPager.setUserInputEnabled(false);
        viewPager.setAdapter(adapter);

        // The manager must be created before QuickLoginHelper, because getInstance receives it. It
        // must also exist before onActivityResult runs, which uses it without a null check.
        callbackManager = CallbackManager.Factory.create();
        quickLoginHelper = QuickLoginHelper.getInstance(this, callbackManager);

        LinearLayout btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(view -> onGoBack());

        initBackButton();
        Utils.fitWindow(getWindow());
    }

    public void onGoBack() {
        finish();
    }

    private void initBackButton() {
        LinearLayout btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(view -> onGoBack());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the Facebook SDK deliver login results to the callbacks registered on
        // this manager; without it those callbacks never fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors addActivity in onCreate, so the registration lasts exactly as long as the
        // activity.
        ActivityHelper.removeActivity(this);
    }

}
