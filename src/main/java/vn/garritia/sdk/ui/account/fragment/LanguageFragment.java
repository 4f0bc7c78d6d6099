/*
 * Shows an English or Vietnamese language picker and applies a choice at once: it saves the
 * locale, closes every tracked activity and restarts the host app. onViewCreated checks the button
 * for the saved language before onLanguageChange attaches the listener, so setting the starting
 * state does not trigger a restart. The back button only finishes the host activity.
 */
package vn.garritia.sdk.ui.account.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.helpers.LocaleHelper;
import vn.garritia.sdk.ui.account.presenter.LanguagePresenter;
import vn.garritia.sdk.ui.account.view.LanguageView;
import vn.garritia.sdk.ui.base.BaseFrament;

public class LanguageFragment extends BaseFrament<LanguagePresenter, LanguageView>  {
    private View rootView;

    /**
     * The bundle holds only a marker key; the screen reads no arguments.
     */
    public static LanguageFragment getInstance() {
        LanguageFragment fragment = new LanguageFragment();

        Bundle bundle = new Bundle();
        bundle.putString("accLang", "accLang");
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected LanguagePresenter providePresenter() {
        return new LanguagePresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lang, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout btnGoBack = rootView.findViewById(R.id.btn_back);
        btnGoBack.setOnClickListener(v -> onGoBack());

        // set selected language
        Context context = VS.Companion.getInstance().getContext();
        // Any saved language other than English, including an unknown value, checks the Vietnamese
        // button.
        String selectedLang = LocaleHelper.getLang(context);
        RadioButton radioButtonEN = rootView.findViewById(R.id.radio_English);
        RadioButton radioButtonVN = rootView.findViewById(R.id.radio_vietnamese);
        if(selectedLang.equals(LocaleHelper.ENGLISH)){
            radioButtonEN.setChecked(true);
        }else{
            radioButtonVN.setChecked(true);
        }
        // on language change
        onLanguageChange(context);
    }

    /**
     * Selecting the other button in radioGroup saves that locale on the SDK context and restarts
     * the app; tapping the button that is already checked fires no change.
     */
    public void onLanguageChange(Context context) {
        final RadioGroup rdLanguage = rootView.findViewById(R.id.radioGroup);
        rdLanguage.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radio_English) {
                LocaleHelper.setLocale(context, LocaleHelper.ENGLISH);
            } else {
                LocaleHelper.setLocale(context, LocaleHelper.VIETNAMESE);
            }
            // recreate activity
            ActivityHelper.finishAllActivities();
            // start
            try {
                Context ctx = VS.Companion.getInstance().getContext();
                String packageName = ctx.getPackageName();
                // The host's launcher activity is relaunched; a host without one falls back to
                // p.q.MainActivity for package p.q. If that class is missing, only an error is
                // logged and nothing is relaunched.
                Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
                String className = launcher != null ? launcher.getComponent().getClassName() : packageName + ".MainActivity";

                // Use the class name dynamically
                Class<?> clazz = Class.forName(className);
                Intent mainApp = new Intent(ctx, clazz);
                // CLEAR_TASK together with NEW_TASK replaces the old task with a fresh one rooted
                // at the launched activity.
                mainApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainApp);
            } catch (ClassNotFoundException e) {
                Log.e("change Language error", "Class not found: " + e.getMessage());
            }

        });
    }

    /**
     * Finishes the host only while the fragment is still attached.
     */
    public void onGoBack() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
