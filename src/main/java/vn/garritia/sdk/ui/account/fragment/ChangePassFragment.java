/*
 * Shows a change-password form, checks it with ChangePassValidateUtils, and sends the trimmed old
 * and new passwords to ChangePassPresenter. The presenter answers through the ChangePassView
 * callbacks onChangePassSuccess, onChangePassFailed and showError. The view inflated in
 * onCreateView is kept in rootView, and every later lookup and listener goes through that field,
 * so onViewCreated must run before onChangePass can be triggered. On success a dialog's continue
 * button calls onGoBack, which pops the parent fragment's navigation stack or finishes the
 * activity when there is no parent.
 */
package vn.garritia.sdk.ui.account.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import kotlin.Unit;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.helpers.dialog.DialogHelper;
import vn.garritia.sdk.ui.account.presenter.ChangePassPresenter;
import vn.garritia.sdk.ui.account.utils.ChangePassValidateUtils;
import vn.garritia.sdk.ui.account.view.ChangePassView;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.ResourceUtils;
import vn.garritia.sdk.utils.ViewUtils;

public class ChangePassFragment extends BaseFrament<ChangePassPresenter, ChangePassView> implements ChangePassView {
    private View rootView;
    private ChangePassValidateUtils changePassValidate;

    /**
     * Factory that puts one string entry into the arguments bundle, with the same key and value;
     * nothing in this file reads it back.
     */
    public static ChangePassFragment getInstance() {
        ChangePassFragment fragment = new ChangePassFragment();
        Bundle bundle = new Bundle();
        bundle.putString("accChangePass", "accChangePass");
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected ChangePassPresenter providePresenter() {
        return new ChangePassPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = layoutInflater.inflate(R.layout.fragment_acc_change_pass, viewGroup, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((LinearLayout) rootView.findViewById(R.id.btn_back)).setOnClickListener(v -> onGoBack());

        VS.Companion.getSettings();

        // The validator is built before the change button gets its listener, so a click can never
        // reach onChangePass while changePassValidate is still null.
        changePassValidate = new ChangePassValidateUtils(rootView, requireContext());
        changePassValidate.initValidate();

        Button btnChangePass = rootView.findViewById(R.id.btn_change_pass);
        btnChangePass.setOnClickListener(v -> onChangePass());

        EditText edtOldPass = rootView.findViewById(R.id.edt_old_pass);
        EditText edtNewPass = rootView.findViewById(R.id.edt_new_pass);

        // The null check lets a layout without a logo view use this fragment.
        ImageView logo = rootView.findViewById(R.id.logo);
        if (logo != null) {
            logo.setImageResource(ResourceUtils.getCompanyIconVer());
        }

        // Bound to the view lifecycle owner, so the listener goes away with the view. Only in
        // landscape does the change button hide while the keyboard is open and come back when it
        // closes; in portrait the callback changes nothing.
        KeyboardVisibilityEvent.setEventListener(requireActivity(), getViewLifecycleOwner(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean keyboardOpen) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (keyboardOpen) {
                        btnChangePass.setVisibility(View.GONE);
                    } else {
                        btnChangePass.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        handleDoneAction();
    }

    /**
     * On the confirm-password field, the Done key closes the keyboard and drops focus. Returning
     * true marks that event as consumed, and any other action returns false so the system handles
     * it.
     */
    private void handleDoneAction() {
        ((EditText) rootView.findViewById(R.id.edt_re_pass)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Ẩn bàn phím
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // Bỏ focus khỏi EditText
                    v.clearFocus();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The keyboard is hidden first, so it also goes away when validation fails and the method
     * returns early. Both passwords are trimmed, so leading or trailing spaces are not sent.
     */
    private void onChangePass() {
        ViewUtils.hideKeyboard(requireActivity());

        boolean validated = changePassValidate.isValidate();
        if (!validated) {
            return;
        }

        String oldPassword = ((TextView) rootView.findViewById(R.id.edt_old_pass)).getText().toString().trim();
        String newPassword = ((TextView) rootView.findViewById(R.id.edt_new_pass)).getText().toString().trim();

        getPresenter().onChangePass(oldPassword, newPassword);
    }

    @Override
    public void onChangePassSuccess() {
        // The continue button goes back through onGoBack; the lambda returns Unit.INSTANCE because
        // the callback is a Kotlin function type.
        DialogHelper.INSTANCE.showDialogSuccess(requireActivity(), requireActivity().getString(R.string.v2_updated),
                requireActivity().getString(R.string.v2_msg_change_pass_success),
                requireActivity().getString(R.string.lbl_btn_continue), activity -> {
                    onGoBack();
                    return Unit.INSTANCE;
                });
    }

    @Override
    public void onChangePassFailed(String messageError) {
        // Uses getActivity rather than requireActivity, so this line throws no exception if the
        // fragment has already detached when the answer arrives.
        CustomToast.showToast(getActivity(), messageError, CustomToast.ERROR);
    }

    @Override
    public void showError(String message) {
        CustomToast.showToast(getActivity(), message, CustomToast.ERROR);
    }

    /**
     * In the account centre the fragment is a navigation destination and goes back by popping;
     * on the page of ChangePassActivity it has no parent fragment and closes the activity.
     */
    public void onGoBack() {
        if (getParentFragment() == null) {
            requireActivity().finish();
            return;
        }
        // Past the null check above the parent exists, so requireParentFragment does not throw
        // here.
        NavController navController = NavHostFragment.findNavController(requireParentFragment());
        navController.popBackStack();
    }
}
