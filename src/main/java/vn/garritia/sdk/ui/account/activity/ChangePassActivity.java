/*
 * Shows the change-password screen as the only page of a ViewPager2, built from the single menu
 * key "changePass" inside the shared user_detail layout. The activity adds itself to
 * ActivityHelper in onCreate and removes itself in onDestroy. The logo is set from
 * ResourceUtils.getCompanyIcon only when the layout contains a logo view.
 */
package vn.garritia.sdk.ui.account.activity;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import java.util.Collections;
import java.util.List;

import vn.garritia.sdk.R;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.ui.account.adapter.ChangePassAdapter;
import vn.garritia.sdk.ui.account.presenter.ChangePassPresenter;
import vn.garritia.sdk.ui.account.view.ChangePassView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.utils.ResourceUtils;
import vn.garritia.sdk.utils.Utils;

public class ChangePassActivity extends BaseActivity<ChangePassPresenter, ChangePassView> {

    @Override
    protected ChangePassPresenter providePresenter() {
        return new ChangePassPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_detail);
        ActivityHelper.addActivity(this);

        ViewPager2 pager = findViewById(R.id.mcontainer);
        List<String> menus = Collections.singletonList("changePass");
        ChangePassAdapter fragmentAdapter = new ChangePassAdapter(this, menus);
        pager.setAdapter(fragmentAdapter);

        // Closing here ends every activity tracked by ActivityHelper, not only this one.
        findViewById(R.id.btn_close).setOnClickListener(v -> {
            ActivityHelper.finishAllActivities();
        });

        ImageView logo = findViewById(R.id.logo);
        if (logo != null) logo.setImageResource(ResourceUtils.getCompanyIcon());
        Utils.fitWindow(this.getWindow());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHelper.removeActivity(this);
    }
}
