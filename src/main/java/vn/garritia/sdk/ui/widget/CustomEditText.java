/*
 * An edit text with a fixed look: white 14 sp text, a selector background, a fixed 40 dp height,
 * and optional 16 dp start and end icons read from XML attributes. In password mode, the end icon
 * is an eye, and tapping its area toggles between masked and plain text. showError adds
 * state_activated to the drawable state, and the next text change removes it. When there is no
 * error, that state is filtered out. The Done key hides the keyboard and clears focus.
 */
package vn.garritia.sdk.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import vn.garritia.sdk.R;

public class CustomEditText extends AppCompatEditText {
  private Drawable prefixDrawable, suffixDrawable;
  private boolean isPassword = false;
  private boolean passwordVisible = false;
  /**
   * Icon sizes are fixed at 16 dp square, and updateDrawables applies them to both icons on every
   * call.
   */
  private int iconWidth = dpToPx(16);
  private int iconHeight = dpToPx(16);
  private Drawable iconPasswordOn, iconPasswordOff;
  /**
   * This is shown to drawables as state_activated through onCreateDrawableState, which drawables
   * such as the background can react to.
   */
  private boolean hasError = false;

  public CustomEditText(Context context) {
    super(context);
    init(context, null);
  }

  public CustomEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    int dp8 = dpToPx(8);
    setPadding(dp8, 0, dp8, 0);

    setCompoundDrawablePadding(dpToPx(8));
    setGravity(Gravity.CENTER_VERTICAL);

    Drawable defaultBg = ContextCompat.getDrawable(context, R.drawable.bg_edittext_selector);
    setBackground(defaultBg);

    // ==== STYLE TEXT === //
    setTextColor(Color.WHITE);
    // This is the same grey that setEnabled uses for disabled text.
    setHintTextColor(0xFFA6A7A7);
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomEditText);

      isPassword = a.getBoolean(R.styleable.CustomEditText_is_password, false);
      // -1 marks an attribute that was not given.
      int prefixIconRes = a.getResourceId(R.styleable.CustomEditText_prefix_icon, -1);
      int suffixIconRes = a.getResourceId(R.styleable.CustomEditText_suffix_icon, -1);

      int passwordIconOn = a.getResourceId(R.styleable.CustomEditText_icon_password_on, -1);
      int passwordIconOff = a.getResourceId(R.styleable.CustomEditText_icon_password_off, -1);
      if (prefixIconRes != -1) {
        setPrefixIcon(prefixIconRes);
      }

      // In password mode the end slot belongs to the eye icon, so a suffix_icon attribute is
      // ignored.
      if (suffixIconRes != -1 && !isPassword) {
        setSuffixIcon(suffixIconRes);
      }

      if (isPassword) {
        // When no eye icons are given, the built-in open and closed eye drawables are used.
        iconPasswordOn = getMutatedDrawable(
            (passwordIconOn == -1) ? R.drawable.ic_eye_open_2 : passwordIconOn
        );
        iconPasswordOff = getMutatedDrawable(
            (passwordIconOff == -1) ? R.drawable.ic_eye_close_2 : passwordIconOff
        );
        // Password fields start masked, showing the closed-eye icon.
        passwordVisible = false;
        setTransformationMethod(PasswordTransformationMethod.getInstance());
        suffixDrawable = iconPasswordOff;
      }

      a.recycle();
    }

    updateDrawables();

    setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    // This runs the override with the current state, so the text color matches enabled or disabled
    // from the start.
    setEnabled(isEnabled());

    this.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        // Any edit clears a shown error.
        if (hasError) {
          hasError = false;
          refreshDrawableState();
        }
      }
    });

    setOnFocusChangeListener((view, hasFocus) -> {
      if (!hasError) {
        refreshDrawableState();
      }
    });

    setOnEditorActionListener((textView, actionId, event) -> {
      // Only Done is consumed. Other actions return false, so the default handling still runs.
      boolean isDoneAction = (actionId == EditorInfo.IME_ACTION_DONE);
      if (isDoneAction) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        clearFocus();
        return true;
      }
      return false;
    });
  }
  /**
   * mutate gives this view its own drawable state, so bounds set here do not change other users of
   * the same resource.
   */
  private Drawable getMutatedDrawable(int resId) {
    Drawable icon = ContextCompat.getDrawable(getContext(), resId);
    if (icon != null) {
      return icon.mutate();
    }
    return null;
  }


  private void togglePasswordVisibility() {
    // The cursor position is saved before the change and restored after it.
    int selection = getSelectionEnd();

    if (!passwordVisible) {
      setTransformationMethod(null);
      suffixDrawable = iconPasswordOn;
    } else {
      setTransformationMethod(PasswordTransformationMethod.getInstance());
      suffixDrawable = iconPasswordOff;
    }
    passwordVisible = !passwordVisible;

    updateDrawables();

    setSelection(selection);
  }

  private void updateDrawables() {
    if (prefixDrawable != null) {
      prefixDrawable.setBounds(0, 0, iconWidth, iconHeight);
    }
    if (suffixDrawable != null) {
      suffixDrawable.setBounds(0, 0, iconWidth, iconHeight);
    }
    // Relative placement puts the prefix at the start and the suffix at the end, which swap sides
    // in right-to-left layouts.
    setCompoundDrawablesRelative(prefixDrawable, null, suffixDrawable, null);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    updateDrawables();
    super.onDraw(canvas);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

      this.setTextColor(enabled ? Color.WHITE : 0xFFA6A7A7);
      this.setHintTextColor(0xFFA6A7A7);
  }

  public void setPrefixIcon(int resId) {

    prefixDrawable = getMutatedDrawable(resId);
    if (prefixDrawable != null) {
      prefixDrawable.setBounds(0, 0, iconWidth, iconHeight);
    }
    updateDrawables();
  }

  public void setSuffixIcon(int resId) {
    // A resId of zero or less removes the end icon.
    if (resId <= 0) {
      suffixDrawable = null;
    } else {
      suffixDrawable = getMutatedDrawable(resId);
      if (suffixDrawable != null) {
        suffixDrawable.setBounds(0, 0, iconWidth, iconHeight);
      }
    }

    updateDrawables();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // On ACTION_UP, a tap in the icon-wide strip just inside the end padding toggles visibility.
    // The event becomes CANCEL and super is skipped, so the tap doesn't go on to the normal text
    // handling.
    if (isPassword && event.getAction() == MotionEvent.ACTION_UP) {
      if (suffixDrawable != null) {
        int x = (int) event.getX();
        // The suffix is placed relatively, so in a right-to-left layout it sits inside the left
        // padding.
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // For example, at density 3 the icon is 48 px and the end padding is 24 px. A 600 px wide
        // field then toggles on taps where x is from 528 to 576.
        int drawableStart = rtl ? getPaddingLeft() : getWidth() - getPaddingRight() - iconWidth;
        int drawableEnd = rtl ? getPaddingLeft() + iconWidth : getWidth() - getPaddingRight();

        if (x >= drawableStart && x <= drawableEnd) {
          togglePasswordVisibility();
          event.setAction(MotionEvent.ACTION_CANCEL);
          return false;
        }
      }
    }

    return super.onTouchEvent(event);
  }

  private int dpToPx(int dp) {
    float density = getResources().getDisplayMetrics().density;
    // Rounds to the nearest pixel. For example, 8 dp at density 1.33 gives 10.64 + 0.5, which
    // becomes 11.
    return (int) (dp * density + 0.5f);
  }

  @Override
  protected int[] onCreateDrawableState(int extraSpace) {
    // One extra slot is reserved because mergeDrawableStates writes state_activated into the
    // array's free space.
    final int[] states =
        super.onCreateDrawableState(extraSpace + 1);

    if (hasError) {
      return mergeDrawableStates(states, new int[]{android.R.attr.state_activated});
    } else {
      // Without an error, state_activated is removed even if it came from setActivated, so that
      // look appears only for errors.
      int errorStatesCount = 0;
      for (int state : states) {
        if (state == android.R.attr.state_activated) {
          errorStatesCount++;
        }
      }

      if (errorStatesCount == 0) return states;

      // For example, five states with one activated entry give a four-element copy without it.
      int[] filteredStates = new int[states.length - errorStatesCount];
      int index = 0;

      for (int state : states) {
        if (state != android.R.attr.state_activated) {
          filteredStates[index++] = state;
        }
      }

      return filteredStates;
    }
  }

  public void showError(boolean show) {
    hasError = show;
    refreshDrawableState();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The height is forced to exactly 40 dp, whatever the parent or layout_height asks for.
    int height = dpToPx(40);
    int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
    super.onMeasure(widthMeasureSpec, heightSpec);
  }
}
