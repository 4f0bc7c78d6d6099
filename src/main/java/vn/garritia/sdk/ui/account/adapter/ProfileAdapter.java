/*
 * Supplies a ViewPager2 with one page per list entry, each page built by
 * UserProfileFragment.getInstance().
 */
package vn.garritia.sdk.ui.account.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import vn.garritia.sdk.ui.account.fragment.UserProfileFragment;

public class ProfileAdapter extends FragmentStateAdapter {

    private final List<String> data;

    public ProfileAdapter(@NonNull FragmentActivity fragmentActivity, List<String> data) {
        super(fragmentActivity);
        this.data = data;
    }

    // Phương thức để lấy Fragment theo vị trí
    public Fragment getFragment(int position) {
        // Calls createFragment directly, so it returns whatever getInstance gives rather than
        // looking up a page the pager already holds; position plays no part.
        return createFragment(position);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return UserProfileFragment.getInstance();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

}
