/*
 * Shows a draggable floating bubble inside the app's own window, with a game age label and a
 * play-time warning text, both read from preferences. A companion singleton holds one manager per
 * live Context, and `init` must run before `getInstance`. `showBubble` inflates and adds the view,
 * fills its texts and wires a gesture detector plus a touch listener. Taps toggle the content
 * panel and store that state under "show_age_content"; drags move the window, and releasing it
 * snaps the bubble to the nearer side edge and stores its position. Window changes are routed to
 * the main looper through `runOnUiThread`, and `removeBubble` or `destroy` detach the view so
 * `showBubble` can build it again.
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

class FloatingAgeManagerSingletonCopy private constructor(private val context: Context) {
    /**
     * Used for drag, snap and removal; `showBubble` adds the view through its own lookup from the
     * same context.
     */
    private val windowManager: WindowManager =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val vsPrefs: PreferenceUtils = VS.getInstance().pref
    private var bubbleView: View? = null
    /**
     * Assigned only in `showBubble`, and the touch and tap handlers that read it exist only after
     * that assignment.
     */
    private lateinit var layoutParams: WindowManager.LayoutParams
    /**
     * Snapshot taken at ACTION_DOWN; each ACTION_MOVE adds the raw finger delta to it. For
     * example, window x 100 with touch-down rawX 500, moved to rawX 530, gives x 130.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    private lateinit var gestureDetector: GestureDetector
    companion object {
        @Volatile
        private var instance: FloatingAgeManagerSingletonCopy? = null

        fun init(context: Context) {
            // Double-checked locking on the @Volatile field ensures only one instance is created
            // across threads. Later calls ignore their context, unless the held Activity is
            // finishing or destroyed: that one is replaced.
            if (instance?.isStale() != false) {
                synchronized(this) {
                    if (instance?.isStale() != false) {
                        instance = FloatingAgeManagerSingletonCopy(context)
                    }
                }
            }
        }

        fun getInstance(): FloatingAgeManagerSingletonCopy {
            return instance ?: throw IllegalStateException("FloatingAgeManager is not initialized. Call init(context) first.")
        }
    }


    /**
     * Contexts that are not an Activity are never stale.
     */
    private fun isStale() = (context as? Activity)?.let { it.isFinishing || it.isDestroyed } == true

    fun showBubble() {
        // A missing key defaults to "false", so the bubble appears only when the flag holds some
        // other value.
        val isShowUI = vsPrefs.getString("show_age_play_time", "false")

        // The null check keeps repeated calls from adding a second bubble.
        if (bubbleView == null && isShowUI != "false") {
            val inflater = LayoutInflater.from(context)
            bubbleView = inflater.inflate(R.layout.bubble_button_age, null)

            bubbleView?.setPadding(20, 0, 20, 0)
            // TYPE_APPLICATION ties the bubble to the app's window, and FLAG_NOT_FOCUSABLE leaves
            // key input to the window beneath. TOP|START gravity makes x and y offsets from the
            // top-left corner, which the drag and snap arithmetic rely on.
            layoutParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.TOP or Gravity.START
            }

            // Lấy WindowManager từ context
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val screenWidth: Int
             
            // API 30 and above read the current window bounds, while older versions read the
            // default display's pixel width.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val metrics = wm.currentWindowMetrics
                screenWidth = metrics.bounds.width()
            } else {
                val displayMetrics = DisplayMetrics()
                wm.defaultDisplay.getMetrics(displayMetrics)
                screenWidth = displayMetrics.widthPixels
            }


            // Off the main thread the add is posted, so the setup calls below can run before the
            // view is attached; they only touch the inflated view and its listeners.
            runOnUiThread {
                try {
                    // With a 1080 px wide screen the bubble starts at x 1020, 30 dp down from the
                    // top.
                    layoutParams.x = screenWidth - 60
                    layoutParams.y = ViewUtils.dpToPx(30)

                    wm.addView(bubbleView, layoutParams)
                } catch (e: Exception) {
                    Log.e("FloatingBubbleManager", "Error add view layout: ${e.message}")
                    // Dropped, so a later showBubble builds and adds a new one.
                    bubbleView = null
                }
            }

        firstRenderBubble()
        setupGestureDetector()
        setupTouchListener()
        }
    }
    /**
     * Shows game_age with a "+" appended, so "18" becomes "18+" and an empty value shows just "+".
     */
    private fun firstRenderBubble(){

        val contentView = bubbleView?.findViewById<TextView>(R.id.txt_content)
        val contentText =
            vsPrefs.getString("age_play_time_warning", "")
        contentView?.text =contentText

        val gameAge =
            vsPrefs.getString("game_age", "")
        val txtAge = bubbleView?.findViewById<TextView>(R.id.txt_bubble_age)
        txtAge?.text = "$gameAge+"

        val layoutContent =  bubbleView?.findViewById<View>(R.id.txt_content_age)
        val params = layoutContent?.getLayoutParams()
        // Matches the 135 dp width that `showHideContent` uses for the open state.
        params?.width = ViewUtils.dpToPx(135)
        layoutContent?.visibility = View.VISIBLE
        // Stored as shown, as it is drawn, so the first tap collapses it.
        saveShowContent("true")
    }
    private fun setupGestureDetector() {
        gestureDetector = GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                // The touch listener ignores this return value, so the result does not change how
                // the event is handled.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    val isShowUI = vsPrefs.getString("show_age_content", "false")
                    // Any value other than "true", including a missing key, counts as hidden.
                    if (isShowUI == "true") {
                        showHideContent(false)
                        saveShowContent("false")
                    }else{
                        showHideContent(true)
                        saveShowContent("true")
                    }

                    return true
                }

            })
    }
    /**
     * Rereads both texts from preferences on every toggle, so it picks up values saved after the
     * first render.
     */
    private fun showHideContent(isShowUI: Boolean){
        val contentText =
            vsPrefs.getString("age_play_time_warning", "")
        val gameAge =
            vsPrefs.getString("game_age", "")
        val bubbleView = this.bubbleView
        val layoutContent =  bubbleView?.findViewById<View>(R.id.txt_content_age)
        val contentView = bubbleView?.findViewById<TextView>(R.id.txt_content)
        val txtAge = bubbleView?.findViewById<TextView>(R.id.txt_bubble_age)

        contentView?.text =contentText
        txtAge?.text = "$gameAge+"

        val width =  if (isShowUI) ViewUtils.dpToPx(135) else ViewUtils.dpToPx(0)
        val visible = if (isShowUI) View.VISIBLE else View.GONE;

        val params = layoutContent?.getLayoutParams()
        params?.width = width

        layoutContent?.requestLayout()
        layoutContent?.visibility = visible
        if(!isShowUI)
            // `snapToEdge` reads the bubble's width, so after a collapse it runs with a delay
            // instead of straight after `requestLayout`.
            Handler(Looper.getMainLooper()).postDelayed({
               snapToEdge()
            },200)


    }
    private fun setupTouchListener() {
        // Every event goes to the detector before the drag logic, so a tap also reaches ACTION_UP
        // and triggers a snap and a save.
        bubbleView?.setOnTouchListener { view, event ->
            // Handle tap action
            gestureDetector.onTouchEvent(event)
            var isHandled = true
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = layoutParams.x
                    initialY = layoutParams.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    runOnUiThread {
                        try {
                            // If posted from another thread, this would read the event after it
                            // was dispatched, but touch events arrive on the main thread, so it
                            // runs inline.
                            layoutParams.x = initialX + (event.rawX - initialTouchX).toInt()
                            layoutParams.y = initialY + (event.rawY - initialTouchY).toInt()
                            windowManager.updateViewLayout(bubbleView, layoutParams)
                        } catch (e: Exception) {
                            Log.e("FloatingBubbleManager", "Error add view layout: ${e.message}")
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    snapToEdge()
                    savePosition()
                }
                else -> isHandled = false
            }


            isHandled
        }
    }

     /**
      * Skips a view that has no window token. It uses the system display width: at 1080 px, x 400
      * snaps to 0, and x 700 with a 200 px bubble snaps to 880.
      */
     private fun snapToEdge() {
        runOnUiThread {
            if (bubbleView?.windowToken == null) return@runOnUiThread
            try{
                val screenWidth = Resources.getSystem().displayMetrics.widthPixels
                layoutParams.x =
                    if (layoutParams.x < screenWidth / 2) 0 else {
                        screenWidth - (bubbleView?.width ?: 0)
                    }
                windowManager.updateViewLayout(bubbleView, layoutParams)
            }catch (e: Exception){
                Log.e("FloatingAgeManager", "Error updating view layout: ${e.message}")
            }

        }
    }

    /**
     * Runs right after `snapToEdge` on the main thread, so the stored x is the snapped value.
     */
    private fun savePosition() {
        vsPrefs.saveString("pos_x_age", layoutParams.x.toString())
        vsPrefs.saveString("pos_y_age", layoutParams.y.toString())
    }

    /**
     * Runs the action inline on the main looper and posts it otherwise, so callers on the main
     * thread see its effects at once.
     */
    private fun runOnUiThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            Handler(Looper.getMainLooper()).post{  action() }
        }
    }

    /**
     * Only an attached view is removed and its reference cleared.
     */
    fun removeBubble() {
        runOnUiThread {
            try {
                if (bubbleView?.windowToken == null) return@runOnUiThread
                bubbleView?.let {
                    windowManager.removeView(it)
                    bubbleView = null
                }
            } catch (e: Exception) {
                Log.e("FloatingAgeManager", "Error remove view layout: ${e.message}")
            }
        }
    }

    /**
     * Removes the view synchronously on the calling thread, logs any failure and clears the
     * reference either way.
     */
    fun destroy() {
        try {
            windowManager.removeViewImmediate(bubbleView)
        } catch (e: Exception) {
            Log.e("FloatingBubbleManager", "Error destroy view layout: ${e.message}")
        }
        bubbleView = null
    }

    /**
     * Stores "true" or "false", which `onSingleTapUp` reads to decide the next toggle.
     */
    private fun saveShowContent(content: String){
        vsPrefs.saveString("show_age_content", content)
    }
}
