/*
 * Runs the SDK's login screen: a ViewPager2 whose tabs are built from preference flags, plus
 * Facebook, Google and play-now buttons that hand off to QuickLoginHelper. A login fragment
 * reports tokens to onLoginSuccess, which stores them along with a computed expiry time. When no
 * profile is known yet, the presenter is asked to check the access token, and
 * onTokenValidateResult then either completes the login or clears preferences. The current page
 * index lives in selectedTab, which a page-change callback keeps up to date, the saved-state
 * bundle preserves, and restore and resume reapply.
 */
package vn.garritia.sdk.ui.auth.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.CallbackManager;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.GoogleOAuthManager;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.helpers.QuickLoginHelper;
import vn.garritia.sdk.ui.auth.adapter.ViewPagerLoginAdapter;
import vn.garritia.sdk.ui.auth.fragment.LoginFragment;
import vn.garritia.sdk.ui.auth.presenter.LoginActivityPresenter;
import vn.garritia.sdk.ui.auth.view.LoginActivityView;
import vn.garritia.sdk.ui.base.BaseActivity;
import vn.garritia.sdk.ui.payment.WebViewActivity;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.CallbackSaveInstance;
import vn.garritia.sdk.utils.CallbackSaveInstanceManager;
import vn.garritia.sdk.utils.CallbackSaveInstanceRe;
import vn.garritia.sdk.utils.CallbackSaveInstanceReManager;
import vn.garritia.sdk.utils.ResourceUtils;
import vn.garritia.sdk.utils.Utils;

/**
 * Also serves as a dialog dismiss listener, so any dialog given this activity as its listener
 * finishes the activity when it is dismissed.
 */
public class LoginActivity extends BaseActivity<LoginActivityPresenter, LoginActivityView> implements LoginActivityView, DialogInterface.OnDismissListener {
    public ViewPager2 mViewPager;
    public TabLayout tablayout;
    /**
     * Page index shown by the pager, 0 or 1, written under "selected_tab" when state is saved.
     */
    private int selectedTab = 0;
    /**
     * Assigned in createViewPager during onCreate, so every helper that reads this field must run
     * after onCreate.
     */
    private PreferenceUtils prefs;
    public boolean isChecked = false;
    /**
     * Created before QuickLoginHelper receives it; onActivityResult forwards results here so the
     * Facebook SDK can dispatch its login callbacks.
     */
    public CallbackManager callbackManager;
    public GoogleOAuthManager googleOAuthManager;
    public QuickLoginHelper quickLoginHelper;

    @Override
    protected LoginActivityPresenter providePresenter() {
        return new LoginActivityPresenter();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.addActivity(this);
        setContentView(R.layout.dialog_login_container);
        callbackManager = CallbackManager.Factory.create();
        // Needs callbackManager to exist already, which is why the factory call comes first.
        quickLoginHelper = QuickLoginHelper.getInstance(this, callbackManager);
        createViewPager();
        Utils.fitWindow(getWindow());

        View container = findViewById(R.id.container);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        // Read once, before the listener exists, so closing the keyboard restores the layout's own
        // margin instead of stacking padding on each open.
        int containerMargin = params.bottomMargin;
        // 64 dp in pixels; at density 2.0 this gives 128 px added while the keyboard is open.
        int keyboardPadding = (int) (64 * getResources().getDisplayMetrics().density);

        KeyboardVisibilityEvent.setEventListener(this, isOpen -> {
            // Only landscape reacts to the keyboard; in portrait the margin is left as it is.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                FrameLayout.LayoutParams newParams = (FrameLayout.LayoutParams) container.getLayoutParams();
                if (isOpen) {
                    newParams.bottomMargin = containerMargin + keyboardPadding;
                }else{
                    newParams.bottomMargin = containerMargin;

                }
                // Setting the params back on the view makes the changed margin take effect in a
                // new layout pass.
                container.setLayoutParams(newParams);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the live pager position rather than selectedTab, so the bundle matches what is
        // actually on screen.
        outState.putInt("selected_tab", mViewPager.getCurrentItem());
        CallbackSaveInstance callback = CallbackSaveInstanceManager.getCallback();
        // Both callbacks are one-shot: each is cleared after running, so a later save skips it
        // unless it is registered again.
        if (callback != null){
            callback.onSaveInstance(outState);
            CallbackSaveInstanceManager.clearCallback();
        }
        CallbackSaveInstanceRe callbackSaveInstanceRe = CallbackSaveInstanceReManager.getCallback();
        if (callbackSaveInstanceRe != null){
            callbackSaveInstanceRe.onSaveInstance(outState);
            CallbackSaveInstanceReManager.clearCallback();
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The pager and tabs are rebuilt here because initTabLayout already ran from onCreate with
        // the default index 0.
        selectedTab = savedInstanceState.getInt("selected_tab", 0);
        initTabLayout();
        CallbackSaveInstance callback = CallbackSaveInstanceManager.getCallback();
        if (callback != null){
            callback.onRestoreInstance(savedInstanceState);
            CallbackSaveInstanceManager.clearCallback();
        }
    }

    private void createViewPager() {
        prefs = VS.Companion.getInstance().getPref();
        initTabLayout();
        ImageView hdImage = findViewById(R.id.headerImage);
        if (hdImage != null) {
            hdImage.setImageResource(ResourceUtils.getCompanyIcon());
        }
        String from =getIntent().getStringExtra("activity");
        // A caller that passes "forgotPass" under the "activity" extra gets a success toast on
        // arrival.
        if(from != null && from.equals("forgotPass")){
            CustomToast.showToast(LoginActivity.this, getString(R.string.msg_retrivered_pass_success), CustomToast.SUCCESS);
        }
    }

    private void initPolicy(){
            String linkPolicy = prefs.getString("url_check_agree_tcpp");
            TextView txpolicy = findViewById(R.id.txt_policy);
            CheckBox cb_check = findViewById(R.id.cb_policy);
            // The checkbox is forced checked and locked, so the user cannot untick agreement here.
            cb_check.setChecked(true);
            cb_check.setEnabled(false);
            txpolicy.setPaintFlags(txpolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txpolicy.setOnClickListener(v -> {
                Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                // Falls back to the bundled policy string when the stored URL is null, empty or
                // the literal text "null".
                intent.putExtra("url", linkPolicy == null || linkPolicy.isEmpty() || linkPolicy.equals("null") ? VS.Companion.getStringResource(R.string.app_policy):linkPolicy);
                startActivity(intent);
            });
    }
    private void showHideCheckbox(){
        // Portrait leaves the policy and age views exactly as the layout defines them.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return;
        }
        String policyChecked = prefs.getString("show_check_agree_tcpp");
        String checkAge = prefs.getString("show_commit_enough_18");
        // Example: "true" for the policy flag and "false" for the age flag hides layout_policy and
        // txt_confirm18.
        if(policyChecked.equals("true")){
            findViewById(R.id.layout_policy).setVisibility(View.GONE);
            if(checkAge.equals("true")){
                findViewById(R.id.txt_confirm18).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.txt_confirm18).setVisibility(View.GONE);
            }

        }else{
            // Without the policy flag, only the policy view is hidden; the age text stays if its
            // flag is "true", otherwise the whole policy layout goes.
            findViewById(R.id.policy).setVisibility(View.GONE);
            if(checkAge.equals("true")){
                TextView txtconfirm18 = findViewById(R.id.txt_confirm18);
                findViewById(R.id.txt_confirm18).setVisibility(View.VISIBLE);
                txtconfirm18.setText(R.string.text_confirm_age);
            }else{
                findViewById(R.id.layout_policy).setVisibility(View.GONE);
            }
        }
    }
    private void showHideQuickLogin(){
            // Quick login is hidden in portrait no matter what the flags say.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                findViewById(R.id.quick_login).setVisibility(View.GONE);
            } else {
                String strLoginFacebook = prefs.getString("allow_facebook_login");
                String strLoginGoogle = prefs.getString("allow_google_login");
                String strLoginPlayfast = prefs.getString("allow_login_playfast");
                // A single enabled provider among the three is enough to show the quick-login
                // area.
                if (strLoginFacebook.equals("true") || strLoginGoogle.equals("true") || strLoginPlayfast.equals("true")) {
                    findViewById(R.id.quick_login).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.quick_login).setVisibility(View.GONE);
                }
            }
   }


    private void initTabLayout() {
        // Reads preferences directly instead of using the field, because onRestoreInstanceState
        // also calls this method.
        PreferenceUtils prefs = VS.Companion.getInstance().getPref();
        String strAllowLogin = prefs.getString("allow_basic_login");
        String strAllowRegister = prefs.getString("show_register_form");
        mViewPager = findViewById(R.id.mMenu_Login);
        tablayout = findViewById(R.id.tab_layout);
        // The tab row's first child is cast to a LinearLayout so a divider can be drawn between
        // tab views.
        LinearLayout tabStrip = (LinearLayout) tablayout.getChildAt(0);
        tabStrip.setDividerDrawable(ContextCompat.getDrawable(this, R.drawable.custom_tab_divider));
        tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        LoginFragment mLoginFragment = getLoginFragment();

        // Each call builds a new adapter and fragment, so a restore replaces the pages created in
        // onCreate.
        ViewPagerLoginAdapter adapter = new ViewPagerLoginAdapter(this, mLoginFragment);
        mViewPager.setAdapter(adapter);
        mViewPager.setOffscreenPageLimit(1); // Giữ tối đa 1 trang
        mViewPager.setUserInputEnabled(false); // Ngăn người dùng vuốt trang

        // With both login and register off, no tabs, tab listener or page callback is attached;
        // the pager keeps its adapter but stays on its current page, since swiping is disabled.
        if(strAllowLogin.equals("false") && strAllowRegister.equals("false")) {
            return;
        }
        new TabLayoutMediator(tablayout, mViewPager, (tab, position) -> {
            View tabView = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            TextView tabText = tabView.findViewById(R.id.tab_text);
            // Tab 0 starts out green as the selected tab, and tab 1 starts white.
            if (position == 0) {
                String defaultKey = getResources().getString(R.string.login);
                // Example: allow_basic_login "false" with show_register_form "true" labels tab 0
                // with sign_up; any other mix labels it login.
                String hideKey =  strAllowRegister.equals("true") && strAllowLogin.equals("false") ? getResources().getString(R.string.sign_up): defaultKey;
                tabText.setText(hideKey);
                tabText.setTextColor(ContextCompat.getColor(this, R.color.green));
            } else if (position == 1) {
                tabText.setText(getResources().getString(R.string.register));
                tabText.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
            tab.setCustomView(tabView);
        }).attach();
        // Keeps colours and weight in step with selection: the selected tab is green and bold, the
        // others white and normal.
        tablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView textView = tab.getCustomView().findViewById(R.id.tab_text);
                textView.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.green));
                textView.setTypeface(null, Typeface.BOLD);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView textView = tab.getCustomView().findViewById(R.id.tab_text);
                textView.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.white));
                textView.setTypeface(null, Typeface.NORMAL);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The tab and pager are both moved to the stored index; since the mediator is attached,
        // they also stay in sync with each other.
        tablayout.selectTab(tablayout.getTabAt(selectedTab));
        mViewPager.setCurrentItem(selectedTab, true);
        // Keeps selectedTab current so onResume and restores go back to the page the user last
        // saw.
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                selectedTab = position;
            }
        });
    }

    private void showHideGoogleLogin(){
        View customLoginButton = findViewById(R.id.include_layout);
        String strLoginGoogle = prefs.getString("allow_google_login");
        if (strLoginGoogle.equals("true")) {
            customLoginButton.findViewById(R.id.btn_login_google).setVisibility(View.VISIBLE);
        } else {
            customLoginButton.findViewById(R.id.btn_login_google).setVisibility(View.GONE);
        }

    }
    private void showHideFacebookLogin(){
        View customLoginButton = findViewById(R.id.include_layout);
        String strLoginFacebook = prefs.getString("allow_facebook_login");
        if(strLoginFacebook.equals("true")){
            customLoginButton.findViewById(R.id.btn_login_facebook).setVisibility(View.VISIBLE);
        }else{
            customLoginButton.findViewById(R.id.btn_login_facebook).setVisibility(View.GONE);
        }
    }
    private void initQuickLogin() {
        View customLoginButton = findViewById(R.id.include_layout);
        customLoginButton.findViewById(R.id.btn_login_facebook).setOnClickListener(v -> QuickLoginHelper.onLoginWithFB());
        customLoginButton.findViewById(R.id.btn_login_google).setOnClickListener(v -> QuickLoginHelper.onLoginWithGoogle());
        customLoginButton.findViewById(R.id.btn_play_now).setOnClickListener(v -> QuickLoginHelper.onPlayNow());
    }

    /**
     * Stores the tokens and computed expiry, then either asks the presenter to validate the token
     * (no profile) or fetches the profile and finishes.
     */
    private void onLoginSuccess(String access_token, UserProfile profile, String refresh_token, long expiresIn, long refreshExpiresIn) throws GeneralSecurityException, IOException {
        // The expiry is set five minutes before the server's one; for example, expiresIn 3600
        // gives now plus 3,600,000 ms minus 300,000 ms, which is 55 minutes from now.
        long loginExpired = System.currentTimeMillis() + (expiresIn * 1000) - (5 * 60 * 1000);
        new PreferenceUtils(this).saveString("access_token", access_token);
        new PreferenceUtils(this).saveString("refresh_token", refresh_token);
        new PreferenceUtils(this).saveString("expires_in", String.valueOf(expiresIn));
        new PreferenceUtils(this).saveString("refresh_expires_in", String.valueOf(refreshExpiresIn));
        new PreferenceUtils(this).saveString("expired_login_time", String.valueOf(loginExpired));
        // The fragment always passes null, so a fresh login goes through token validation before
        // the activity can finish.
        if (profile == null) {
            getPresenter().checkAccessToken(access_token);
        } else {
            VS.Companion.doGetProfile();
            finish();
        }
    }

    private LoginFragment getLoginFragment() {
        // The login fragment's token callback feeds onLoginSuccess with no profile.
        LoginFragment loginFragment = LoginFragment.getInstance((access_token, refresh_token, expiresIn, refreshExpiresIn) -> {
            try {
                onLoginSuccess(access_token, null, refresh_token, expiresIn, refreshExpiresIn);
            } catch (GeneralSecurityException | IOException e) {
                // Storage failures are rethrown unchecked, so they propagate instead of leaving a
                // half-finished login.
                throw new RuntimeException(e);
            }
        });
        // Validation messages from the fragment are shown in the error label by handleError.
        loginFragment.setOnValidAuthListener(this::handleError);
        return loginFragment;
    }

    /**
     * Shows the message in the error label, then a 10-second timer hides it on the main thread.
     */
    private void handleError(String errorMessage) {
        TextView loginError = findViewById(R.id.tv_invalid_user);
        loginError.setVisibility(View.VISIBLE);
        loginError.setText(errorMessage);
        Observable.timer(10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onComplete() {
                        System.out.println("ON COMPLETE");
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        System.out.println("ON SUB");
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        System.out.println("ON ERROR");
                    }

                    @Override
                    public void onNext(@NonNull Long value) {
                        // The timer emits once, so this runs a single time per handleError call.
                        loginError.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onTokenValidateResult(boolean result, String token, UserProfile profile, String refreshToken, long expiresIn) {
        if (result) {
            try {
                // The refresh expiry is the one stored before the token was checked.
                onLoginSuccess(token, profile, refreshToken, expiresIn, Long.parseLong(prefs.getString("refresh_expires_in", "0")));
            } catch (GeneralSecurityException | IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            // A profile with a true status triggers another token check instead of a reset.
            if (profile != null && profile.getStatus()) {
                getPresenter().checkAccessToken(token);
            } else {
                // Clearing preferences drops the stored tokens and flags before the login fragment
                // is rebuilt.
                VS.Companion.getInstance().getPref().clear();
                openLogin();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * Finishes the activity, then removes the four stored login and register entries so they are
     * not reused later.
     */
    public void onGoBack() {
        finish();
        removeKey();
    }
    private void removeKey(){
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        pref.remove("email_lg");
        pref.remove("pass_lg");
        pref.remove("email_re");
        pref.remove("pass_re");
    }


    private void openLogin() {
        LoginFragment loginFragment = LoginFragment.getInstance((access_token, refresh_token, expiresIn, refreshExpiresIn) -> {
            try {
                onLoginSuccess(access_token, null, refresh_token, expiresIn, refreshExpiresIn);
            } catch (GeneralSecurityException | IOException e) {
                throw new RuntimeException(e);
            }
        });
        loginFragment.setOnValidAuthListener(this::handleError);


    }
    private void handleResult(int resultCode, String data, Object userData) {
        if(resultCode == 277 && "SUCCESS".equals(data)) {
            Log.i("VIHUB", "LOGIN SUCCESS::"+ userData);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the stored index on every resume, so returning from another activity lands on
        // the last page.
        tablayout.selectTab(tablayout.getTabAt(selectedTab));
        mViewPager.setCurrentItem(selectedTab, true);
        if(selectedTab ==1 ){
            mViewPager.setCurrentItem(selectedTab, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result resets the screen to tab 0 before the result reaches the Facebook
        // callback manager.
        tablayout.selectTab(tablayout.getTabAt(0));
        mViewPager.setCurrentItem(0, true);
        // Callback FACEBOOK
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate so ActivityHelper no longer tracks a destroyed
        // instance.
        ActivityHelper.removeActivity(this);
    }
}
