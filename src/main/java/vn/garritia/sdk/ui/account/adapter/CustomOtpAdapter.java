/*
 * Supplies a ViewPager2 with one CustomOtpFragment page per list entry, using each position as
 * that page's id.
 */
package vn.garritia.sdk.ui.account.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import vn.garritia.sdk.ui.account.fragment.CustomOtpFragment;

public class CustomOtpAdapter extends FragmentStateAdapter {
    private final List<String> data;

    public CustomOtpAdapter(@NonNull FragmentActivity fragmentActivity, List<String> data) {
        super(fragmentActivity);
        this.data = data;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return CustomOtpFragment.getInstance();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Page ids equal positions, so if the list shrinks from 3 entries to 2, id 2 fails this check
     * and the pager drops that page's saved fragment.
     */
    @Override
    public boolean containsItem(long itemId) {
        return itemId < getItemCount();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
