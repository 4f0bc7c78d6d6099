/*
 * Shows the language selection screen as the single page of a ViewPager2 keyed "language" in the
 * user_detail layout. The close button calls ActivityHelper.finishAllActivities, and the logo is
 * set from ResourceUtils.getCompanyIcon when the layout has one. The activity is added to
 * ActivityHelper on create and removed on destroy, and unlike ChangePassActivity it does not call
 * Utils.fitWindow.
 */
package vn.garritia.sdk.ui.account.activity;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import java.util.Collections;
import java.util.List;

import vn.garritia.sdk.R;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.ui.account.adapter.LanguageAdapter;
import vn.garritia.sdk.ui.account.presenter.LanguagePresenter;
import vn.garritia.sdk.ui.account.view.LanguageView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.utils.ResourceUtils;

public class LanguageActivity extends BaseActivity<LanguagePresenter, LanguageView> {

    @Override
    protected LanguagePresenter providePresenter() {
        return new LanguagePresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_detail);
        ActivityHelper.addActivity(this);

        ViewPager2 pager = findViewById(R.id.mcontainer);
        List<String> menus = Collections.singletonList("language");
        LanguageAdapter fragmentAdapter = new LanguageAdapter(this, menus);
        pager.setAdapter(fragmentAdapter);

        findViewById(R.id.btn_close).setOnClickListener(v -> {
            ActivityHelper.finishAllActivities();
        });

        ImageView logo = findViewById(R.id.logo);
        // The null check lets this code run with layouts that have no logo view.
        if (logo != null) logo.setImageResource(ResourceUtils.getCompanyIcon());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHelper.removeActivity(this);
    }
}
