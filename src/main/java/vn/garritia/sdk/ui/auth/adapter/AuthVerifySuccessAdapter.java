/*
 * Fills a ViewPager2 with verify-success pages: every position gets a new
 * AuthVerifySuccessFragment, and the number of pages is the size of the data list, whose strings
 * are never read.
 */
package vn.garritia.sdk.ui.auth.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import vn.garritia.sdk.ui.auth.fragment.AuthVerifySuccessFragment;

public class AuthVerifySuccessAdapter extends FragmentStateAdapter {
    private final List<String> data;

    public AuthVerifySuccessAdapter(@NonNull FragmentActivity fragmentActivity, List<String> data) {
        super(fragmentActivity);
        this.data = data;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return AuthVerifySuccessFragment.getInstance();
    }

    @Override
    public int getItemCount() {
        // An empty list leaves the pager with no pages.
        return data.size();
    }
}
