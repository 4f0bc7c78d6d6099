/*
 * Backs a ViewPager2 with unlock-account pages: one new AuthUnlockAccFragment per position, with
 * the page count taken from the data list's size and its contents never read.
 */
package vn.garritia.sdk.ui.auth.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import vn.garritia.sdk.ui.auth.fragment.AuthUnlockAccFragment;

public class AuthUnlockAccAdapter extends FragmentStateAdapter {
    private final List<String> data;

    public AuthUnlockAccAdapter(@NonNull FragmentActivity fragmentActivity, List<String> data) {
        super(fragmentActivity);
        this.data = data;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The same kind of page is built whatever the position.
        return AuthUnlockAccFragment.getInstance();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
