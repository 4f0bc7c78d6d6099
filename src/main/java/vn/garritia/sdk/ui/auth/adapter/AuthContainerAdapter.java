/*
 * Supplies ViewPager2 pages for the sign-in chooser: the page count comes from the size of the
 * data list, and each page is a new AuthContainerFragment no matter which position is asked for.
 */
package vn.garritia.sdk.ui.auth.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import vn.garritia.sdk.ui.auth.fragment.AuthContainerFragment;

public class AuthContainerAdapter extends FragmentStateAdapter {
    private final List<String> data;

    public AuthContainerAdapter(@NonNull FragmentActivity fragmentActivity, List<String> data) {
        super(fragmentActivity);
        this.data = data;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return AuthContainerFragment.getInstance();
    }

    @Override
    public int getItemCount() {
        // Only the list's size matters; an empty list yields no pages.
        return data.size();
    }
}
