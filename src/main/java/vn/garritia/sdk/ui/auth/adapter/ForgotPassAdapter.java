/*
 * Backs a ViewPager2 with forgot-password pages: each position gets a fresh ForgotPassFragment,
 * and the page count is simply the size of the data list passed in.
 */
package vn.garritia.sdk.ui.auth.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import vn.garritia.sdk.ui.auth.fragment.ForgotPassFragment;

public class ForgotPassAdapter extends FragmentStateAdapter {
    private final List<String> data;

    public ForgotPassAdapter(@NonNull FragmentActivity fragmentActivity, List<String> data) {
        super(fragmentActivity);
        this.data = data;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Position is ignored; every page is the same screen.
        return ForgotPassFragment.getInstance();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
