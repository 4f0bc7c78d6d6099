/*
 * Decides which login and sign-up pages a ViewPager2 shows from two preference flags read once in
 * the constructor, so later changes to those flags do not reach an existing adapter. Two pages
 * appear only when both flags are exactly "true", with login at position 0 and sign-up at 1;
 * otherwise a single page is shown.
 */
package vn.garritia.sdk.ui.auth.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.ui.auth.fragment.LoginFragment;
import vn.garritia.sdk.ui.auth.fragment.SignUpFragment;

public class ViewPagerLoginAdapter extends FragmentStateAdapter {
    private LoginFragment mLoginFragment;
    private SignUpFragment mSignupFragment;
    PreferenceUtils prefs;
    String allowBasicLogin;
    String showRegisterForm;

    public ViewPagerLoginAdapter(@NonNull FragmentActivity fragmentActivity, LoginFragment loginFragment) {
        super(fragmentActivity);
        this.mLoginFragment = loginFragment;
        this.mSignupFragment = SignUpFragment.getInstance();
        prefs = VS.Companion.getInstance().getPref();
        allowBasicLogin=prefs.getString("allow_basic_login");
        showRegisterForm=prefs.getString("show_register_form");
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 1) {
            return mSignupFragment;
        } else {
            // Single-page case: with show_register_form "true" and allow_basic_login "false" the
            // lone page is sign-up; any other combination, for example both "false", yields login.
            if (showRegisterForm.equals("true") && allowBasicLogin.equals("false")) {
                return mSignupFragment;
            }else {
                return mLoginFragment;
            }
        }
    }

    @Override
    public int getItemCount() {
        if (showRegisterForm.equals("true") && allowBasicLogin.equals("true")) {
            return 2;
        } else {
            return 1;
        }
    }
}
