/*
 * Shows the support screen as the single page of a ViewPager2 keyed "support" in the user_detail
 * layout, setting the logo from ResourceUtils.getCompanyIcon when the view exists. The close
 * button ends every activity tracked by ActivityHelper rather than only this one. The activity
 * adds itself to ActivityHelper in onCreate and removes itself in onDestroy, so the tracking stays
 * balanced.
 */
package vn.garritia.sdk.ui.account.activity;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import java.util.Collections;
import java.util.List;

import vn.garritia.sdk.R;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.ui.account.adapter.SupportAdapter;
import vn.garritia.sdk.ui.account.presenter.SupportPresenter;
import vn.garritia.sdk.ui.account.view.SupportView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.utils.ResourceUtils;

public class SupportActivity extends BaseActivity<SupportPresenter, SupportView> {

    @Override
    protected SupportPresenter providePresenter() {
        return new SupportPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_detail);
        ActivityHelper.addActivity(this);

        ViewPager2 pager = findViewById(R.id.mcontainer);
        List<String> menus = Collections.singletonList("support");
        SupportAdapter fragmentAdapter = new SupportAdapter(this, menus);
        pager.setAdapter(fragmentAdapter);

        ImageView logo = findViewById(R.id.logo);
        if (logo != null) logo.setImageResource(ResourceUtils.getCompanyIcon());
        // Unlike the logo lookup, this line has no null check, so the layout must contain
        // btn_close.
        findViewById(R.id.btn_close).setOnClickListener(v -> {
            ActivityHelper.finishAllActivities();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHelper.removeActivity(this);
    }
}
