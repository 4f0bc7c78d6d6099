/*
 * Supplies a ViewPager2 with one page per list entry, each page built by
 * LanguageFragment.getInstance().
 */
package vn.garritia.sdk.ui.account.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import vn.garritia.sdk.ui.account.fragment.LanguageFragment;

public class LanguageAdapter extends FragmentStateAdapter {

    private final List<String> data;


    public LanguageAdapter(@NonNull FragmentActivity fragmentActivity, List<String> data) {
        super(fragmentActivity);
        this.data = data;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return LanguageFragment.getInstance();
    }

    @Override
    public int getItemCount() {
        // The list must be non-null because its size is read on every count; its entries never
        // affect the pages.
        return data.size();
    }
}
