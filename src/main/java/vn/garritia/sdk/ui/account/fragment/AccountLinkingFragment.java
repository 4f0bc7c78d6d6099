/*
 * Shows whether the user's Facebook and Google accounts are linked, using the user JSON cached
 * under "user_object" in preferences, and runs the link and unlink flows from each row's button.
 * Both flows first save the chosen social type under "account_link", because later steps run after
 * another activity returns and read the type back from there, not from a parameter. Those steps
 * are resumed by string events on CallbackEventBus, each run 100 ms later on a Handler and then
 * cleared by posting null. Social login results arrive through the CallbackAuthManager callback,
 * and server results arrive through the AccountLinkingView methods, which refresh the user detail
 * through the presenter.
 */
package vn.garritia.sdk.ui.account.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.facebook.CallbackManager;
import com.google.gson.Gson;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.GoogleOAuthManager;
import vn.garritia.sdk.data.model.account.EventBusEnum;
import vn.garritia.sdk.data.model.account.SocialType;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.data.model.account.UserSocialInfo;
import vn.garritia.sdk.eventBus.CallbackEventBus;
import vn.garritia.sdk.helpers.QuickLoginHelper;
import vn.garritia.sdk.helpers.dialog.DialogHelper;
import vn.garritia.sdk.ui.account.activity.AccountPasswordVerifyActivity;
import vn.garritia.sdk.ui.account.activity.CustomConfirmActivity;
import vn.garritia.sdk.ui.account.presenter.AccountLinkingPresenter;
import vn.garritia.sdk.ui.account.view.AccountLinkingView;
import vn.garritia.sdk.ui.auth.utils.CallbackAuthManager;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.ResourceUtils;

public class AccountLinkingFragment extends BaseFrament<AccountLinkingPresenter, AccountLinkingView> implements AccountLinkingView{
    private final String TAG = "VIHUB";
    private View rootView;
    private ActivityResultLauncher<Intent> resultGoogleSignIn;
    private ProgressBar progressBar;
    public CallbackManager callbackManager;
    private GoogleOAuthManager googleOAuthManager;
    public QuickLoginHelper quickLoginHelper;

    @Override
    protected AccountLinkingPresenter providePresenter() {
        return new AccountLinkingPresenter();
    }

    /**
     * Builds the fragment with a single string argument whose key and value are both
     * "accountLinking".
     */
    public static AccountLinkingFragment getInstance() {
        AccountLinkingFragment fragment = new AccountLinkingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("accountLinking", "accountLinking");
        fragment.setArguments(bundle);
        return fragment;
    }

    public AccountLinkingFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_acc_linking, container, false);
        rootView = view;
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run after onCreateView has set rootView, since it looks up the back button through
        // that field.
        onGoBack();
        progressBar = rootView.findViewById(R.id.progressBar);
        ImageView logo = rootView.findViewById(R.id.logo);
        if (logo != null) {
            logo.setImageResource(ResourceUtils.getCompanyIconVer());
        }
        //xử lý hiển thị trạng thái liên kết facebook, google
        getUserInfo();
        //Logic xử lý callback
        CallbackAuthManager.setCallback(message -> {
            // The progress bar is hidden for every message. "Success" runs the success path,
            // "Fail" ends quietly with no toast, and any other string is treated as error text and
            // shown in a toast.
            progressBar.setVisibility(View.GONE);
            if (message.equals("Success")) {
                onLinkSocialSuccess();
            } else if (message.equals("Fail")) {
                progressBar.setVisibility(View.GONE);
            } else {
                onLinkSocialFail(message);
            }
        });
        //Lang nghe event:
        CallbackEventBus.getEvents().observe(getViewLifecycleOwner(), event -> {
            // The null check is needed because the observer posts null itself once an event is
            // handled, and that null comes back through this same observer. Several event checks
            // can match one value, though each name is compared separately.
            if (event != null) {
                Log.i(TAG, "CallbackEventBus::" + event);
                if (event.equals(EventBusEnum.LinkAccSuccess.toString())) {
                    // A LinkAccSuccess event starts the unlink path through handleUnlink, which
                    // rechecks that unlinking is allowed before calling the presenter.
                    new Handler().postDelayed(this::handleUnlink, 100);
                }
                //SỰ KIỆN LIÊN KẾT TÀI KHOẢN THÀNH CÔNG !!!
                if (event.equals(EventBusEnum.HandleLinkAccSuccess.toString())) {
                    new Handler().postDelayed(this::onLinkSocialSuccess, 100);
                }
                //SỰ KIỆN XÁC THỰC MẬT KHẨU ĐỂ HUỶ LIÊN KẾT TÀI KHOẢN THÀNH CÔNG !!!
                if (event.equals(EventBusEnum.VerifyPassUnlinkSuccess.toString())) {
                    // After password verification for an unlink, this goes straight to
                    // unLinkSocial and skips the linked-count check in checkUnlinkValid.
                    new Handler().postDelayed(this::unLinkSocial, 100);
                }
                //SỰ KIỆN XÁC THỰC MẬT KHẨU ĐỂ LIÊN KẾT TÀI KHOẢN THÀNH CÔNG !!!
                if (event.equals(EventBusEnum.VerifyPassLinkSuccess.toString())) {
                    new Handler().postDelayed(this::handleLinkAccount, 100);
                }
                //SỰ KIỆN LIÊN KẾT TÀI KHOẢN THẤT BẠI !!!
                if (event.equals(EventBusEnum.LinkAccountFail.toString())) {
                    new Handler().postDelayed(this::handleError, 100);
                }
                // Resets the bus so the handled event is not left as its latest value.
                CallbackEventBus.post(null);
            }
        });
    }

    /**
     * Only hides the progress bar; no message is shown for a failed link event.
     */
    private void handleError() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showError(String message) {
        CustomToast.showToast(getActivity(), message, CustomToast.ERROR);
    }

    private void onGoBack() {
        LinearLayout btn_back = rootView.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(v -> {
            this.handleGoBack();
        });
    }

    private void handleGoBack() {
        // requireParentFragment throws if this fragment is not nested in a parent fragment, so the
        // back button only works when it is hosted under a NavHostFragment.
        NavController navController = NavHostFragment.findNavController(requireParentFragment());
        navController.popBackStack();
    }

    private void getUserInfo() {
        String dataUser = VS.Companion.getInstance().getPref().getString("user_object", "");
        // With no cached user, both rows keep their default look from the layout and their buttons
        // get no click handlers.
        if (dataUser.isEmpty()) {
            return;
        }
        UserProfile objUser = new Gson().fromJson(dataUser, UserProfile.class);
        getDetailUserSuccess(objUser);
    }

    public void getDetailUserSuccess(UserProfile data) {
        // Entries whose type is neither FACEBOOK nor GOOGLE are ignored. If one type appears
        // twice, the last entry decides how its row looks and what its button does.
        for (UserSocialInfo obj : data.getData().getSocialInfo()) {
            if (obj.type.equals(SocialType.FACEBOOK.toString())) {
                ImageView iconLink = rootView.findViewById(R.id.icon_facebook);
                EditText edtLink = rootView.findViewById(R.id.edt_facebook);
                TextView txtAction = rootView.findViewById(R.id.txt_facebook_linking);
                View btnAction = rootView.findViewById(R.id.btn_facebook_linking);
                renderSocialInfo(obj, iconLink, edtLink, txtAction, btnAction);
            }
            if (obj.type.equals(SocialType.GOOGLE.toString())) {
                ImageView iconLink = rootView.findViewById(R.id.icon_google);
                EditText edtLink = rootView.findViewById(R.id.edt_google);
                TextView txtAction = rootView.findViewById(R.id.txt_google_linking);
                View btnAction = rootView.findViewById(R.id.btn_google_linking);
                renderSocialInfo(obj, iconLink, edtLink, txtAction, btnAction);
            }
        }
    }

    /**
     * Each call replaces the button's click listener, so the row's action always follows the
     * latest connected flag. Linked rows get a green check, a grey "unbind" label and an unlink
     * action; unlinked rows hide the icon, set only the hint, and get a green "bind" label with a
     * link action.
     */
    private void renderSocialInfo(UserSocialInfo obj, ImageView iconLink, EditText edtLink, TextView txtAction, View btnAction) {
        if (obj.connected) {
            //ĐÃ LIÊN KẾT
            iconLink.setVisibility(View.VISIBLE);
            iconLink.setImageResource(R.drawable.ic_check_green_2);
            // Hiển thị nút huỷ liên kết
            txtAction.setText(R.string.v2_btn_unbind);
            txtAction.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_A6A7A7));
            btnAction.setOnClickListener(v -> {
                unlinkAccount(obj.type);
            });
            edtLink.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
            if (obj.fullname != null && !obj.fullname.isEmpty()) {
                //Hiển thị họ và tên
                edtLink.setText(obj.fullname);
            } else if (obj.email != null && !obj.email.isEmpty()) {
                //Hiển thị email
                edtLink.setText(obj.email);
            } else {
                edtLink.setText(R.string.lbl_linked);
            }
        } else {
            //KHÔNG Ở TRẠNG THÁI LIÊN KẾT
            iconLink.setVisibility(View.GONE);
            // Hiển thị nút liên kết
            edtLink.setHint(R.string.v2_lbl_not_bind);
            txtAction.setText(R.string.v2_btn_bind);
            txtAction.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_44D62C));
            btnAction.setOnClickListener(v -> {
                linkAccount(obj.type);
            });
        }
    }

    private void linkAccount(String type) {
        // The type is saved before the check because, when a password check is needed,
        // handleLinkAccount runs later from the VerifyPassLinkSuccess event and reads the type
        // from this preference.
        VS.Companion.getInstance().getPref().saveString("account_link", type);
        //Check account valid
        if (!checkLinkValid()) return;
        handleLinkAccount();
    }

    //Kiểm tra tài khoản có cho phép liên kết hay k
    private boolean checkLinkValid() {
        String dataUser = VS.Companion.getInstance().getPref().getString("user_object", "");
        UserProfile userObj = new Gson().fromJson(dataUser, UserProfile.class);
        // A false isDefaultPw means the user has a password of their own, so it must be confirmed
        // first. The verify activity is told this is a "linkAccount" request, and this method
        // returns false so that no link starts now.
        if (userObj.getData().getIsDefaultPw() == false) {
            //Hiển thị activity xác thực mật khẩu:
            Intent mainIntent;
            mainIntent = new Intent(requireActivity(), AccountPasswordVerifyActivity.class);
            mainIntent.putExtra("activity", "accountLinking");
            mainIntent.putExtra("type", "linkAccount");
            startActivity(mainIntent);
            return false;
        }
        return true;
    }
    private void handleLinkAccount() {
        // Reads the type saved by linkAccount. An empty or unknown value matches neither branch,
        // so nothing happens.
        String type = VS.Companion.getInstance().getPref().getString("account_link", "");
        Log.i(TAG, "TYPE handleLinkAccount::" + type);
        if (type.equals(SocialType.FACEBOOK.toString())) {
            //Liên kết tài khoản facebook
            QuickLoginHelper.onFacebookLinking();
        }
        if (type.equals(SocialType.GOOGLE.toString()) && type.equals(SocialType.GOOGLE.toString())) {
            //Liên kết google
            try {
                QuickLoginHelper.onGoogleLinking();
            } catch (Exception e) {
                Log.i(TAG, "ERROR::" + e.getMessage());
            }
        }

    }

    private void unlinkAccount(String type) {
        // Saved for the later steps: unLinkSocial and onUnlinkSocialSuccess both read the type
        // back from this preference.
        VS.Companion.getInstance().getPref().saveString("account_link", type);
        //Hiển thị activity confirm :
        confirmRequestUnlink();
    }

    /**
     * Opens a confirm screen tagged with activity "accountLinking". This fragment carries on with
     * the unlink only when a LinkAccSuccess event reaches its observer.
     */
    private void confirmRequestUnlink() {
        String msg = getString(R.string.msg_unlink_account_request);
        Intent mainIntent = new Intent(requireActivity(), CustomConfirmActivity.class);
        mainIntent.putExtra("msg", msg);
        mainIntent.putExtra("activity", "accountLinking");
        startActivity(mainIntent);
    }

    private void handleUnlink() {
        //Check account valid
        if (!checkUnlinkValid()) return;
        unLinkSocial();
    }

    private void unLinkSocial() {
        String type = VS.Companion.getInstance().getPref().getString("account_link", "");
        // The presenter's result comes back through onUnlinkSocialSuccess or showError.
        getPresenter().unlinkSocial(type);
    }

    private boolean checkUnlinkValid() {
        String dataUser = VS.Companion.getInstance().getPref().getString("user_object", "");
        // With no cached user, the unlink is refused without any message.
        if (dataUser.isEmpty()) return false;

        UserProfile objUser = new Gson().fromJson(dataUser, UserProfile.class);
        boolean isDefaultPw = objUser.getData().getIsDefaultPw();
        boolean fbConnected = false;
        boolean ggConnected = false;
        // Records whether each provider is linked, and ignores other types.
        for (UserSocialInfo obj : objUser.getData().getSocialInfo()) {
            if (obj.type.equals(SocialType.FACEBOOK.toString()) && obj.connected) {
                fbConnected = true;
            }
            if (obj.type.equals(SocialType.GOOGLE.toString()) && obj.connected) {
                ggConnected = true;
            }
        }

        // Order matters: the password check comes first, even when unlinking would be refused. For
        // example, isDefaultPw true, Facebook linked and Google not linked gives the "only one
        // linked" dialog and false. Both linked, or neither linked, gives true.
        if (!isDefaultPw) {
            Log.i(TAG, "Hiển thị activity xác thực mật khẩu");
            Intent mainIntent;
            mainIntent = new Intent(requireActivity(), AccountPasswordVerifyActivity.class);
            mainIntent.putExtra("activity", "accountLinking");
            mainIntent.putExtra("type", "unlinkAccount");
            startActivity(mainIntent);
            return false;
        } else if (fbConnected && ggConnected) {
            //Cho phép Unlink nếu tài khoản đã liên kết đủ google, facebook.
            return true;
        } else if (!fbConnected && !ggConnected) {
            //Cho phép Unlink trong các trường hợp chưa liên kết google, facebook
            return true;
        } else {
            //CHỈ LIÊN KẾT 1 TRONG GOOGLE, FACEBOOK
            DialogHelper.INSTANCE.showCloseDialog(requireActivity(), requireActivity().getString(R.string.lbl_header_dialog_notify), requireActivity().getString(R.string.v2_msg_unlink_account_notify), requireActivity().getString(R.string.btn_Close));
            return false;
        }

    }

    @Override
    public void onGetUserDetailSuccess(UserProfile data) {
        // Re-renders both rows from the fresh server data.
        getDetailUserSuccess(data);
    }

    @Override
    public void onLinkSocialSuccess() {
        // Reached both from the auth callback on "Success" and from the HandleLinkAccSuccess
        // event. It then asks the presenter for the user detail, so the rows update through
        // onGetUserDetailSuccess.
        progressBar.setVisibility(View.GONE);
        String msg = getString(R.string.msg_link_account_scc);
        CustomToast.showToast(getActivity(), msg, CustomToast.SUCCESS);
        // Gọi api getDetail
        this.getPresenter().getUserDetail();
    }

    /**
     * Called from the auth callback with the callback's message text, which becomes the toast
     * text.
     */
    public void onLinkSocialFail(String error) {
        progressBar.setVisibility(View.GONE);
        CustomToast.showToast(getActivity(), error, CustomToast.ERROR);
    }

    @Override
    public void onUnlinkSocialSuccess() {
        // Reads the type saved by unlinkAccount to know which row to reset.
        String type = VS.Companion.getInstance().getPref().getString("account_link", "");
        progressBar.setVisibility(View.GONE);
        String msg = getString(R.string.msg_unlink_account_scc);
        CustomToast.showToast(getActivity(), msg, CustomToast.SUCCESS);
        // The row text is changed at once to the "not linking" label, and is then redrawn when the
        // detail request returns.
        if (type.equals(SocialType.GOOGLE.toString())) {
            EditText edtGoogle = rootView.findViewById(R.id.edt_google);
            edtGoogle.setText(R.string.lbl_not_linking);
        }
        if (type.equals(SocialType.FACEBOOK.toString())) {
            EditText edtFacebook = rootView.findViewById(R.id.edt_facebook);
            edtFacebook.setText(R.string.lbl_not_linking);
        }
        // Gọi api getDetail
        this.getPresenter().getUserDetail();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the callback registered in onViewCreated so the auth manager no longer holds this
        // fragment's lambda.
        CallbackAuthManager.clearCallback();
    }
}
