/*
 * Supplies a ViewPager2 with one page per list entry, each page built by
 * UpdatePaymentInfoFragment.getInstance().
 */
package vn.garritia.sdk.ui.account.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import vn.garritia.sdk.ui.account.fragment.UpdatePaymentInfoFragment;

public class UpdatePaymentInfoAdapter extends FragmentStateAdapter {

    private final List<String> data;

    public UpdatePaymentInfoAdapter(@NonNull FragmentActivity fragmentActivity, List<String> data) {
        super(fragmentActivity);
        this.data = data;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Position is not consulted, so every page is built the same way; the list only sets how
        // many pages exist.
        return UpdatePaymentInfoFragment.getInstance();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
