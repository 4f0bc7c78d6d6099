/*
 * Helpers for soft-keyboard handling and a password field. setupKeyboard installs an insets
 * listener that pads a view above the keyboard in landscape, using this class's dpToPx.
 * showOrHidePass sets the field's icons and a touch listener that toggles between hidden and
 * visible password input when the end icon is tapped. hideKeyboard closes the keyboard for an
 * Activity's window.
 */
package vn.garritia.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import vn.garritia.sdk.R;

public final class ViewUtils {

    public static void setupKeyboard(Context context, View view, View viewToPad) {
        // The listener runs on every insets change, so the padding follows the keyboard as it
        // opens and closes. Example: a 700 px keyboard at density 3 in landscape gives 700 - 180 =
        // 520 px of bottom padding. In portrait, or with the keyboard closed, all four paddings
        // are reset to zero. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            if (viewToPad != null) {
                int keyboardHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                int orientation = context.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && keyboardHeight > 0) {
                    viewToPad.setPadding(0, 0, 0, keyboardHeight - dpToPx(60));
                } else {
                    viewToPad.setPadding(0, 0, 0, 0);
                }
            }
            return insets;
        });
    }

    public static int dpToPx(int dp) {
        // Uses the system density and rounds rather than truncating.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Takes the decor view's token, so it does not depend on which view has focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void showOrHidePass(EditText edt, Activity activity) {
        Drawable showPass = ContextCompat.getDrawable(activity, R.drawable.ic_show_pass);
        Drawable hidePass = ContextCompat.getDrawable(activity, R.drawable.ic_hide_pass);
        Drawable lock = ContextCompat.getDrawable(activity, R.drawable.ic_lock);
        if (showPass != null) {
            // The 40 by 40 bounds are raw pixels, not scaled by density.
            showPass.setBounds(0, 0, 40, 40);
        }
        if (hidePass != null) {
            hidePass.setBounds(0, 0, 40, 40);
        }
        lock.setBounds(0, 0, 40, 40);
        // The end icon starts as the show icon, which matches a field that starts hidden.
        edt.setCompoundDrawables(lock, null, showPass, null);

        edt.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float x = event.getRawX();
                int[] location = new int[2];
                edt.getLocationOnScreen(location);
                int locationX = location[0];
                int drawableWidth = edt.getCompoundDrawables()[2].getBounds().width();
                // Only ACTION_UP is checked. The tap's raw x, shifted by the field's screen left
                // plus the icon width and 30 px of slack, is compared with the field's right edge,
                // so only taps near the end icon toggle.
                int drawableStart = locationX - (drawableWidth + 30);
                if (x - drawableStart >= edt.getRight() - drawableWidth) {
                    // Flips between the two input types and swaps the end icon to match; the lock
                    // stays at the start.
                    if (edt.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                        edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        edt.setCompoundDrawablesRelative(lock, null, hidePass, null);
                    } else {
                        edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        edt.setCompoundDrawablesRelative(lock, null, showPass, null);
                    }
                    // Moves the cursor to the end of the text after the toggle; returning true
                    // consumes the release, and any other touch returns false and gets normal
                    // handling.
                    edt.setSelection(edt.getText().length());
                    return true;
                }
            }
            return false;
        });
    }
}
