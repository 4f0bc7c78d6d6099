/*
 * Hosts the payment-info update screen as a one-page ViewPager2 backed by
 * UpdatePaymentInfoAdapter. The activity registers with ActivityHelper on create and unregisters
 * on destroy. Verification results arrive either through onTaskComplete or through
 * onActivityResult. onTaskComplete relays field, type, otp and a parameter map to the listener
 * registered via setFragmentListener. onActivityResult combines the returned extras with the
 * "map_params" map carried by this activity's own launch Intent.
 */
package vn.garritia.sdk.ui.account.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vn.garritia.sdk.R;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.ui.account.adapter.UpdatePaymentInfoAdapter;
import vn.garritia.sdk.ui.account.fragment.UpdatePaymentInfoFragment;
import vn.garritia.sdk.ui.account.presenter.UpdatePaymentInfoPresenter;
import vn.garritia.sdk.ui.account.view.UpdatePaymentInfoView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.ui.listener.UpdatePaymentVerifyCallback;
import vn.garritia.sdk.utils.Utils;

public class UpdatePaymentInfoActivity
        extends BaseActivity<UpdatePaymentInfoPresenter, UpdatePaymentInfoView>
        implements UpdatePaymentVerifyCallback {

    /**
     * Holds one listener at a time; while it is null, onTaskComplete results are discarded.
     */
    private UpdatePaymentVerifyCallback fragmentListener;

    @Override
    protected UpdatePaymentInfoPresenter providePresenter() {
        return new UpdatePaymentInfoPresenter();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment_container);
        ActivityHelper.addActivity(this);

        ViewPager2 viewpager = findViewById(R.id.mcontainer);

        List<String> data = Collections.singletonList("updatePayment");
        UpdatePaymentInfoAdapter adapter = new UpdatePaymentInfoAdapter(this, data);
        viewpager.setAdapter(adapter);

        Utils.fitWindow(getWindow());
    }

    public void setFragmentListener(UpdatePaymentVerifyCallback fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-null returned Intent is processed, whatever the request or result code.
        if (data == null) return;

        String field = data.getStringExtra("field");
        String type = data.getStringExtra("type");
        String otp = data.getStringExtra("otp");
        // The map comes from the Intent that started this activity, not from the returned data. It
        // is null if the launcher supplied no "map_params", and the cast assumes a serialized map
        // of strings was stored there.
        HashMap<String, String> mParams = (HashMap<String, String>) getIntent().getSerializableExtra("map_params");
        Log.i("VIHUB", "params::" + mParams);

        UpdatePaymentInfoFragment fragment = new UpdatePaymentInfoFragment();
        // Field, type, otp and the map are passed to handleResultFromActivity on a newly
        // constructed UpdatePaymentInfoFragment.
        fragment.handleResultFromActivity(field, type, otp, mParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHelper.removeActivity(this);
    }

    @Override
    public void onTaskComplete(String field, String type, String otp, Map<String, String> mParams) {
        if (fragmentListener != null) {
            fragmentListener.onTaskComplete(field, type, otp, mParams);
        }
    }

}
