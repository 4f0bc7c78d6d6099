/*
 * Shows a draggable floating badge over the app window with a game age rating and a play-time
 * warning, both read from the SDK preference store. showBubble checks the "show_age_play_time"
 * flag, adds the view through WindowManager near the top-right corner, renders it expanded, then
 * wires up tap detection and drag handling. A tap toggles the warning panel and stores the new
 * state in "show_age_content". A drag moves the window, and on release the bubble snaps to the
 * nearer side edge and its position is saved. The layoutParams field is shared by the show, drag
 * and snap code and is assigned only in showBubble, so those paths rely on that call having
 * happened first.
 */
package vn.garritia.sdk.utils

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

/**
 * The bubbleView reference is what stops showBubble from adding a second window while one already
 * exists.
 */
class FloatingAgeManager(private val context: Context) {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var bubbleView: View? = null

    /**
     * Assigned only in showBubble; the touch listener, snapToEdge and savePosition read it, so
     * they depend on showBubble having run first.
     */
    private lateinit var layoutParams: WindowManager.LayoutParams
    /**
     * These fields hold the window position and raw touch point captured at ACTION_DOWN, and each
     * ACTION_MOVE offsets from them rather than adding up deltas.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f

    private val vsPrefs: PreferenceUtils = VS.getInstance().pref

    fun showBubble() {
        // Any stored value other than the literal "false" enables the bubble, and the default
        // "false" keeps it hidden.
        val showAgePlayTime = vsPrefs.getString("show_age_play_time", "false")

        if (bubbleView == null && showAgePlayTime != "false") {
            val inflater = LayoutInflater.from(context)
            bubbleView = inflater.inflate(R.layout.bubble_button_age, null)
            bubbleView?.setPadding(20, 0, 20, 0)

            // TYPE_APPLICATION makes this a window of the app itself, and FLAG_NOT_FOCUSABLE keeps
            // key input going to the window underneath.
            layoutParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )

            // With TOP|START gravity, x and y are pixel offsets from the top-left corner.
            layoutParams.gravity = Gravity.TOP or Gravity.START

            val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // currentWindowMetrics is available from API 30, so older versions fall back to the
            // defaultDisplay metrics.
            val screenWidth: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = manager.currentWindowMetrics
                windowMetrics.bounds.width()
            } else {
                val displayMetrics = DisplayMetrics()
                manager.defaultDisplay.getMetrics(displayMetrics)
                displayMetrics.widthPixels
            }
            val marginRight = 60
            // On a 1080 px wide screen this gives x = 1020, which puts the bubble's left edge 60
            // px from the right side.
            val safeX = screenWidth - marginRight

            layoutParams.x = safeX
            layoutParams.y = ViewUtils.dpToPx(30)

            // The view is attached before it is rendered and before the listeners are set on it.
            manager.addView(bubbleView, layoutParams)
            firstRenderBubble()
            setupGestureDetector()
            setupTouchListener()
        }
    }

    private fun firstRenderBubble() {
        val txtContent = bubbleView?.findViewById<TextView>(R.id.txt_content)
        val ageWaring = vsPrefs.getString("age_play_time_warning", "")
        txtContent?.text = ageWaring

        val ageValue = vsPrefs.getString("game_age", "")
        val txtAge = bubbleView?.findViewById<TextView>(R.id.txt_bubble_age)
        // A stored game_age of "18" is shown as "18+".
        txtAge?.text = "$ageValue+"
        val contentLayout = bubbleView?.findViewById<View>(R.id.txt_content_age)
        val layoutParams = contentLayout?.layoutParams
        // The first render is always expanded, whatever "show_age_content" holds, and is stored as
        // shown so the first tap collapses it.
        layoutParams?.width = ViewUtils.dpToPx(135)
        contentLayout?.visibility = View.VISIBLE
        saveShowContent("true")
    }

    private lateinit var gestureDetector: GestureDetector

    private fun setupGestureDetector() {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // A tap is detected from the same events that drive dragging, because the touch
            // listener passes every event here first.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                val showContent = vsPrefs.getString("show_age_content", "false")

                // Any value other than "true", including the default, counts as hidden.
                if (showContent == "true") {
                    showHideContent(false)
                    saveShowContent("false")
                } else {
                    showHideContent(true)
                    saveShowContent("true")
                }
                return true
            }
        })
    }

    private fun showHideContent(show: Boolean) {
        val ageWarning = vsPrefs.getString("age_play_time_warning", "")
        val ageValue = vsPrefs.getString("game_age", "")
        val contentLayout = bubbleView?.findViewById<View>(R.id.txt_content_age)
        val txtContent = bubbleView?.findViewById<TextView>(R.id.txt_content)
        val txtAge = bubbleView?.findViewById<TextView>(R.id.txt_bubble_age)

        txtContent?.text = ageWarning
        txtAge?.text = "$ageValue+"

        // The panel is 135 dp wide when shown and zero when hidden.
        val newWidth = if (show) {
            ViewUtils.dpToPx(135)
        } else {
            ViewUtils.dpToPx(0)
        }

        val newVisibility = if (show) View.VISIBLE else View.GONE

        val layoutParams = contentLayout?.layoutParams
        layoutParams?.width = newWidth
        contentLayout?.requestLayout()

        contentLayout?.visibility = newVisibility

        // The 200 ms delay lets the collapsed layout settle, so snapToEdge reads the narrower
        // bubble width when it works out the right-edge x.
        if (!show) {
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                snapToEdge()
            }, 200)
        }
    }

    private fun setupTouchListener() {
        // Returning true for ACTION_DOWN is what keeps the MOVE and UP events of the same gesture
        // coming to this listener.
        bubbleView?.setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = layoutParams.x
                    initialY = layoutParams.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // With the window at x=500 and a touch at rawX=600, moving to rawX=650 gives
                    // x=550.
                    layoutParams.x = initialX + (event.rawX - initialTouchX).toInt()
                    layoutParams.y = initialY + (event.rawY - initialTouchY).toInt()
                    windowManager.updateViewLayout(bubbleView, layoutParams)
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // The bubble snaps before the position is saved, so the stored x is the
                    // snapped one.
                    snapToEdge()
                    savePosition()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * The block runs inline on the main thread and is otherwise posted to it, so window updates
     * happen on the main thread.
     */
    private fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            android.os.Handler(android.os.Looper.getMainLooper()).post(block)
        }
    }

    // Moves the bubble to the nearest horizontal screen edge.
    private fun snapToEdge() {
        runOnUiThread {
            // A null windowToken means the view is not attached, and updateViewLayout would throw.
            if (bubbleView == null || bubbleView?.windowToken == null) {
                return@runOnUiThread
            }
            try {
                // Width here comes from the system display metrics, not from the window metrics
                // used in showBubble.
                val screenWidth = Resources.getSystem().displayMetrics.widthPixels
                val currentX = layoutParams.x

                val middleScreen = screenWidth / 2
                val safeRightX = screenWidth - (bubbleView?.width ?: 0)
                // The left edge is compared with the midpoint, so with screenWidth 1080 and a
                // bubble 200 px wide, x=400 snaps to 0 and x=600 snaps to 880.
                layoutParams.x = if (currentX < middleScreen) 0 else safeRightX
                windowManager.updateViewLayout(bubbleView, layoutParams)

            } catch (e: Exception) {
                Log.e("VIHUB", "FloatingAgeManager error updating view layout", e)
            }
        }
    }

    private fun savePosition() {
        vsPrefs.saveString("pos_x_age", layoutParams.x.toString())
        vsPrefs.saveString("pos_y_age", layoutParams.y.toString())
    }

    fun removeBubble() {
        runOnUiThread {
            try {
                // The view is removed and the reference cleared only when it is attached;
                // otherwise bubbleView keeps its value.
                if (bubbleView?.windowToken != null) {
                    bubbleView?.let { windowManager.removeView(it) }
                    bubbleView = null
                }
            } catch (e: Exception) {
                Log.e("FloatingAgeManager", "Error removing view layout: ${e.message}")

            }
        }
    }

    /**
     * The tap handler reads this stored flag to decide whether the next tap expands or collapses
     * the panel.
     */
    private fun saveShowContent(show: String) {
        vsPrefs.saveString("show_age_content", show)
    }
}
