/*
 * A confirmation dialog that shows a text passed in through its arguments, with a close icon, an
 * optional Cancel button and an OK button. newInstance stores the content and both callbacks.
 * onCreate makes the dialog non-cancelable and onCreateDialog drops the title. onCreateView and
 * onViewCreated inflate the layout, size it to the screen width and wire the buttons. Close and
 * Cancel dismiss the dialog and then notify the cancel callback, while OK hands the fragment to
 * the confirm callback.
 */
package vn.garritia.sdk.ui.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import vn.garritia.sdk.R;
import vn.garritia.sdk.ui.listener.DialogCallback;
import vn.garritia.sdk.ui.listener.DialogCancelCallback;
import vn.garritia.sdk.utils.Utils;

public class CustomDialogFragment extends DialogFragment {

  /**
   * Receives OK presses. When this is null, OK only dismisses.
   */
  private DialogCallback mCallback;
  /**
   * When this is null, the Cancel button is hidden, but the close icon still dismisses.
   */
  private DialogCancelCallback mCancelCallback;
  private static CustomDialogFragment instance;
  /**
   * The content goes into the arguments bundle, so a recreated dialog shows it again; the callbacks
   * belong to this instance only and are not restored with it.
   */
  public static CustomDialogFragment newInstance(String content, DialogCallback callback,
      DialogCancelCallback cancelCallback) {
    CustomDialogFragment fragment = new CustomDialogFragment();
    Bundle args = new Bundle();
    fragment.mCallback = callback;
    fragment.mCancelCallback = cancelCallback;
    args.putString("content", content);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public int getTheme() {
    return R.style.CustomDialog;
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Back presses and touches outside the dialog do not close it, so it closes only through the
    // close icon, Cancel, or OK (or the confirm callback).
    setCancelable(false);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // The window feature must be requested before the dialog gets its content, which is set later
    // when the fragment's view is attached.
    dialog.requestWindowFeature(STYLE_NO_TITLE);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.custom_confirm, container, false);
    ImageView closeIcon = rootView.findViewById(R.id.dialog_header_close);

    // Dismiss runs first, so the cancel callback runs with the dialog already closing.
    closeIcon.setOnClickListener(view -> {
      dismiss();
      if (mCancelCallback != null) {
        mCancelCallback.onCancel();
      }
    });

    return rootView;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // 380 dp is used for screens wider than 411 dp. Screens up to 320 dp get 280 dp and screens up
    // to 360 dp get 320 dp. Screens up to 411 dp keep a 44 dp margin, so a 400 dp screen gives 356
    // dp.
    int widthDp = 380;
    int screenW = Utils.getScreenWidthDp();

    if (screenW <= 320) {
      widthDp = 280;
    } else if (screenW <= 360) {
      widthDp = 320;
    } else if (screenW <= 411) {
      widthDp = screenW - 44;
    }

    // If the view has no params yet, as when it is inflated without a parent, new ones are built
    // with wrap-content height.
    if (view.getLayoutParams() != null) {
      ViewGroup.LayoutParams params = view.getLayoutParams();
      params.width = Utils.dpToPx(widthDp);
      view.setLayoutParams(params);
    } else {
      view.setLayoutParams(new ViewGroup.LayoutParams(
          Utils.dpToPx(widthDp),
          ViewGroup.LayoutParams.WRAP_CONTENT
      ));
    }

    TextView content = view.findViewById(R.id.dialog_content);
    // newInstance always sets the arguments, so requireArguments does not throw for dialogs made
    // through it.
    content.setText(requireArguments().getString("content"));

    Button btnCancel = view.findViewById(R.id.btn_cancel);
    // Without a cancel callback, the dialog shows OK as its only button.
    if (mCancelCallback == null) {
      btnCancel.setVisibility(View.GONE);
    }

    btnCancel.setOnClickListener(v -> {
      dismiss();
      if (mCancelCallback != null) {
        mCancelCallback.onCancel();
      }
    });

    Button btnOk = view.findViewById(R.id.btn_ok);
    // OK does not dismiss. The callback gets "confirm" and this fragment and must close it itself;
    // a recreated dialog has no callback, and OK then just closes it.
    btnOk.setOnClickListener(v -> {
      if (mCallback != null) {
        mCallback.onConfirm("confirm",this);
      } else {
        dismiss();
      }
    });
  }
}
