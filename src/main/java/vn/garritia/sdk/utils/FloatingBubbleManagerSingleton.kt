/*
 * Keeps one floating button view in the current Activity's window, lets the user drag it, snaps it
 * to the nearer side edge, saves its position in preferences and toggles a small menu on tap. init
 * creates the single instance and getInstance returns it; callers then use showBubble, hideBubble,
 * attachActivity and removeBubble. Window changes go through runOnUiThread. The methods share the
 * attached Activity and its WindowManager, the inflated view, the added flag and the menu flag.
 * removeBubbleInternal clears all of these so showBubble can start over with another Activity.
 */
package vn.garritia.sdk.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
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
import vn.garritia.sdk.data.local.PreferenceUtils

@SuppressLint("StaticFieldLeak")
class FloatingBubbleManagerSingleton private constructor() {


    /**
     * Set together with attachedActivityContext. Both are null before any attach, after removal
     * and after a failed add.
     */
    private var attachedWindowManager: WindowManager? = null
    /**
     * Read once when the instance is built, so VS.getInstance() must already succeed then. Holds
     * pos_x and pos_y as strings.
     */
    private val vsPrefs: PreferenceUtils = VS.getInstance().pref

    private var attachedActivityContext: Context? = null
    private var bubbleView: View? = null
    /**
     * True only between a successful addView and removeBubbleInternal. showBubble uses it to
     * choose between adding, re-attaching and just making the view visible.
     */
    private var isBubbleViewAddedToWindow: Boolean = false

    /**
     * Assigned only in showBubble, before the touch listener is set, so the drag and snap code
     * finds it assigned.
     */
    private lateinit var layoutParams: WindowManager.LayoutParams


    /**
     * Window position and raw touch point captured on ACTION_DOWN. Each move adds the finger's
     * offset from that point to the start position.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f

    private lateinit var gestureDetector: GestureDetector
    /**
     * Tracks whether the menu container is open. hideBubble, removal and the menu buttons reset it
     * so the next tap opens the menu again.
     */
    private var isMenuShowing = false

    // Các thao tác với WindowManager phải chạy trên UI thread.
    private fun runOnUiThread(block: () -> Unit) {
        // When the caller is already on the main thread the block runs at once, so its state
        // changes are in place before this returns. Otherwise it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            android.os.Handler(Looper.getMainLooper()).post(block)
        }
    }

    /**
     * Hiển thị bong bóng nổi.
     * Nếu bong bóng đã được thêm vào cửa sổ, nó chỉ được đặt lại trạng thái hiển thị.
     * Nếu chưa, nó sẽ được thêm mới.
     * @param activityContext Context của Activity đang chạy. Phải là Activity context.
     */
    fun showBubble(activityContext: Context) {
        Log.d(
            "VIHUB",
            "FloatingBubbleManager --showBubble " +
                    "context: ${activityContext.javaClass.simpleName} " +
                    "--isBubbleViewAddedToWindow:$isBubbleViewAddedToWindow"
        )

        // Only a live Activity has a window to add the view to. Any other context returns here
        // without touching state.
        if (activityContext !is Activity || activityContext.isFinishing || activityContext.isDestroyed) {
            Log.e("VIHUB", "FloatingBubbleManager->Provided context is not a valid Activity. Cannot show bubble.")
            return
        }

        runOnUiThread {
            if (!isBubbleViewAddedToWindow) {
                // A view from an earlier attempt may still sit in a window while the flag says not
                // added. It is removed here so it is not left behind next to the new one.
                if (bubbleView != null && bubbleView?.windowToken != null && attachedWindowManager != null) {
                    try {
                        attachedWindowManager?.removeViewImmediate(bubbleView)
                        Log.d("VIHUB", "FloatingBubbleManager->Removed stale bubble view before re-add.")
                    } catch (e: Exception) {
                        Log.e("VIHUB", "FloatingBubbleManager->Error removing stale bubble view: ${e.message}")
                    }
                }
                attachedActivityContext= activityContext
                attachedWindowManager=activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                bubbleView = LayoutInflater.from(attachedActivityContext!!)
                    .inflate(R.layout.bubble_button, null)

                // TYPE_APPLICATION ties the bubble to this Activity's window, which is why it must
                // be moved when the Activity changes. FLAG_NOT_FOCUSABLE lets key input reach the
                // Activity underneath.
                val layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION


                layoutParams = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
                )

                // With START and TOP gravity, x and y are pixel offsets from the left and top
                // edges, the same values snapToEdge and savePosition work with.
                layoutParams.gravity = Gravity.START or Gravity.TOP

                // Khôi phục vị trí đã lưu (nếu có)
                val savedX =
                    vsPrefs.getString("pos_x", ViewUtils.dpToPx(10).toString()).toInt()
                val savedY =
                    vsPrefs.getString("pos_y", ViewUtils.dpToPx(60).toString()).toInt()

                // Positions are stored as strings and parsed back here. With nothing saved, the
                // values from ViewUtils.dpToPx(10) and dpToPx(60) are used.
                layoutParams.x = savedX
                layoutParams.y = savedY

                // The detector must exist before the touch listener runs, because the listener
                // passes every event to it.
                setupGestureDetector(attachedActivityContext!!)
                setupTouchListener()

                try {
                    attachedWindowManager?.addView(bubbleView, layoutParams)
                    // If addView throws, the catch below resets the context, manager and view, so
                    // the next showBubble takes this add branch again.
                    isBubbleViewAddedToWindow = true
                    bubbleView?.visibility = View.VISIBLE // Đảm bảo hiển thị sau khi thêm
                    Log.d("VIHUB", "FloatingBubbleManager->added bubbleView with new Activity context.")
                } catch (e: Exception) {
                    Log.e("VIHUB", "FloatingBubbleManager->Error add view layout: ${e.message}")
                    isBubbleViewAddedToWindow = false
                    // Dọn dẹp nếu có lỗi
                    attachedActivityContext = null
                    attachedWindowManager = null
                    bubbleView = null
                }
            } else if (attachedActivityContext != activityContext) {
                // Trường hợp activityContext hoàn toàn khác instance Activity trước đó
                Log.d("VIHUB", "FloatingBubbleManager->Activity context changed. Re-attaching bubble.")
                // On the main thread removeBubbleInternal runs at once, so the flag is already
                // false when the call below re-enters and takes the add branch.
                removeBubbleInternal() // Xóa bong bóng hiện tại của Activity cũ
                showBubble(activityContext) // Thử hiển thị với context mới
            } else {
                // Bubble đã được thêm và activityContext là instance Activity mới nhất.
                // Chỉ cần đảm bảo nó đang hiển thị.
                if (bubbleView?.visibility != View.VISIBLE) {
                    // hideBubble only sets GONE and keeps the view in the window, so showing again
                    // for the same Activity needs no re-add.
                    bubbleView?.visibility = View.VISIBLE
                    Log.d("VIHUB", "FloatingBubbleManager->Bubble set to VISIBLE (context unchanged).")
                }
            }
        }
    }


    /**
     * Ẩn bong bóng nổi.
     */
    fun hideBubble() {
        runOnUiThread {
            // Does nothing when the bubble is already hidden or absent. Closing the container here
            // means the menu is shut when the bubble reappears.
            if (bubbleView?.visibility == View.VISIBLE) {
                bubbleView?.visibility = View.GONE
                isMenuShowing = false
                bubbleView?.findViewById<View>(R.id.container)?.visibility = View.GONE
                Log.d("VIHUB", "Bubble set to GONE.")
            }
        }
    }

    /**
     * Gắn bong bóng vào Activity cụ thể để quản lý vòng đời.
     * Điều này quan trọng để WindowManager gắn view vào cửa sổ của Activity.
     * @param activityContext Context của Activity đang chạy. Phải là Activity context.
     */
    fun attachActivity(activityContext: Context) {
        // Same validity check as showBubble.
        if (activityContext !is Activity || activityContext.isFinishing || activityContext.isDestroyed) {
            Log.e("VIHUB", "FloatingBubbleManager->Provided context for attachment is not a valid Activity. Skipping attachment.")
            return
        }

        // Nếu bong bóng đã được thêm và đang gắn với một Activity khác
        if (attachedActivityContext != activityContext && isBubbleViewAddedToWindow) {
            Log.d("VIHUB", "FloatingBubbleManager->Activity context changed. Moving bubble to the new Activity.")
            removeBubbleInternal() // Xóa nó khỏi Activity cũ
            // The bubble follows to this Activity.
            isBubbleViewAddedToWindow = false
            showBubble(activityContext)
            return
        }
        // With no bubble shown, this only records the Activity and its WindowManager. The bubble
        // is added later by showBubble.
        attachedActivityContext = activityContext
        attachedWindowManager =
            activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        Log.d("VIHUB", "FloatingBubbleManager->Attached to Activity: ${activityContext.javaClass.simpleName}")
    }


    /**
     * Phương thức nội bộ để xóa bong bóng khỏi UI.
     * Chỉ dọn dẹp UI, không reset toàn bộ singleton.
     */
    private fun removeBubbleInternal() {
        // State is cleared inside the block, so when called off the main thread the fields keep
        // their old values until the posted block runs.
        runOnUiThread {
            try {
                // The view is removed only while attached; the state is cleared either way, since a
                // destroyed Activity's window has already dropped the view.
                if (bubbleView?.windowToken != null && attachedWindowManager != null) {
                    attachedWindowManager?.removeView(bubbleView)
                }
                bubbleView = null
                isBubbleViewAddedToWindow = false
                isMenuShowing = false
                attachedActivityContext = null
                attachedWindowManager = null
                Log.d("VIHUB", "FloatingBubbleManager->Bubble internal removed.")
            } catch (e: Exception) {
                Log.e("VIHUB", "FloatingBubbleManager->Error internal remove view layout: ${e.message}")
            }
        }
    }

    /**
     * Xóa hoàn toàn bong bóng nổi.
     */
    fun removeBubble() {
        // The singleton and the saved position stay, so a later showBubble puts the bubble back
        // where it was.
        removeBubbleInternal()
        Log.d("VIHUB", "FloatingBubbleManager->Public removeBubble called.")
    }

    /**
     * Built with the Activity context so the account button below can cast it back to Activity.
     */
    private fun setupGestureDetector(context: Context) {
        gestureDetector =
            GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                // A tap toggles the menu. The first tap shows the container, with the support and
                // mini game buttons chosen by preferences. The next tap hides it and, 200 ms
                // later, snaps and saves the position.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    val container: View? = bubbleView?.findViewById<View>(R.id.container)
                    val btnAccount: View? = bubbleView?.findViewById<View>(R.id.btn_account)
                    val btnCSKH: View? = bubbleView?.findViewById<View>(R.id.btn_support)
                    val btnMiniGame: View? = bubbleView?.findViewById<View>(R.id.btn_game)

                    val txtAccount: TextView? = bubbleView?.findViewById<TextView>(R.id.txt_account)
                    txtAccount?.text = VS.getStringResource(R.string.txt_btn_account)
                    val txtCSKH: TextView? = bubbleView?.findViewById<TextView>(R.id.txt_support)
                    txtCSKH?.text = VS.getStringResource(R.string.txt_btn_support)
                    val txtMiniGame: TextView? = bubbleView?.findViewById<TextView>(R.id.txt_game)
                    txtMiniGame?.text = VS.getStringResource(R.string.txt_btn_mini_game)

                    // Flags and links are read on every tap, so preference changes take effect the
                    // next time the menu opens. A flag is on only when stored as the exact string
                    // "true".
                    val pref = VS.getInstance().pref
                    val showCSKH = pref.getString("show_link_cskh", "false") == "true"
                    val linkCSKH = pref.getString("link_cskh", "")

                    val showMiniGame = pref.getString("show_link_mini_game", "false") == "true"
                    val linkMiniGame = pref.getString("link_mini_game", "")


                    if (!isMenuShowing) {
                        container?.visibility = View.VISIBLE
                        btnCSKH?.visibility = if (showCSKH) View.VISIBLE else View.GONE
                        btnMiniGame?.visibility = if (showMiniGame) View.VISIBLE else View.GONE
                        isMenuShowing = true
                    } else {
                        container?.visibility = View.GONE
                        isMenuShowing = false
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            snapToEdge()
                            savePosition()
                        }, 200)
                    }

                    // Listeners are set again on each tap, each replacing the last. Every button
                    // closes the menu before acting.
                    btnAccount?.setOnClickListener {
                        container?.visibility = View.GONE
                        isMenuShowing = false
                        VS.doShowProfile((context as Activity))
                    }

                    btnCSKH?.setOnClickListener {
                        container?.visibility = View.GONE
                        isMenuShowing = false
                        val title = VS.getStringResource(R.string.txt_btn_support)
                        // With an empty link the button only closes the menu.
                        if (linkCSKH.isNotEmpty()) {
                            VS.doOpenWebView(linkCSKH, title)
                        }
                    }

                    btnMiniGame?.setOnClickListener {
                        container?.visibility = View.GONE
                        isMenuShowing = false
                        val title = VS.getStringResource(R.string.txt_btn_mini_game)
                        if (linkMiniGame.isNotEmpty()) {
                            VS.doOpenWebView(linkMiniGame, title)
                        }


                    }

                    // Returning true marks the tap as handled by the detector.
                    return true
                }
            })
    }

    private fun setupTouchListener() {
        // Every event goes to the gesture detector first, for tap detection. The switch then
        // handles dragging, and its value is what the listener returns.
        bubbleView?.setOnTouchListener { _, event ->

            gestureDetector.onTouchEvent(event)
            when (event.action) {
                // Returning true on ACTION_DOWN is what keeps the MOVE and UP events of the same
                // gesture coming to this listener.
                MotionEvent.ACTION_DOWN -> {
                    initialX = layoutParams.x
                    initialY = layoutParams.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    runOnUiThread {
                        if (bubbleView != null && bubbleView?.windowToken != null && bubbleView?.visibility == View.VISIBLE) {
                            try {
                                // Example: window x is 20 at touch down and raw x is 100. When the
                                // finger reaches raw x 160, x becomes 20 + 60 = 80.
                                layoutParams.x =
                                    initialX + (event.rawX - initialTouchX).toInt()
                                layoutParams.y =
                                    initialY + (event.rawY - initialTouchY).toInt()
                                attachedWindowManager?.updateViewLayout(
                                    bubbleView,
                                    layoutParams
                                )
                            } catch (e: Exception) {
                                Log.e(
                                    "VIHUB",
                                    "FloatingBubbleManager->Error updating view layout: ${e.message}"
                                )
                            }
                        }
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    // Chỉ snap to edge và save position nếu bubbleView đang hiển thị
                    if (bubbleView?.visibility == View.VISIBLE) {
                        snapToEdge()
                        savePosition()
                    }
                    true
                }

                else -> false
            }
        }
    }

    private fun snapToEdge() {
        runOnUiThread {
            if (bubbleView != null && bubbleView?.windowToken != null) {
                try {
                    // Resources.getSystem() gives the display metrics of the whole screen, not of
                    // the Activity's window.
                    val screenWidth = Resources.getSystem().displayMetrics.widthPixels
                    // Example with screen width 1080 and bubble width 150: x 400 is below 540 and
                    // becomes 0, while x 700 becomes 1080 - 150 = 930. Only x changes; y stays
                    // where the bubble was dropped.
                    layoutParams.x = if (layoutParams.x < screenWidth / 2) {
                        0 // Sát mép trái
                    } else {
                        screenWidth - (bubbleView?.width ?: 0) // Sát mép phải
                    }
                    attachedWindowManager?.updateViewLayout(bubbleView, layoutParams)
                } catch (e: Exception) {
                    Log.e("VIHUB", "FloatingBubbleManager->Error updating view layout: ${e.message}")
                }
            }
        }
    }

    private fun savePosition() {
        // Called right after snapToEdge. On the main thread the snap has already run by then, so
        // the snapped x is what gets saved.
        vsPrefs.saveString("pos_x", layoutParams.x.toString())
        vsPrefs.saveString("pos_y", layoutParams.y.toString())
    }



    companion object {
        @Volatile
        private var INSTANCE: FloatingBubbleManagerSingleton? = null

        fun init() {
            if (INSTANCE == null) {
                synchronized(this) { // Chỉ khởi tạo một lần
                    if (INSTANCE == null) {
                        INSTANCE = FloatingBubbleManagerSingleton()
                        Log.d("VIHUB", "FloatingBubbleManager init")
                    }
                }
            }
        }

        /**
         * Throws until init has run. init takes no arguments.
         */
        fun getInstance(): FloatingBubbleManagerSingleton {
            return INSTANCE
                ?: throw IllegalStateException("FloatingBubbleManager is not initialized. Call init(context) first.")
        }
    }
}
