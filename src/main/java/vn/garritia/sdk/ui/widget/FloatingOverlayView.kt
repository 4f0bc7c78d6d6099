/*
 * Shows a full-size overlay holding one 60dp image button that can be dragged and tapped. The
 * container itself is not clickable, its touch listener returns false, and it neither intercepts
 * nor consumes touch events, so it does not keep touches for itself. Only the image view's
 * listener consumes gestures: dragging moves the button by rewriting its left and top margins, and
 * a short press without movement is turned into performClick, which runs the logging click
 * listener.
 */
package vn.garritia.sdk.ui.widget

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import vn.garritia.sdk.R

class FloatingOverlayView(context: Context) : FrameLayout(context) {

    private var lastX = 0
    private var lastY = 0
    private val imageView: AppCompatImageView
    private var initialTouchX = 0f
    private var initialTouchY = 0f

    init {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        isClickable = false
        isFocusable = false
        setOnTouchListener { _, _ ->
            false
        }

        // The button's position is held only in its margins, starting 100dp from the top and 1dp
        // from the start edge; the drag code later overwrites these same margins.
        imageView = AppCompatImageView(context).apply {
            val params = LayoutParams(
                dpToPx(60),
                dpToPx(60)
            ).apply {
                gravity = Gravity.START or Gravity.TOP
                topMargin = dpToPx(100)
                leftMargin = dpToPx(1)
            }
            layoutParams = params

            setImageResource(R.drawable.ic_floating_btn_rgs)

            setOnClickListener {
                Log.d("VIHUB", "Floating button clicked")
            }
        }
        imageView.setOnTouchListener(object : OnTouchListener {
            // This state belongs to one gesture: the press time, the margins at the press, the raw
            // touch point, and whether the finger passed the movement threshold.
            var downTime = 0L
            var startX = 0
            var startY = 0
            var touchX = 0f
            var touchY = 0f
            var moved = false

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // The cast needs the parent's params to be MarginLayoutParams, which
                // FrameLayout.LayoutParams are.
                val layoutParams = v.layoutParams as ViewGroup.MarginLayoutParams

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downTime = System.currentTimeMillis()
                        // Each move is offset from these saved margins rather than added step by
                        // step, so rounding cannot build up during a drag.
                        startX = layoutParams.leftMargin
                        startY = layoutParams.topMargin
                        // Raw coordinates are relative to the screen, so they do not shift when
                        // the view moves under the finger.
                        touchX = event.rawX
                        touchY = event.rawY
                        moved = false
                        return true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.rawX - touchX
                        val dy = event.rawY - touchY
                        // 25 is a squared distance, so the threshold is 5px: dx=3 and dy=4 give
                        // exactly 25 and still count as a tap, while dx=4 and dy=4 give 32 and
                        // mark a drag.
                        if (dx * dx + dy * dy > 25f) moved = true
                        // The margins follow the finger even below the threshold, so small jitter
                        // still moves the button slightly.
                        layoutParams.leftMargin = (startX + dx).toInt()
                        layoutParams.topMargin = (startY + dy).toInt()
                        // Assigning the params again requests a new layout so the new margins take
                        // effect.
                        v.layoutParams = layoutParams
                        return true
                    }

                    MotionEvent.ACTION_UP -> {
                        val duration = System.currentTimeMillis() - downTime

                        // A press of 150ms that never passed 5px clicks, while a 250ms hold or any
                        // drag does not.
                        if (!moved && duration < 200) {
                            v.performClick()
                        }
                        return true
                    }

                    else -> return false
                }
            }
        })

        addView(imageView)
    }

    /**
     * The result is truncated toward zero, so 60dp at density 2.75 becomes 165px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    /**
     * The container never intercepts, so the image view always gets its own gesture stream.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }

}
