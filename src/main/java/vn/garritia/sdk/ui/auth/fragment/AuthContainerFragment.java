/*
 * Builds the sign-in chooser screen: each login button (email, Google, Facebook, play now) is
 * shown or removed by a string flag from PreferenceUtils, and an optional terms-and-policy line is
 * assembled with clickable links. The email button swaps the host for LoginActivity; the other
 * three show a shared progress spinner and start a QuickLoginHelper flow, and the spinner is
 * hidden again when CallbackAuthManager invokes the callback registered here. Flags and view setup
 * are read once in onViewCreated.
 */
package vn.garritia.sdk.ui.auth.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.helpers.QuickLoginHelper;
import vn.garritia.sdk.ui.auth.activity.LoginActivity;
import vn.garritia.sdk.ui.auth.presenter.AuthContainerPresenter;
import vn.garritia.sdk.ui.auth.utils.CallbackAuthManager;
import vn.garritia.sdk.ui.auth.view.AuthContainerView;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.payment.WebViewActivity;
import vn.garritia.sdk.utils.ResourceUtils;

public class AuthContainerFragment extends BaseFrament<AuthContainerPresenter, AuthContainerView> {
    private PreferenceUtils prefs;
    private View rootView;
    private boolean isIconDown = true;
    /**
     * Raw preference strings; only the exact value "true" turns the matching button on.
     */
    private String showEmailLogin;
    private String showFacebookLogin;
    private String showGoogleLogin;
    private String showPlayNow;

    /**
     * The bundle carries only a marker key; the screen takes no other arguments.
     */
    public static AuthContainerFragment getInstance() {
        AuthContainerFragment fragment = new AuthContainerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("authContainer", "authContainer");
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected AuthContainerPresenter providePresenter() {
        return new AuthContainerPresenter();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_auth_container, container, false);
        return rootView;
    }

    /**
     * Renders the view's current drawing into a new ARGB_8888 bitmap at 4 bytes per pixel, e.g. a
     * 300×200 view gives 240,000 bytes. The view must already be laid out, since
     * Bitmap.createBitmap rejects a zero width or height.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starting LoginActivity and then finishing the host replaces this screen rather than
        // stacking on it, so back does not return here.
        rootView.findViewById(R.id.btn_login_email).setOnClickListener(v -> {
            Activity activity = requireActivity();
            activity.startActivity(new Intent(getActivity(), LoginActivity.class));
            activity.finish();
        });
        // prefs and the four flags have to be assigned before the showHide calls below, which read
        // them.
        prefs = VS.Companion.getInstance().getPref();
        showEmailLogin = prefs.getString("allow_basic_login");
        showGoogleLogin = prefs.getString("allow_google_login");
        showFacebookLogin = prefs.getString("allow_facebook_login");
        showPlayNow = prefs.getString("allow_login_playfast");
        showHideLoginEmail();
        showHideFacebookLogin();
        showHideGoogleLogin();
        showHidePlayNow();
        showHideCheckbox();
        // One spinner serves all three quick-login buttons; clicks only show it, and only the
        // callback registered at the end hides it.
        ProgressBar spinner = rootView.findViewById(R.id.progressBar);
        rootView.findViewById(R.id.btn_play_now).setOnClickListener(v -> {
            spinner.setVisibility(View.VISIBLE);
            QuickLoginHelper.onPlayNow();
        });
        rootView.findViewById(R.id.btn_login_facebook).setOnClickListener(v -> {
            spinner.setVisibility(View.VISIBLE);
            QuickLoginHelper.onLoginWithFBContainer();
        });

        rootView.findViewById(R.id.btn_login_google).setOnClickListener(v -> {
            spinner.setVisibility(View.VISIBLE);
            QuickLoginHelper.onLoginWithGoogleContainer();
        });
        // findViewById returns null when the inflated layout has no headerImage, so the icon is
        // set only if the view exists.
        ImageView imageView = rootView.findViewById(R.id.headerImage);
        if (imageView != null) {
            imageView.setImageResource(ResourceUtils.getCompanyIcon());
        }
        // The callback's string argument is ignored; any call just hides the spinner.
        CallbackAuthManager.setCallback(s -> spinner.setVisibility(View.GONE));
    }

    /**
     * Pairs the enabled state with its background: enabled buttons get bg_white_btn, disabled ones
     * bg_disable_btn.
     */
    private void changeBgButton(LinearLayout btn, boolean enable) {
        btn.setEnabled(enable);
        if (enable) {
            btn.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_white_btn));
        } else {
            btn.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_disable_btn));
        }
    }

    /**
     * Same rule for each showHide method: exactly "true" gives VISIBLE, any other string gives
     * GONE, which also frees the button's space in the layout.
     */
    private void showHideLoginEmail() {
        if (showEmailLogin.equals("true")) {
            rootView.findViewById(R.id.btn_login_email).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_login_email).setVisibility(View.GONE);
        }
    }

    private void showHideGoogleLogin() {
        if (showGoogleLogin.equals("true")) {
            rootView.findViewById(R.id.btn_login_google).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_login_google).setVisibility(View.GONE);
        }
    }

    private void showHideFacebookLogin() {
        if (showFacebookLogin.equals("true")) {
            rootView.findViewById(R.id.btn_login_facebook).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_login_facebook).setVisibility(View.GONE);
        }
    }

    private void showHidePlayNow() {
        if (showPlayNow.equals("true")) {
            rootView.findViewById(R.id.btn_play_now).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_play_now).setVisibility(View.GONE);
        }
    }

    /**
     * The policy line appears only when show_check_agree_tcpp is "true"; show_commit_enough_18
     * adds the 18+ sentence. With sample strings "Agree", "Terms" and "Policy" the text is "Agree
     * Terms & Policy", the Terms span covers 6 to 11 and the Policy span 14 to 20.
     */
    private void showHideCheckbox() {
        String showCommitTcpp = prefs.getString("show_check_agree_tcpp");
        String showCommitEnough18 = prefs.getString("show_commit_enough_18");
        String preText = getString(R.string.text_agree_policy);
        String textTerm = getString(R.string.text_term);
        String textPolicy = getString(R.string.text_policy);
        String textCheckEnough18 = getString(R.string.text_confirm_18);

        TextView textView = rootView.findViewById(R.id.txt_policy);

        if (showCommitTcpp.equals("true")) {
            textView.setVisibility(View.VISIBLE);
            String commitPolicyContent;

            if (showCommitEnough18.equals("true")) {
                // The 18+ text is appended directly after the policy word with no separator, so
                // any spacing has to come from the resource itself.
                commitPolicyContent = preText + " " + textTerm + " & " + textPolicy + textCheckEnough18;
            } else {
                commitPolicyContent = preText + " " + textTerm + " & " + textPolicy;
            }
            // This color applies to the whole line; the spans repaint only their own ranges.
            textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.whiteAlpha05));
            SpannableStringBuilder spannableString = new SpannableStringBuilder(commitPolicyContent);

            // indexOf takes the first match, so if the term word also appears earlier in preText
            // the link lands on that earlier copy.
            int startTerm = commitPolicyContent.indexOf(textTerm);
            int endTerm = startTerm + textTerm.length();
            spannableString.setSpan(
                    makeClickableSpan(prefs.getString("url_check_agree_tcpp")),
                    startTerm, endTerm, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int startPolicy = commitPolicyContent.indexOf(textPolicy);
            int endPolicy = startPolicy + textPolicy.length();
            // Both the terms and the policy span open the url stored under url_check_agree_tcpp.
            spannableString.setSpan(
                    makeClickableSpan(prefs.getString("url_check_agree_tcpp")),
                    startPolicy, endPolicy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannableString);
            // LinkMovementMethod is what routes taps to the ClickableSpans; a transparent
            // highlight hides the tint shown while a link is pressed.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(Color.TRANSPARENT);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a link that opens the url in WebViewActivity; a null, empty or literal "null" url
     * makes the tap do nothing.
     */
    private ClickableSpan makeClickableSpan(String url) {
        return new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {
                if (url == null || url.isEmpty() || url.equals("null")) {
                    return;
                }
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", url);
                requireActivity().startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Links use the same whiteAlpha05 color as the surrounding text, so the underline
                // is what sets them apart.
                ds.setUnderlineText(true);
                ds.setColor(ContextCompat.getColor(requireContext(), R.color.whiteAlpha05));
            }
        };
    }
}
