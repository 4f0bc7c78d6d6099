/*
 * Supplies ViewPager2 pages for the verify step: the page count equals the data list's size, and
 * each page is a new AuthVerifyFragment built with the email given at construction, while the
 * list's contents are never read.
 */
package vn.garritia.sdk.ui.auth.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import vn.garritia.sdk.ui.auth.fragment.AuthVerifyFragment;

public class AuthVerifyAdapter extends FragmentStateAdapter {
    private final List<String> data;
    final String email;
    public AuthVerifyAdapter(@NonNull FragmentActivity fragmentActivity, List<String> data, String email) {
        super(fragmentActivity);
        this.data = data;
        this.email= email;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The position is ignored, so all pages carry the same email.
        return AuthVerifyFragment.getInstance(email);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
