/*
 * Builds the SDK's modal dialogs in code on top of one shared layout, dialog_custom, which
 * supplies a header title, a close icon and an empty body_dialog container. getDialog creates the
 * window, getConfirmDialog adds the title and close handling, and each public method then fills
 * the body with its own views and wires their clicks to caller-supplied callback interfaces. Three
 * static fields hold state shared between dialogs: the latest showDialog instance, the running
 * resend countdown and the flag that says whether a resend is allowed. The code-entry verifyDialog
 * starts that countdown through CountDown, and dismissing a dialog cancels whichever timer the
 * field currently holds.
 */
package vn.garritia.sdk.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Objects;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;

/**
 * Has static methods only; every call builds a new Dialog, so two calls give two independent
 * windows that share just the static fields below.
 */
public class CustomDialog {
    /**
     * Set only by showDialog and overwritten on each call; the other dialog methods keep their
     * Dialog in a local variable and never touch this field.
     */
    public static Dialog dialog;
    /**
     * Holds the timer most recently started by CountDown; the dismiss listeners in showDialog and
     * in the code-entry verifyDialog cancel whatever timer is stored here at dismiss time.
     */
    private static CountDownTimer countDownTimer;
    /**
     * False while a countdown is running and true once it finishes; the resend tap handler reads
     * it to decide whether to act. Because it is static, every open code-entry dialog reads the
     * same value.
     */
    private static Boolean isSendVerify = false;
    /**
     * Shows a message dialog whose every dismissal counts as a logout, whether it comes from the
     * close icon or the back key. callback must be non-null, because the dismiss listener calls it
     * without a check.
     */
    public static void showDialog(Context context, String texTitle,String mgs, boolean iShow, ConfirmCallback callback) {
        dialog = getDialog(context);

        // These ids come from dialog_custom, so findViewById only finds them after getDialog has
        // called setContentView.
        TextView title = dialog.findViewById(R.id.dialog_header_title);
        LinearLayout bodyDialog = dialog.findViewById(R.id.body_dialog);
        ImageView btnClose = dialog.findViewById(R.id.dialog_header_close);
        title.setText(texTitle);


        // A horizontal row holds the optional dot and the message side by side and is then added
        // to body_dialog.
        LinearLayout LayoutBody = new LinearLayout(context);
        LinearLayout.LayoutParams paramsLayoutBody = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LayoutBody.setLayoutParams(paramsLayoutBody);
        LayoutBody.setOrientation(LinearLayout.HORIZONTAL);
        LayoutBody.setPadding(10,10,10,10);



        if (iShow){
            ImageView iMB = new ImageView(context);
            // LayoutParams sizes are raw pixels, so the dot is 12 by 12 pixels and its left margin
            // is 16 pixels, whatever the screen density.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);

            // Thiết lập layout_gravity là center
            params.gravity = Gravity.CENTER;
            params.setMargins(16, 0, 0, 0);
            iMB.setLayoutParams(params);
            iMB.setBackgroundResource(R.drawable.dot_background);
            LayoutBody.addView(iMB);
        }
        TextView lblMessage = new TextView(context);
        LinearLayout.LayoutParams paramsLblMessage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLblMessage.setMargins(16,0,0,0);
        lblMessage.setLayoutParams(paramsLblMessage);
        lblMessage.setText(mgs);
        lblMessage.setTextSize(14);
        lblMessage.setTextColor(ContextCompat.getColor(context, R.color.black));
        LayoutBody.addView(lblMessage);

        bodyDialog.addView(LayoutBody);
        // getDialog makes the dialog cancelable, so the back key also ends in dismiss and runs
        // this listener. It reports "Logout", calls VS.Companion.doLogout(), and cancels any
        // countdown left running by a verify dialog.
        dialog.setOnDismissListener( dialogInterface -> {
            callback.onConfirm("Logout");
            VS.Companion.doLogout();
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

        });

        // Closes this dialog, not whichever one a later call has put in the static field.
        Dialog own = dialog;
        btnClose.setOnClickListener((v) -> {
            own.dismiss();
        });

        // show comes last, so the listeners and views are all in place before the window can be
        // seen or closed.
        dialog.show();
    }

    /**
     * What value receives depends on the dialog: "Logout" from showDialog, "" from the OK button,
     * "a" from a locking verifyDialog, or the typed password.
     */
    public interface ConfirmCallback{
        void onConfirm(String value);
    }

    /**
     * Called when the user taps the green terms label in the terms confirmDialog, but only if that
     * dialog was built with isTerms true.
     */
    public interface TermsCallback{
        void onClickTerms();
    }

    /**
     * Called only from the Cancel button of the two-button confirmDialog; closing that dialog with
     * the close icon or the back key does not call it.
     */
    public interface CancelCallback{
        void onCancel();
    }

    /**
     * Shows a notice with no action buttons, so it can only be closed with the header close icon
     * or the back key. The text comes from three string resources, and the middle part can be
     * tapped.
     */
    public static void confirmDialog(Context context, String texTitle,String mgs,boolean isTerms, TermsCallback callback) {
        Dialog confirmDialog = getConfirmDialog(context, texTitle,true,true);

        LinearLayout body = confirmDialog.findViewById(R.id.body_dialog);
        // Padding is in pixels: 20 on the sides and 10 at the top and bottom of the shared body
        // container.
        body.setPadding(20,10,20,10);

        LinearLayout LayoutBody = new LinearLayout(context);
        LinearLayout.LayoutParams paramsLayoutBody = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLayoutBody.weight = 1;
        LayoutBody.setLayoutParams(paramsLayoutBody);
        LayoutBody.setOrientation(LinearLayout.VERTICAL);
        LayoutBody.setPadding(10,16,10,16);

        LinearLayout LayoutBodyTop = new LinearLayout(context);
        LinearLayout.LayoutParams paramsLayoutBodyTop = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LayoutBodyTop.setLayoutParams(paramsLayoutBodyTop);
        LayoutBodyTop.setOrientation(LinearLayout.VERTICAL);

        TextView lblMessage = new TextView(context);
        LinearLayout.LayoutParams paramsLblMessage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLblMessage.setMargins(16,0,0,0);
        lblMessage.setPadding(0,20,0,0);
        // The trailing space keeps the first text part from running into whatever text follows it.
        lblMessage.setText(VS.Companion.getStringResource(R.string.msg_terms_lock_account1) + " ");
        lblMessage.setTextSize(14);
        lblMessage.setTextColor(ContextCompat.getColor(context, R.color.black));

        LinearLayout linearLayoutTerms = new LinearLayout(context);
        LinearLayout.LayoutParams paramsLinearLayoutTerms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutTerms.setLayoutParams(paramsLinearLayoutTerms);
        linearLayoutTerms.setOrientation(LinearLayout.HORIZONTAL);

        TextView lblTerms = new TextView(context);
        LinearLayout.LayoutParams paramsLblTerms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLblTerms.setMargins(16,0,0,0);
        lblTerms.setLayoutParams(paramsLblTerms);
        lblTerms.setText(VS.Companion.getStringResource(R.string.msg_terms_lock_account2) + " ");
        lblTerms.setTextSize(14);
        lblTerms.setTextColor(ContextCompat.getColor(context, R.color.green));
        // With isTerms false the tap is ignored. With isTerms true the callback runs and the
        // dialog stays open, so the callback decides what happens next.
        lblTerms.setOnClickListener(v -> {
            if (!isTerms){
                return;
            }
            callback.onClickTerms();
        });

        TextView lblEnd = new TextView(context);
        LinearLayout.LayoutParams paramsLblEnd = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLblEnd.setMargins(16,0,0,0);
        lblEnd.setLayoutParams(paramsLblEnd);
        lblEnd.setText(VS.Companion.getStringResource(R.string.msg_terms_lock_account3));
        lblEnd.setTextSize(14);
        lblEnd.setTextColor(ContextCompat.getColor(context, R.color.black));

        // The order of these addView calls sets what appears on screen: the message row comes
        // first, then a horizontal row with the green terms label and the closing text side by
        // side.
        LayoutBodyTop.addView(lblMessage);
        LayoutBody.addView(LayoutBodyTop);
        linearLayoutTerms.addView(lblTerms);
        linearLayoutTerms.addView(lblEnd);
        LayoutBody.addView(linearLayoutTerms);
        body.addView(LayoutBody);

        confirmDialog.show();
    }

    /**
     * The Dialog argument is the open code-entry dialog; the Finish button never dismisses it, so
     * the implementer has to call dismiss once the code is accepted.
     */
    public interface ConfirmEmailCallback{
        void conConfirmEmail(String email,String code, Dialog dialog);
    }

    /**
     * Receives the sEmail value given to verifyDialog, which is an email address or a phone number
     * depending on isEmail.
     */
    public interface VerifyCallback{
        void onResend(String email);
    }



    /**
     * Shows a message with Cancel and OK buttons, and each button runs its callback before
     * dismissing. The mgs text is the body, and both callbacks must be non-null.
     */
    public static void confirmDialog(Context context, String texTitle,String mgs, ConfirmCallback callback, CancelCallback cancelCallback) {
        Dialog confirmDialog = getConfirmDialog(context, texTitle,true,true);

        LinearLayout body = confirmDialog.findViewById(R.id.body_dialog);
        body.setPadding(10,10,10,0);

        LinearLayout LayoutBody = new LinearLayout(context);
        LinearLayout.LayoutParams paramsLayoutBody = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLayoutBody.weight = 1;
        LayoutBody.setLayoutParams(paramsLayoutBody);
        LayoutBody.setOrientation(LinearLayout.HORIZONTAL);
        LayoutBody.setPadding(10,10,10,10);

        TextView lblMessage = new TextView(context);
        LinearLayout.LayoutParams paramsLblMessage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLblMessage.setMargins(16,0,0,0);
        lblMessage.setLayoutParams(paramsLblMessage);
        lblMessage.setText(mgs);
        lblMessage.setTextSize(14);
        lblMessage.setTextColor(ContextCompat.getColor(context, R.color.black));
        LayoutBody.addView(lblMessage);
        body.addView(LayoutBody);

        // A horizontal bar at the bottom holds a fixed spacer followed by the two buttons.
        LinearLayout LayoutButton = new LinearLayout(context);
        LinearLayout.LayoutParams paramsLayoutButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLayoutButton.setMargins(0,20,0,30);
        LayoutButton.setLayoutParams(paramsLayoutButton);
        LayoutButton.setOrientation(LinearLayout.HORIZONTAL);
        LayoutButton.setPadding(10,20,10,0);

        LinearLayout layoutLeft = new LinearLayout(context);
        // The spacer is a fixed 120 pixels. The two buttons below have width 0 and weight 1, so
        // they split the width that is left evenly.
        LinearLayout.LayoutParams paramsLayoutLeft = new LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutLeft.setLayoutParams(paramsLayoutLeft);
        LayoutButton.addView(layoutLeft);

        LinearLayout LayoutBtnCancel = new LinearLayout(context);
        LinearLayout.LayoutParams paramsLayoutBtnCancel = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLayoutBtnCancel.weight = 1;
        paramsLayoutBtnCancel.setMargins(16,0,8,0);
        LayoutBtnCancel.setGravity(Gravity.CENTER);
        LayoutBtnCancel.setBackgroundResource(R.drawable.bg_second_btn);

        LayoutBtnCancel.setLayoutParams(paramsLayoutBtnCancel);

        TextView txtCancel = new TextView(context);
        LinearLayout.LayoutParams paramsTxtCancel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        txtCancel.setLayoutParams(paramsTxtCancel);
        txtCancel.setText(R.string.btn_cancel);
        txtCancel.setTextSize(16);
        txtCancel.setPadding(0,20,0,20);
        txtCancel.setTextColor(ContextCompat.getColor(context, R.color.primaryBtn));
        LayoutBtnCancel.addView(txtCancel);
        // The callback runs before dismiss, so it sees the dialog still open. If it throws, the
        // dialog stays on screen.
        LayoutBtnCancel.setOnClickListener(v ->{
            cancelCallback.onCancel();
            confirmDialog.dismiss();
        });
        LayoutButton.addView(LayoutBtnCancel);

        LinearLayout LayoutBtnOk = new LinearLayout(context);
        LinearLayout.LayoutParams paramsLayoutBtnOk = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLayoutBtnOk.weight = 1;
        paramsLayoutBtnOk.setMargins(16,0,8,0);
        LayoutBtnOk.setGravity(Gravity.CENTER);
        LayoutBtnOk.setBackgroundResource(R.drawable.bg_primary_btn);

        LayoutBtnOk.setLayoutParams(paramsLayoutBtnOk);

        TextView txtOk = new TextView(context);
        LinearLayout.LayoutParams paramsTxtOk = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        txtOk.setLayoutParams(paramsTxtOk);
        txtOk.setText(R.string.btn_ok);
        txtOk.setTextSize(16);
        txtOk.setGravity(Gravity.CENTER);
        txtOk.setPadding(0,20,0,20);
        txtOk.setTextColor(ContextCompat.getColor(context, R.color.black));
        LayoutBtnOk.addView(txtOk);
        // OK always passes an empty string, because this dialog collects no input.
        LayoutBtnOk.setOnClickListener(v ->{
            callback.onConfirm("");
            confirmDialog.dismiss();
        });

        LayoutButton.addView(LayoutBtnOk);
        body.addView(LayoutButton);



        confirmDialog.show();
    }

    /**
     * Asks for a password when isCanPass is true, or offers a one-tap lock action when it is
     * false. isCanPass is a boxed Boolean that is unboxed in the checks below, so passing null
     * throws a NullPointerException.
     */
    public static void verifyDialog(Context context, String texTitle, Boolean isCanPass, ConfirmCallback callback) {
        Dialog confirmDialog = getConfirmDialog(context, texTitle,false,true);

        LinearLayout body = confirmDialog.findViewById(R.id.body_dialog);
        ImageView btnClose = confirmDialog.findViewById(R.id.dialog_header_close);

        // This replaces the close listener set in getConfirmDialog with one that does the same
        // thing: it dismisses without calling back.
        btnClose.setOnClickListener(v -> confirmDialog.dismiss());
        body.setPadding(30,20,30,20);

        LinearLayout LayoutBody = new LinearLayout(context);
        LinearLayout.LayoutParams paramsLayoutBody = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLayoutBody.weight = 1;
        LayoutBody.setLayoutParams(paramsLayoutBody);
        LayoutBody.setOrientation(LinearLayout.VERTICAL);
        LayoutBody.setPadding(10,10,10,10);


        LinearLayout LayoutTopPass = new LinearLayout(context);
        LinearLayout.LayoutParams paramsLayoutTopPass = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LayoutTopPass.setLayoutParams(paramsLayoutTopPass);

        TextView txtMessPass = new TextView(context);
        LinearLayout.LayoutParams paramsTxtMessPass = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtMessPass.setLayoutParams(paramsTxtMessPass);
        txtMessPass.setText(R.string.lbl_dialog_password);
        LayoutTopPass.addView(txtMessPass);

        TextView txtQuestionDialog = new TextView(context);
        LinearLayout.LayoutParams paramsTxtQuestionDialog = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtQuestionDialog.setLayoutParams(paramsTxtQuestionDialog);
        txtQuestionDialog.setText("*");
        txtQuestionDialog.setTextSize(14);
        txtQuestionDialog.setPadding(16,0,0,0);
        txtQuestionDialog.setTextColor(ContextCompat.getColor(context, R.color.red));
        LayoutTopPass.addView(txtQuestionDialog);
        LayoutBody.addView(LayoutTopPass);

        EditText edtPass = new EditText(context);
        LinearLayout.LayoutParams paramEdtPass = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramEdtPass.setMargins(0,16,0,0);
        edtPass.setLayoutParams(paramEdtPass);
        edtPass.setHint(R.string.placeholder_password);
        edtPass.setHintTextColor(ContextCompat.getColor(context, R.color.gray));
        edtPass.setTextSize(14);
        edtPass.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edtPass.setPadding(20,30,20,30);
        edtPass.setBackgroundResource(R.drawable.bg_input_2);
        // The transformation masks the typed characters on screen, but getText still returns the
        // plain text that is passed to the callback.
        edtPass.setTransformationMethod(new PasswordTransformationMethod());

        LayoutBody.addView(edtPass);

        TextView lblError = new TextView(context);
        LinearLayout.LayoutParams paramsLblError = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLblError.setMargins(0,16,0,0);
        lblError.setLayoutParams(paramsLblError);
        lblError.setText(R.string.txt_err_require_pass);
        lblError.setTextSize(12);
        lblError.setPadding(16,0,0,0);
        lblError.setTextColor(ContextCompat.getColor(context, R.color.red));
        lblError.setVisibility(View.GONE);
        LayoutBody.addView(lblError);

        // Any edit hides the required-field error, so the error shows only until the user types
        // again.
        edtPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lblError.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Without a password step, the label row, the field and the error are all hidden, leaving
        // only the action button under the header.
        if (!isCanPass){
            LayoutTopPass.setVisibility(View.GONE);
            edtPass.setVisibility(View.GONE);
            lblError.setVisibility(View.GONE);
        }

        LinearLayout btnFinish = new LinearLayout(context);
        LinearLayout.LayoutParams paramsBtnFinish = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnFinish.setBackgroundResource(R.drawable.bg_primary_btn);
        btnFinish.setGravity(Gravity.CENTER);
        paramsBtnFinish.setMargins(0,40,0,10);
        btnFinish.setLayoutParams(paramsBtnFinish);


        TextView txtFinish = new TextView(context);
        LinearLayout.LayoutParams paramsTxtFinish = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The button label follows the same flag as the click handler below: the lock text when no
        // password is asked for, and the verify text otherwise.
        if (!isCanPass){
            txtFinish.setText(R.string.btn_lock_account);
        }else{
            txtFinish.setText(R.string.btn_verify);
        }
        txtFinish.setTextSize(17);
        txtFinish.setTextColor(ContextCompat.getColor(context, R.color.black));
        txtFinish.setPadding(0,26,0,26);
        btnFinish.addView(txtFinish);

        txtFinish.setLayoutParams(paramsTxtFinish);
        // Three cases, traced: isCanPass false sends "a" and closes; an empty field shows the
        // error and keeps the dialog open; typing "abc" sends "abc" and closes. Whitespace counts
        // as input, so " " passes the empty check.
        btnFinish.setOnClickListener(v ->{
            if (!isCanPass){
                lblError.setVisibility(View.GONE);
                callback.onConfirm("a");
                confirmDialog.dismiss();
                return;
            }

            if (edtPass.getText().toString().isEmpty()){
                lblError.setVisibility(View.VISIBLE);
            }else{
                lblError.setVisibility(View.GONE);
                callback.onConfirm(edtPass.getText().toString());
                confirmDialog.dismiss();
            }

        });

        LayoutBody.addView(btnFinish);



        body.addView(LayoutBody);

        confirmDialog.show();
    }

    /**
     * Shows a verification-code form for a code sent to sEmail. It starts a 60-second resend
     * countdown right away, and the Finish button hands the code to callback without closing the
     * dialog.
     */
    public static void verifyDialog(Context context, String texTitle, String sEmail, Boolean isEmail,ConfirmEmailCallback callback, VerifyCallback verifyCallback) {
        Dialog confirmDialog = getConfirmDialog(context, texTitle,false,true);

        LinearLayout body = confirmDialog.findViewById(R.id.body_dialog);
        ImageView btnClose = confirmDialog.findViewById(R.id.dialog_header_close);

        body.setPadding(30,20,30,20);

        TextView email = new TextView(context);
        LinearLayout.LayoutParams paramsEmail = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        email.setLayoutParams(paramsEmail);
        // With isEmail true, the label is generic and a separate envelope row shows sEmail. With
        // isEmail false, sEmail is appended to the phone label after a space, and the envelope row
        // is built but never added.
        if (isEmail){
            email.setText(VS.Companion.getStringResource(R.string.lbl_verify_code));
        }else{
            String mgs = VS.Companion.getStringResource(R.string.lbl_verify_code_phone) +" " +sEmail;
            email.setText(mgs);
        }

        email.setTextSize(16);
        email.setTextColor(ContextCompat.getColor(context, R.color.txtHint));
        body.addView(email);
        LinearLayout linearSendMail = new LinearLayout(context);

        LinearLayout.LayoutParams paramsSendMail = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsSendMail.setMargins(0,30,0,0);
        linearSendMail.setOrientation(LinearLayout.HORIZONTAL);
        linearSendMail.setLayoutParams(paramsSendMail);

        ImageView imgMail = new ImageView(context);
        // The envelope icon is 38 by 38 raw pixels and is centred in its row.
        LinearLayout.LayoutParams paramsImgMail = new LinearLayout.LayoutParams(38, 38);

        // Thiết lập layout_gravity là center

        paramsImgMail.gravity = Gravity.CENTER;
        imgMail.setLayoutParams(paramsImgMail);
        imgMail.setImageResource(R.drawable.envelope);
        linearSendMail.addView(imgMail);

        TextView txtEmail = new TextView(context);
        LinearLayout.LayoutParams paramsEdtEmail = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsEdtEmail.setMargins(20,0,0,0);
        txtEmail.setLayoutParams(paramsEdtEmail);
        txtEmail.setText(sEmail);
        txtEmail.setTextSize(16);
        txtEmail.setTextColor(ContextCompat.getColor(context, R.color.txtGray));

        linearSendMail.addView(txtEmail);

        if (isEmail){
            body.addView(linearSendMail);
        }



        LinearLayout linearQuestionEmail = new LinearLayout(context);

        LinearLayout.LayoutParams paramslinearQuestionEmail = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramslinearQuestionEmail.setMargins(0,30,0,0);
        linearQuestionEmail.setOrientation(LinearLayout.HORIZONTAL);
        linearQuestionEmail.setLayoutParams(paramslinearQuestionEmail);

        TextView txtQuestionEmail = new TextView(context);
        txtQuestionEmail.setText(R.string.lbl_verify_code_popup);
        txtQuestionEmail.setTextSize(14);
        txtQuestionEmail.setTextColor(ContextCompat.getColor(context, R.color.txtGray));

        linearQuestionEmail.addView(txtQuestionEmail);

        TextView txtQuestionEmailRed = new TextView(context);
        txtQuestionEmailRed.setText("*");
        txtQuestionEmailRed.setTextSize(14);
        txtQuestionEmailRed.setTextColor(ContextCompat.getColor(context, R.color.txtRed));


        linearQuestionEmail.addView(txtQuestionEmailRed);

        body.addView(linearQuestionEmail);



        EditText edtEmail = new EditText(context);
        LinearLayout.LayoutParams paramsEdtEmailReal = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsEdtEmailReal.setMargins(0,20,0,20);
        edtEmail.setPadding(20,30,20,30);
        // Plain text input type, so the keyboard accepts letters as well as digits. The only check
        // the code makes on the value is the empty check at Finish.
        edtEmail.setInputType(InputType.TYPE_CLASS_TEXT);
        edtEmail.setLayoutParams(paramsEdtEmailReal);
        edtEmail.setHint(R.string.verify_code_placeholder);
        edtEmail.setTextSize(16);
        edtEmail.setHintTextColor(ContextCompat.getColor(context, R.color.txtHint));
        edtEmail.setBackgroundResource(R.drawable.bg_input_2);
        edtEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
        body.addView(edtEmail);

        TextView txtMessError = new TextView(context);
        LinearLayout.LayoutParams paramsTxtMessError = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The negative top margin pulls the error text 10 pixels up toward the field's 20-pixel
        // bottom margin.
        paramsTxtMessError.setMargins(0,-10,0,0);
        txtMessError.setLayoutParams(paramsTxtMessError);
        txtMessError.setText(R.string.err_verify_code);
        txtMessError.setTextSize(12);
        txtMessError.setVisibility(View.GONE);
        txtMessError.setTextColor(ContextCompat.getColor(context, R.color.red));

        edtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                txtMessError.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        body.addView(txtMessError);


        // On the Done action the keyboard is hidden and focus is cleared, and returning true
        // consumes the event. Any other action returns false, so the system handles it as usual.
        edtEmail.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Ẩn bàn phím
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Clear focus để thoát khỏi EditText
                v.clearFocus();
                return true;
            }
            return false;
        });

        LinearLayout linearLayoutBottom = new LinearLayout(context);
        LinearLayout.LayoutParams paramsLinearLayoutBottom = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutBottom.setLayoutParams(paramsLinearLayoutBottom);
        linearLayoutBottom.setOrientation(LinearLayout.HORIZONTAL);
        linearLayoutBottom.setPadding(0,20,0,20);
        linearLayoutBottom.setGravity(Gravity.CENTER);

        LinearLayout linearLayoutBottomLeft = new LinearLayout(context);
        LinearLayout.LayoutParams paramsLinearLayoutBottomLeft = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLinearLayoutBottomLeft.weight = 1;
        // The bottom bar's negative top margin shifts the resend text up by 16 pixels relative to
        // the Finish button beside it.
        paramsLinearLayoutBottomLeft.setMargins(0,-16,0,0);
        linearLayoutBottomLeft.setOrientation(LinearLayout.HORIZONTAL);
        linearLayoutBottomLeft.setLayoutParams(paramsLinearLayoutBottomLeft);

        TextView txtForgot = new TextView(context);
        LinearLayout.LayoutParams paramsTxtForgot = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtForgot.setLayoutParams(paramsTxtForgot);
        txtForgot.setText(R.string.btn_resend_code);
        txtForgot.setTextSize(16);
        txtForgot.setTextColor(ContextCompat.getColor(context, R.color.gray));
        linearLayoutBottomLeft.addView(txtForgot);

        TextView txtTimer = new TextView(context);
        LinearLayout.LayoutParams paramsTxtTimer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTxtTimer.setMargins(10,0,0,0);
        txtTimer.setTextSize(16);
        txtTimer.setTextColor(ContextCompat.getColor(context, R.color.green));
        txtTimer.setLayoutParams(paramsTxtTimer);
        // The countdown starts while the dialog is being built, so the resend text is gray and not
        // tappable for the first 60 seconds after the dialog opens.
        CountDown(context,txtTimer,txtForgot);
        linearLayoutBottomLeft.addView(txtTimer);

        // Taps are ignored while a countdown runs. Once it has finished, a tap restarts the
        // countdown, which sets isSendVerify back to false, and only then calls onResend. A second
        // quick tap is therefore ignored.
        linearLayoutBottomLeft.setOnClickListener(v -> {
            if (!isSendVerify){
                return;
            }
            CountDown(context,txtTimer,txtForgot);
            verifyCallback.onResend(sEmail);

        });


        linearLayoutBottom.addView(linearLayoutBottomLeft);
        Button btnFinish = new Button(context);
        LinearLayout.LayoutParams paramsBtnFinish = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsBtnFinish.setMargins(0,10,0,20);
        btnFinish.setLayoutParams(paramsBtnFinish);
        btnFinish.setText(R.string.btn_finish);
        btnFinish.setTextColor(Color.BLACK);
        btnFinish.setGravity(Gravity.CENTER);
        btnFinish.setAllCaps(false);
        btnFinish.setTextSize(16);
        btnFinish.setBackgroundResource(R.drawable.bg_primary_btn);
        // An empty code shows the error and returns. Otherwise the code, sEmail and this dialog go
        // to the callback, which has to dismiss the dialog itself, because this handler never
        // does.
        btnFinish.setOnClickListener(v -> {
            String code = edtEmail.getText().toString();
            if (code.isEmpty()){
                txtMessError.setVisibility(View.VISIBLE);
                return;
            }
            callback.conConfirmEmail(sEmail,code,confirmDialog);
        });
        linearLayoutBottom.addView(btnFinish);

        body.addView(linearLayoutBottom);


        // This sets the same dismiss-only behaviour that getConfirmDialog already gave the close
        // icon.
        btnClose.setOnClickListener(v -> confirmDialog.dismiss());

        // Cancelling here stops the countdown from updating views after the dialog has closed.
        // Only the timer stored in the static field at dismiss time is cancelled.
        confirmDialog.setOnDismissListener( dialogInterface -> {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

        });

        confirmDialog.show();
    }

    /**
     * Shared header setup: a new dialog with the given title and a close icon that dismisses it.
     * The close icon is hidden only when isOnClickBtn is false, and every caller here passes true.
     */
    private static Dialog getConfirmDialog(Context context, String texTitle,boolean iSShow, boolean isOnClickBtn) {
        Dialog confirmDialog = getDialog(context);

        TextView title = confirmDialog.findViewById(R.id.dialog_header_title);
        ImageView btnClose = confirmDialog.findViewById(R.id.dialog_header_close);
        btnClose.setOnClickListener(v -> confirmDialog.dismiss());

        title.setText(texTitle);
        if (!isOnClickBtn){
            btnClose.setVisibility(View.GONE);
        }

        return confirmDialog;
    }

    private static Dialog getDialog(Context context) {
        // A new Dialog is built on every call, so nothing is reused between calls; the
        // CustomAlertDialog style supplies the window theme.
        Dialog dialog = new Dialog(context, R.style.CustomAlertDialog);
        dialog.setContentView(R.layout.dialog_custom);
        // Cancelable lets the back key close the dialog, which still runs its dismiss listener.
        // Turning off cancel-on-outside-touch means taps outside the dialog do nothing.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        // requireNonNull throws right away if the dialog has no window. The transparent window
        // background lets the layout's own background shape show.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    /**
     * Starts a new 60-second countdown: resend is disabled and grayed, and the timer label shows
     * the seconds left. When the countdown finishes, the label hides, the resend text turns green
     * and resend is allowed. The new timer replaces the reference in countDownTimer.
     */
    private static void CountDown(Context context,TextView txtTimer,TextView txtGray) {
        isSendVerify = false;
        txtGray.setTextColor(ContextCompat.getColor(context, R.color.txtGray));
        txtTimer.setVisibility(View.VISIBLE);

        // 60 * 1000 = 60000 milliseconds in total, with onTick called about every 1000
        // milliseconds.
        Integer timerDuration = 60 * 1000;
        countDownTimer = new CountDownTimer(timerDuration, 1000) {
            @Override
            public void onTick(long l) {
                // Integer division rounds down, so 59400 ms left shows as "(59)" and 1500 ms left
                // shows as "(1)".
                long seconds = l / 1000;
                String timerText = "("+seconds+")";

                // When less than a second is left the result is 0. The label keeps its last text,
                // "(1)", until onFinish hides it.
                if (seconds >= 1) {
                    txtTimer.setText(timerText);
                }
            }

            @Override
            public void onFinish() {
                // onFinish hides the timer, turns the resend text green and sets the flag, which
                // is the only place resend becomes allowed again.
                txtTimer.setVisibility(View.GONE);
                txtGray.setTextColor(ContextCompat.getColor(context, R.color.green));
                isSendVerify = true;
            }
        }.start();
    }
}
