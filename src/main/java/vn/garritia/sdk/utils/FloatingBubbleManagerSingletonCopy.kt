/*
 * Shows a draggable bubble as an application window over an Activity, with a tap menu that leads
 * to the profile, support or mini-game pages. showBubble inflates the view once, builds layout
 * params from the saved position, wires the gesture detector and touch listener, then adds the
 * view on the main thread. Every touch reaches both handlers: the gesture detector turns taps into
 * menu toggles or navigation, while raw down, move and up events drag the window, snap it to the
 * nearer side and store x/y in "bubble_prefs". Window calls go through runOnUiThread and are
 * skipped while the view has no window token.
 */
package vn.garritia.sdk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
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
import vn.garritia.sdk.ui.payment.WebViewActivity

/**
 * Built directly (as FloatingBubbleManager, one per Activity) or held through init/getInstance,
 * which keep only the first context passed to init. Adding the bubble needs an Activity: with
 * TYPE_APPLICATION the window is attached to that Activity's window.
 */
class FloatingBubbleManagerSingletonCopy(private val context: Context) {

    var windowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    var bubbleView: View? = null
    lateinit var layoutParams: WindowManager.LayoutParams
    private val prefs = context.getSharedPreferences("bubble_prefs", Context.MODE_PRIVATE)

    /**
     * True while the menu container is open; only single taps toggle it, and removeBubble does not
     * reset it.
     */
    private var isShowing = false
    /**
     * Window position and raw touch point captured on ACTION_DOWN; each move adds the finger's
     * offset to these anchors.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f

    private lateinit var gestureDetector: GestureDetector

    /**
     * Runs inline on the main thread, otherwise posts, so callers off the main thread return
     * before the block has run.
     */
    private fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post(block)
        }
    }

    fun showBubble() {
        if (bubbleView == null) {
            bubbleView = LayoutInflater.from(context).inflate(R.layout.bubble_button, null)
        }

        // Rebuilt on every showBubble call; the touch handlers read this field, so they always use
        // the latest params. FLAG_NOT_FOCUSABLE leaves key input with the Activity underneath.
        layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        layoutParams.gravity = Gravity.START or Gravity.TOP
        // Without a saved position the bubble starts 6 dp from the left and 160 dp from the top.
        layoutParams.x = prefs.getInt("pos_x", ViewUtils.dpToPx(6))
        layoutParams.y = prefs.getInt("pos_y", ViewUtils.dpToPx(160))

        // The detector must exist before the touch listener first fires, because the listener uses
        // the lateinit gestureDetector.
        setupGestureDetector()
        setupTouchListener()
        runOnUiThread {
            try {
                // With a non-Activity context, or a finishing or destroyed Activity, nothing is
                // added and no error is logged.
                if (context is Activity) {
                    if (!context.isFinishing && !context.isDestroyed) {
                        windowManager.addView(bubbleView, layoutParams)
                    }
                }
            } catch (e: Exception) {
                Log.e("FloatingBubbleManager", "Error add view layout: ${e.message}")
            }

        }
    }

    private fun setupGestureDetector() {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {

                // Views, labels and link settings are looked up again on each tap, so changed
                // prefs take effect on the next tap.
                val container = bubbleView?.findViewById<View>(R.id.container)
                val btnAccount = bubbleView?.findViewById<View>(R.id.btn_account)
                val btnSupport = bubbleView?.findViewById<View>(R.id.btn_support)
                val btnGame = bubbleView?.findViewById<View>(R.id.btn_game)
                val txtAccount=bubbleView?.findViewById<TextView>(R.id.txt_account)
                val txt_account=VS.getStringResource(R.string.txt_btn_account)
                txtAccount?.text=txt_account
                val txtSupport=bubbleView?.findViewById<TextView>(R.id.txt_support)
                val txt_support=VS.getStringResource(R.string.txt_btn_support)
                txtSupport?.text=txt_support
                val txtGame=bubbleView?.findViewById<TextView>(R.id.txt_game)
                val txt_game=VS.getStringResource(R.string.txt_btn_mini_game)
                txtGame?.text=txt_game
                // Flags are stored as strings; any value other than "false" in either key leads to
                // the menu branch, e.g. support "true" and game "false" shows the container with
                // only the support button.
                val pref = VS.getInstance().pref
                val showSupport = pref.getString("show_link_cskh", "false")
                val supportUrl = pref.getString("link_cskh", "")
                val showGame = pref.getString("show_link_mini_game", "false")
                val gameUrl = pref.getString("link_mini_game", "")

                // With neither support nor mini-game link enabled, a tap opens the profile directly
                if(showSupport == "false" && showGame == "false") {
                    container?.visibility = View.GONE
                    btnAccount?.visibility = View.GONE

                    // The cast requires the context to be an Activity.
                    VS.doShowProfile(context as Activity)
                    return true
                }
                else{
                    if (!isShowing) {
                        container?.visibility = View.VISIBLE

                        if (showSupport == "true") {
                            btnSupport?.visibility = View.VISIBLE
                        } else {
                            btnSupport?.visibility = View.GONE
                        }

                        if (showGame == "true") {
                            btnGame?.visibility = View.VISIBLE
                        } else {
                            btnGame?.visibility = View.GONE

                        }

                        isShowing = true
                    } else {

                        container?.visibility = View.GONE
                        isShowing = false
                        // Waits 200 ms so the collapsed view has been laid out before snapToEdge
                        // reads its width.
                        Handler(Looper.getMainLooper()).postDelayed({
                            snapToEdge()
                            savePosition()
                        }, 200)

                    }
                }

                // Listeners are set again on each tap and capture that tap's URLs; before the
                // first tap the buttons have none.
                btnAccount?.setOnClickListener {container?.visibility = View.GONE
                    VS.doShowProfile(context as Activity)
                }

                btnSupport?.setOnClickListener {
                    container?.visibility = View.GONE
                    val txt_support=VS.getStringResource(R.string.txt_btn_support)

                    // An empty URL makes the click only close the menu.
                    if (supportUrl.isNotEmpty()) {
                        val intent = Intent(context, WebViewActivity::class.java).apply {
                            putExtra("url", supportUrl)
                            putExtra("title", txt_support)
                        }
                        context.startActivity(intent)
                    }
                }

                btnGame?.setOnClickListener {
                    container?.visibility = View.GONE
                    val txt_game=VS.getStringResource(R.string.txt_btn_mini_game)

                    if (gameUrl.isNotEmpty()) {
                        val intent = Intent(context, WebViewActivity::class.java).apply {
                            putExtra("url", gameUrl)
                            putExtra("title", txt_game)
                        }
                        context.startActivity(intent)
                    }
                }
                return true
            }
        })
    }

    private fun setupTouchListener() {
        bubbleView?.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = layoutParams.x
                    initialY = layoutParams.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    true
                }
                // Every release, including a plain tap, snaps and saves the position.
                MotionEvent.ACTION_UP -> {
                    snapToEdge()
                    savePosition()
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    runOnUiThread {
                        if (bubbleView?.windowToken != null) {
                            try {
                                // Example: start x 100, finger moves from rawX 300 to 350, so x
                                // becomes 150.
                                layoutParams.x = initialX + (event.rawX - initialTouchX).toInt()
                                layoutParams.y = initialY + (event.rawY - initialTouchY).toInt()
                                windowManager.updateViewLayout(bubbleView, layoutParams)
                            } catch (e: Exception) {
                                Log.e("FloatingBubbleManager", "Error updating view layout: ${e.message}")
                            }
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
                    // Example: with a 1080 px screen, x 400 snaps to 0, while x 700 with a 120 px
                    // wide view snaps to 960; y is left unchanged.
                    val screenWidth = Resources.getSystem().displayMetrics.widthPixels
                    layoutParams.x = if (layoutParams.x < screenWidth / 2) 0 else screenWidth - (bubbleView?.width ?: 0)
                    windowManager.updateViewLayout(bubbleView, layoutParams)
                } catch (e: Exception) {
                    Log.e("FloatingBubbleManager", "Error updating view layout: ${e.message}")
                }
            }
        }
    }

    private fun savePosition() {
        // apply() writes in the background; showBubble reads these keys when it next adds the
        // bubble.
        prefs.edit().apply {
            putInt("pos_x", layoutParams.x)
            putInt("pos_y", layoutParams.y)
            apply()
        }
    }

    fun removeBubble() {
        runOnUiThread {
            try {
                // If the view is not attached, bubbleView stays set and the next showBubble reuses
                // it.
                if (bubbleView?.windowToken != null) {
                    bubbleView?.let {
                        windowManager.removeView(it)
                        bubbleView = null
                    }
                }
            } catch (e: Exception) {
                Log.e("FloatingBubbleManager", "Error remove view layout: ${e.message}")
            }
        }
    }

    /**
     * Only an Activity that is finishing or destroyed counts as stale; other contexts never do.
     */
    private fun isStale() = (context as? Activity)?.let { it.isFinishing || it.isDestroyed } == true

    companion object {
        /**
         * Volatile so the lock-free first read in init sees an instance published by another
         * thread.
         */
        @Volatile private var INSTANCE: FloatingBubbleManagerSingletonCopy? = null

        fun init(context: Context) {
            Log.i("VIHUB", "INIT FloatingBubbleManager")
            // Double-checked locking. Later calls are ignored, even when they pass a different
            // context, unless the held Activity is finishing or destroyed: that one is replaced.
            INSTANCE?.takeUnless { it.isStale() } ?: synchronized(this) {
                INSTANCE?.takeUnless { it.isStale() } ?: FloatingBubbleManagerSingletonCopy(context).also { INSTANCE = it }
            }
        }

        /**
         * Throws until init has run; the held manager may belong to a stale Activity, since only
         * init replaces it.
         */
        fun getInstance(): FloatingBubbleManagerSingletonCopy {
            return INSTANCE ?: throw IllegalStateException("FloatingBubbleManager is not initialized. Call init(context) first.")
        }
    }
}
