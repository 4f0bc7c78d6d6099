/*
 * Shows a draggable age-rating bubble as an application window over the current Activity, and only
 * while the "show_age_play_time" preference is not "false". showBubble inflates the layout, places
 * it near the top right, wires a gesture detector for taps and a touch listener for drags, then
 * adds it through that Activity's WindowManager. attachActivity and showBubble both move the
 * bubble when a different Activity is passed in. The view, its layout params, the attached
 * Activity and its WindowManager are shared mutable state, and every window add, update or remove
 * runs on the main thread. init must be called before getInstance.
 */
package vn.garritia.sdk.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import vn.garritia.sdk.R
import vn.garritia.sdk.VS
import vn.garritia.sdk.data.local.PreferenceUtils

class FloatingAgeManagerSingleton private constructor() {

    /**
     * Read once at construction; every flag here is stored as a string and compared with the
     * literals "true" and "false".
     */
    private val vsPrefs: PreferenceUtils = VS.getInstance().pref
    private var bubbleView: View? = null
    /**
     * Assigned only in showBubble; the touch listener and snapToEdge read it and exist only after
     * that assignment.
     */
    private lateinit var layoutParams: WindowManager.LayoutParams
    /**
     * Set to true only after addView succeeds, and it picks which of showBubble's three branches
     * runs.
     */
    private var isBubbleViewAddedToWindow = false
    private lateinit var gestureDetector: GestureDetector

    private var attachedActivityContext: Context? = null
    private var attachedWindowManager: WindowManager? = null

    /**
     * Drag anchors captured on ACTION_DOWN. ACTION_MOVE adds the finger's raw movement to them:
     * window x 500, down at rawX 520, move to rawX 400 gives x 380.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f

    /**
     * Runs the block inline on the main thread, otherwise posts it, so a caller on another thread
     * returns before the change has happened.
     */
    private fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post(block)
        }
    }

    /**
     * Records the Activity and its WindowManager without showing anything, unless a bubble is
     * already shown in another Activity, in which case the bubble is moved there instead.
     */
    fun attachActivity(activityContext: Context) {
        // Non-Activity contexts and finishing or destroyed Activities are rejected because their
        // windows cannot host the bubble.
        if (activityContext !is Activity || activityContext.isFinishing || activityContext.isDestroyed) {
            Log.e(
                "VIHUB",
                "FloatingAgeManager->Provided context for attachment is not a valid Activity. Skipping attachment."
            )
            return
        }

        // A bubble still attached to a different Activity is removed from that Activity's window
        // and shown again in this one.
        if (this.attachedActivityContext != activityContext) {
            if (isBubbleViewAddedToWindow) {
                Log.d(
                    "VIHUB",
                    "FloatingAgeManager->Activity context changed. Moving bubble to the new Activity."
                )
                removeBubbleInternal()
                isBubbleViewAddedToWindow = false
                showBubble(activityContext)
                return
            }
        }
        this.attachedActivityContext = activityContext
        this.attachedWindowManager =
            activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        Log.d(
            "VIHUB",
            "FloatingAgeManager->Attached to Activity: ${activityContext::class.java.simpleName}"
        )
    }

    /**
     * Unlike destroy, this also drops the Activity and WindowManager references, so drag updates
     * reach no window until showBubble sets them again.
     */
    private fun removeBubbleInternal() {
        runOnUiThread {
            try {
                // The view is removed only while attached; the state is cleared either way, since a
                // destroyed Activity's window has already dropped the view.
                if (bubbleView?.windowToken != null && attachedWindowManager != null) {
                    attachedWindowManager?.removeView(bubbleView)
                }
                bubbleView = null
                isBubbleViewAddedToWindow = false
                attachedActivityContext = null
                attachedWindowManager = null
                Log.d("VIHUB", "FloatingAgeManager->Bubble internal removed.")
            } catch (e: Exception) {
                Log.e(
                    "VIHUB",
                    "FloatingAgeManager->Error internal remove view layout: ${e.message}"
                )
            }
        }
    }

    fun removeBubble() {
        removeBubbleInternal()
        Log.d("VIHUB", "FloatingAgeManager->Public removeBubble called.")
    }

    fun showBubble(activityContext: Context) {
        // Any stored value other than "false" lets the bubble show; a missing key defaults to
        // "false" and keeps it hidden.
        if (vsPrefs.getString("show_age_play_time", "false") == "false") {
            return
        }

        if (activityContext !is Activity || activityContext.isFinishing || activityContext.isDestroyed) {
            Log.e(
                "VIHUB",
                "FloatingAgeManager->Provided context is not a valid Activity. Cannot show bubble."
            )
            return
        }

        runOnUiThread {
            // Not added: build and add a new bubble. Added to another Activity: move it. Added to
            // this Activity: only make it visible.
            if (!isBubbleViewAddedToWindow) {
                // A view that still holds a window token while the flag says it is not added is
                // removed first, so it does not stay on screen next to the new one.
                if (bubbleView != null && bubbleView?.windowToken != null && this.attachedWindowManager != null) {
                    try {
                        this.attachedWindowManager?.removeViewImmediate(bubbleView)
                        Log.d(
                            "VIHUB",
                            "FloatingAgeManager->Removed stale bubble view before re-add."
                        )
                    } catch (e: Exception) {
                        Log.e(
                            "VIHUB",
                            "FloatingAgeManager->Error removing stale bubble view: ${e.message}"
                        )
                    }
                }

                this.attachedActivityContext = activityContext
                this.attachedWindowManager =
                    activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

                // Inflated with no parent, so its window placement comes only from the
                // layoutParams built below.
                bubbleView = LayoutInflater.from(this.attachedActivityContext)
                    .inflate(R.layout.bubble_button_age, null)

                bubbleView?.setPadding(20, 0, 20, 0)

                // TYPE_APPLICATION ties the bubble to the Activity's window rather than a system
                // overlay, and FLAG_NOT_FOCUSABLE leaves key input with the Activity.
                val type =
                    WindowManager.LayoutParams.TYPE_APPLICATION
                val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

                layoutParams = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    flags,
                    PixelFormat.TRANSLUCENT
                ).apply {
                    // With TOP|START gravity, x and y are offsets from the top-left corner.
                    gravity = Gravity.TOP or Gravity.START
                }

                this.attachedWindowManager =
                    activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val displayMetrics = DisplayMetrics()

                val screenWidth: Int
                // From API 30 the width comes from the current window bounds, and is 0 if no
                // WindowManager is held; older releases use the display metrics.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    screenWidth =
                        this.attachedWindowManager?.currentWindowMetrics?.bounds?.width() ?: 0
                } else {
                    @Suppress("DEPRECATION")
                    this.attachedWindowManager?.defaultDisplay?.getMetrics(displayMetrics)
                    screenWidth = displayMetrics.widthPixels
                }

                // On a 1080 px wide screen the bubble starts at x 1020 and 30 dp from the top.
                layoutParams.x = screenWidth - 60
                layoutParams.y = ViewUtils.dpToPx(30)

                // Render, gesture setup and touch setup run before addView, so the first frame
                // already has its texts and the lateinit gestureDetector is set before any touch
                // arrives.
                firstRenderBubble()
                setupGestureDetector(this.attachedActivityContext!!)
                setupTouchListener()

                try {
                    this.attachedWindowManager?.addView(bubbleView, layoutParams)
                    isBubbleViewAddedToWindow = true
                    bubbleView?.visibility = View.VISIBLE
                    Log.d(
                        "VIHUB",
                        "FloatingAgeManager->added bubbleView with new Activity context."
                    )
                } catch (e: Exception) {
                    Log.e("VIHUB", "FloatingAgeManager->Error add view layout: ${e.message}")
                    // On failure all state is cleared, so the next showBubble starts over on the
                    // add branch.
                    isBubbleViewAddedToWindow = false
                    this.attachedActivityContext = null
                    this.attachedWindowManager = null
                    bubbleView = null
                }

            } else if (this.attachedActivityContext != activityContext) {
                Log.d(
                    "VIHUB",
                    "FloatingAgeManager->Activity context changed. Re-attaching bubble."
                )
                // The recursive call checks the preference and the Activity again before
                // re-adding.
                removeBubbleInternal()
                showBubble(activityContext)
            } else {
                if (bubbleView?.visibility != View.VISIBLE) {
                    bubbleView?.visibility = View.VISIBLE
                    Log.d(
                        "VIHUB",
                        "FloatingAgeManager->Bubble set to VISIBLE (context unchanged)."
                    )
                }
            }
        }
    }

    private fun firstRenderBubble() {
        val txtContentAge = bubbleView?.findViewById<TextView>(R.id.txt_content)
        val playTime = vsPrefs.getString("age_play_time_warning", "")
        txtContentAge?.text = playTime

        val gameAge = vsPrefs.getString("game_age", "")
        val txtBubbleAge = bubbleView?.findViewById<TextView>(R.id.txt_bubble_age)
        // The stored age gets a plus sign, so "18" shows as "18+".
        txtBubbleAge?.text = "$gameAge+"

        val contentAge = bubbleView?.findViewById<View>(R.id.txt_content_age)
        // The first render always opens the label at 135dp, whatever show_age_content currently
        // holds, and stores it as shown so the first tap collapses it.
        val layoutContentAge = contentAge?.layoutParams
        layoutContentAge?.width = ViewUtils.dpToPx(135)
        contentAge?.visibility = View.VISIBLE
        saveShowContent("true")
    }

    companion object {
        /**
         * Double-checked locking with a volatile field means concurrent init calls create only one
         * instance.
         */
        @Volatile
        private var instance: FloatingAgeManagerSingleton? = null

        fun init() {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = FloatingAgeManagerSingleton()
                    }
                }
            }
        }

        fun getInstance(): FloatingAgeManagerSingleton =
            instance
                ?: throw IllegalStateException("FloatingAgeManager is not initialized. Call init(context) first.")
    }

    private fun setupGestureDetector(context: Context) {
        gestureDetector = GestureDetector(
            context, object : GestureDetector.SimpleOnGestureListener() {

                // The toggle follows the stored show_age_content value rather than the view's
                // current state, and each tap also writes the new value back.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    if (vsPrefs.getString("show_age_content", "false") == "true") {
                        showHideContent(false)
                        saveShowContent("false")
                    } else {
                        showHideContent(true)
                        saveShowContent("true")
                    }
                    return true
                }
            }
        )
    }

    /**
     * Refreshes both texts from preferences, then opens the label at 135 dp or collapses it to
     * zero width and GONE.
     */
    private fun showHideContent(isShow: Boolean) {
        val playTime = vsPrefs.getString("age_play_time_warning", "")
        val gameAge = vsPrefs.getString("game_age", "")
        val contentAge = bubbleView?.findViewById<View>(R.id.txt_content_age)
        val txtContentAge = bubbleView?.findViewById<TextView>(R.id.txt_content)
        val txtBubbleAge = bubbleView?.findViewById<TextView>(R.id.txt_bubble_age)
        txtContentAge?.text = playTime
        txtBubbleAge?.text = "$gameAge+"
        val width = if (isShow) ViewUtils.dpToPx(135) else ViewUtils.dpToPx(0)
        val visibility = if (isShow) View.VISIBLE else View.GONE
        val layoutContentAge = contentAge?.layoutParams
        layoutContentAge?.width = width
        contentAge?.requestLayout()
        contentAge?.visibility = visibility
        if (!isShow) {
            // After a collapse, the 200 ms delay lets layout shrink the view before snapToEdge
            // reads its width for the right-edge position.
            Handler(Looper.getMainLooper()).postDelayed({ snapToEdge() }, 200)
        }
    }

    private fun setupTouchListener() {
        bubbleView?.setOnTouchListener { view, event ->
            gestureDetector.onTouchEvent(event)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = layoutParams.x
                    initialY = layoutParams.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    true
                }

                MotionEvent.ACTION_UP -> {
                    snapToEdge()
                    savePosition()
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    // Each move redraws the window from the down-time anchors, so position error
                    // does not build up across move events.
                    runOnUiThread {
                        try {
                            layoutParams.x = initialX + (event.rawX - initialTouchX).toInt()
                            layoutParams.y = initialY + (event.rawY - initialTouchY).toInt()
                            attachedWindowManager?.updateViewLayout(bubbleView, layoutParams)
                        } catch (e: Exception) {
                            Log.e(
                                "VIHUB",
                                "FloatingAgeManager->Error add view layout: ${e.message}"
                            )
                        }
                    }
                    true
                }

                else -> false
            }
        }
    }

    private fun snapToEdge() {
        runOnUiThread {
            if (bubbleView?.windowToken != null) {
                try {
                    // The width here comes from system display metrics, not the window metrics
                    // showBubble used.
                    val screenWidth = Resources.getSystem().displayMetrics.widthPixels
                    // Left half snaps to x 0, right half to the width minus the bubble's: on a
                    // 1080 px screen, x 400 goes to 0, and x 700 with a 200 px bubble goes to 880.
                    layoutParams.x = if (layoutParams.x < screenWidth / 2) 0
                    else screenWidth - (bubbleView?.width ?: 0)

                    attachedWindowManager?.updateViewLayout(bubbleView, layoutParams)
                } catch (e: Exception) {
                    Log.e("VIHUB", "FloatingAgeManager->Error updating view layout: ${e.message}")
                }
            }
        }
    }

    private fun savePosition() {
        // Stores the position after the snap, as decimal strings.
        vsPrefs.saveString("pos_x_age", layoutParams.x.toString())
        vsPrefs.saveString("pos_y_age", layoutParams.y.toString())
    }

    /**
     * Removes the view only if it is still attached, and clears the view and its added flag so a
     * later showBubble adds the bubble again.
     */
    fun destroy() {
        runOnUiThread {
            try {
                if (bubbleView?.windowToken != null) {
                    attachedWindowManager?.removeViewImmediate(bubbleView)
                }
                // The Activity and WindowManager references are kept, unlike removeBubbleInternal,
                // so showBubble with the same Activity takes the add branch again.
                bubbleView = null
                isBubbleViewAddedToWindow = false
            } catch (e: Exception) {
                Log.e("VIHUB", "FloatingAgeManager->Error destroy view layout: ${e.message}")
            }
        }
    }

    /**
     * Holds "true" or "false", which onSingleTapUp reads to choose the next toggle direction.
     */
    private fun saveShowContent(visibility: String) {
        vsPrefs.saveString("show_age_content", visibility)
    }
}
