/*
 * A draggable image button that opens the profile through VS.Companion.doShowProfile when tapped.
 * Its touch listener moves the view with the finger inside the display bounds. On release after a
 * drag, it slides the view sideways to the nearer edge, and a release within 10 px of the press
 * counts as a click. The drag offset and press position are shared across the DOWN, MOVE and UP
 * events, so each gesture depends on its own ACTION_DOWN setting them.
 */
package vn.garritia.sdk.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;

public class FloatingButton extends AppCompatImageView implements View.OnTouchListener {

    private float dX, dY;
    private float downRawX, downRawY;
    private int lastAction = 0;
    private int screenWidth = 0;
    Activity mActivity;

    public FloatingButton(@NonNull Context context) {
        super(context);
        // The context must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) context;
        init();
    }

    public FloatingButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mActivity = (Activity) context;
        init();
    }

    public FloatingButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mActivity = (Activity) context;
        init();
    }

    private void init() {
        setImageResource(R.drawable.ic_floating_btn_rgs);
        setOnClickListener(v -> VS.Companion.doShowProfile(mActivity));
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The screen width is read once, on the first touch, and is only used for edge snapping.
        if (screenWidth == 0) {
            screenWidth = getResources().getDisplayMetrics().widthPixels;
        }

        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();

                // This is the offset from finger to view origin. For example, a view at x 100
                // pressed at raw x 130 gives -30, so a move to raw x 400 places the view at 370.
                dX = v.getX() - downRawX;
                dY = v.getY() - downRawY;
                lastAction = MotionEvent.ACTION_DOWN;
                // DOWN is consumed, so the click listener fires only through performClick on UP.
                return true;

            case MotionEvent.ACTION_MOVE:

                int viewWidth = v.getWidth();
                int viewHeight = v.getHeight();

                int displayWidth = getResources().getDisplayMetrics().widthPixels;
                int displayHeight = getResources().getDisplayMetrics().heightPixels;

                float newX = event.getRawX() + dX;
                float newY = event.getRawY() + dY;

                // The position is clamped so the whole view stays on the display, with x between 0
                // and the display width minus the view width.
                newX = Math.max(0, newX);
                newX = Math.min(displayWidth - viewWidth, newX);

                newY = Math.max(0, newY);
                newY = Math.min(displayHeight - viewHeight, newY);

                v.animate()
                        .x(newX)
                        .y(newY)
                        .setDuration(0)
                        .start();

                lastAction = MotionEvent.ACTION_MOVE;
                return true;

            case MotionEvent.ACTION_UP:
                if (lastAction == MotionEvent.ACTION_MOVE) {
                    float targetX;
                    // For example, with a 1080 px screen the center is 540. A view left at x 600
                    // slides to 1080 minus its width, and one at x 300 slides to 0.
                    int centerX = screenWidth / 2;

                    if (v.getX() < centerX) {
                        targetX = 0;
                    } else {
                        targetX = screenWidth - v.getWidth();
                    }

                    v.animate()
                            .x(targetX)
                            .setDuration(300)
                            .start();
                }

                float upRawX = event.getRawX();
                float upRawY = event.getRawY();
                float deltaX = upRawX - downRawX;
                float deltaY = upRawY - downRawY;
                // Both axes must move less than 10 px. This is checked even after a drag, so a
                // drag that ends near its start both snaps and clicks.
                if (Math.abs(deltaX) < 10 && Math.abs(deltaY) < 10) {
                    return performClick();
                }
                return true;

            default:
                return false;
        }
    }
}
