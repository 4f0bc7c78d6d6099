/*
 * Shows a long toast built from a custom layout, with a success or failure icon and the message,
 * placed at the top center. The toast sits lower from the top in portrait than in landscape.
 */
package vn.garritia.sdk.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import vn.garritia.sdk.R;

public class CustomToast {

  public static final Integer SUCCESS = 1;
  public static final Integer ERROR = 2;

  public static void showToast(Context context, String message, int type) {
    LayoutInflater inflater = LayoutInflater.from(context);
    View layout = inflater.inflate(R.layout.custom_toast, null);
    // Elevation is given in pixels here.
    layout.setElevation(26);

    ImageView icon = layout.findViewById(R.id.toast_image);
    // type is compared to SUCCESS by value after unboxing. Any value other than 1, including
    // ERROR, shows the failure icon.
    if (type == SUCCESS) {
      icon.setImageResource(R.drawable.ic_toast_scc);
    } else {
      icon.setImageResource(R.drawable.ic_toast_fail);
    }
    TextView txt = layout.findViewById(R.id.toast_text);
    txt.setText(message);

    // Offsets are in pixels from the top: 72 in portrait and 64 in landscape.
    int verticalOffset = 72;
    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      verticalOffset = 64;
    }

    Toast toast = new Toast(context);
    toast.setDuration(Toast.LENGTH_LONG);
    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, verticalOffset);
    toast.setView(layout);
    toast.show();
  }
}
