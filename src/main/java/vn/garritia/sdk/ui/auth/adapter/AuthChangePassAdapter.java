/*
 * Feeds a ViewPager2 with change-password pages: each position gets a fresh
 * AuthChangePassFragment, and the page count equals the data list's size, whose strings are never
 * read here.
 */
package vn.garritia.sdk.ui.auth.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import vn.garritia.sdk.ui.auth.fragment.AuthChangePassFragment;

public class AuthChangePassAdapter extends FragmentStateAdapter {
    private final List<String> data;

    public AuthChangePassAdapter(@NonNull FragmentActivity fragmentActivity, List<String> data) {
        super(fragmentActivity);
        this.data = data;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The position is ignored, so every page is identical.
        return AuthChangePassFragment.getInstance();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
