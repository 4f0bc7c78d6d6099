package vn.garritia.sdk.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import vn.garritia.sdk.R;
import vn.garritia.sdk.ui.widget.CustomEditText;

/**
 * A base class for validation utilities that provides common functionality for validating user input fields.
 * This class handles basic validation logic for EditText and TextView elements, including empty field checking,
 * text change handling, and error state management.
 */
public abstract class BaseValidateUtils {
    /**
     * Checks if a field is empty after trimming whitespace
     * 
     * @param text The string to check
     * @return true if the field is empty after trimming whitespace
     */
    protected boolean isFieldEmpty(String text) {
        // Whitespace-only input counts as empty. A null argument throws NullPointerException.
        return text.trim().isEmpty();
    }

    /**
     * Sets up text change listeners for input fields to clear error states when text changes
     * 
     * @param edt The EditText field to monitor
     * @param err The error TextView associated with the field
     */
    protected void onTextChange(final TextView edt, final TextView err) {
        // Each call adds one more watcher, so calling it twice for a field attaches two.
        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any text change, typed or set from code, resets the normal border and hides the
                // label until validation runs again.
                edt.setBackgroundResource(R.drawable.edittext_border);
                err.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }


    /**
     * Displays or clears an error message for a CustomEditText field
     * 
     * @param error True to display the error, false to clear it
     * @param view The CustomEditText field
     * @param err The error TextView
     * @param msg The error message to display
     * @return The error state (true if error is present)
     */
    protected boolean isError(boolean error, CustomEditText view, TextView err, String msg) {
        if (error) {
            err.setText(msg);
            view.setBackgroundResource(R.drawable.edittext_border_err);
            err.setVisibility(View.VISIBLE);
            return true;
        }

        // setBackgroundResource can replace the view's padding with the drawable's own, so the
        // current padding is read first and put back after.
        int padding_start = view.getPaddingStart();
        int padding_top = view.getPaddingTop();
        int padding_end = view.getPaddingEnd();
        int padding_bottom = view.getPaddingBottom();

        view.setBackgroundResource(R.drawable.edittext_border);

        view.setPaddingRelative(padding_start, padding_top, padding_end, padding_bottom);
        // Clearing the error also leaves the field clickable and focusable, including in touch
        // mode.
        view.setClickable(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        err.setVisibility(View.GONE);
        return false;
    }

    /**
     * Displays or clears an error message for a TextView field
     * 
     * @param error True to display the error, false to clear it
     * @param view The TextView field
     * @param err The error TextView
     * @param msg The error message to display
     * @return The error state (true if error is present)
     */
    protected boolean isError(boolean error, TextView view, TextView err, String msg) {
        // A field whose static type is TextView reaches this overload even when it is a
        // CustomEditText at runtime, because Java picks overloads by static type. Padding and
        // focus are not touched here.
        if (error) {
            err.setText(msg);
            view.setBackgroundResource(R.drawable.edittext_border_err);
            err.setVisibility(View.VISIBLE);
            return true;
        }

        view.setBackgroundResource(R.drawable.edittext_border);
        err.setVisibility(View.GONE);
        return false;
    }

    /**
     * Displays or clears an error message for a LinearLayout container
     * 
     * @param error True to display the error, false to clear it
     * @param view The LinearLayout container
     * @param err The error TextView
     * @param msg The error message to display
     * @return The error state (true if error is present)
     */
    protected boolean isError(boolean error, LinearLayout view, TextView err, String msg) {
        if (error) {
            err.setText(msg);
            view.setBackgroundResource(R.drawable.edittext_border_err);
            err.setVisibility(View.VISIBLE);
            return true;
        }

        view.setBackgroundResource(R.drawable.edittext_border);
        err.setVisibility(View.GONE);
        return false;
    }


    /**
     * Subclasses attach the clear-on-edit watchers here. Each call adds watchers again.
     */
    public abstract void initValidate();

    /**
     * Returns true only when every field passes.
     */
    public abstract boolean isValidate();
}
