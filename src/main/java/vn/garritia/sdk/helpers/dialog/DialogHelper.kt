/*
 * Builds the SDK's dialogs in code. doOpenDialog places a JavaScript-enabled WebView and a close
 * button in a plain Dialog and reports its lifecycle to a Listener under the caller's requestId.
 * showDialogSuccess and showCloseDialog both go through showMessageDialog, which fills the
 * dialog_custom layout's header and body with a message and one button. Every entry point gives up
 * when the activity is finishing or destroyed.
 */
package vn.garritia.sdk.helpers.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import vn.garritia.sdk.R

/**
 * SDK dialogs: a web page in a dialog for the game (doOpenDialog), and the message dialogs with one
 * button built on R.layout.dialog_custom like CustomDialog.
 */
object DialogHelper {

    /**
     * Events of a web dialog, each tagged with the requestId the game passed in.
     */
    interface Listener {
        fun onOpened(requestId: String)

        fun onClosed(requestId: String)

        fun onError(requestId: String, error: String)
    }

    /**
     * Opens url in a WebView dialog sized to ratioPercent of the screen's width and height
     * (clamped to 1..100), with a close button in its top corner. onOpened runs when it shows,
     * onClosed once however it closes (close button, back key), and onError when the page fails
     * to load; the dialog stays open on a load error.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun doOpenDialog(
        activity: Activity,
        url: String,
        requestId: String,
        ratioPercent: Int,
        listener: Listener,
    ) {
        // The failure is reported and no dialog is built, so neither onOpened nor onClosed runs
        // for this request.
        if (activity.isFinishing || activity.isDestroyed) {
            listener.onError(requestId, "Activity is not running")
            return
        }
        // For example, 0 becomes 1 and 150 becomes 100.
        val ratio = ratioPercent.coerceIn(1, 100)
        val metrics = activity.resources.displayMetrics
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only the page's own load is reported; failures of images, scripts and other
                // subresources are ignored.
                if (request.isForMainFrame) {
                    listener.onError(requestId, "${error.errorCode} ${error.description}")
                }
            }
        }

        val close = TextView(activity)
        close.text = "✕"
        close.textSize = 20f
        close.setTextColor(Color.WHITE)
        close.setBackgroundColor(ContextCompat.getColor(activity, R.color.blackAlpha09))
        close.gravity = Gravity.CENTER
        // 36 dp converted to pixels and truncated: at density 2.75 this is 99.
        val closeSize = (36 * metrics.density).toInt()
        close.setOnClickListener { dialog.dismiss() }

        val root = FrameLayout(activity)
        root.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(close, FrameLayout.LayoutParams(closeSize, closeSize, Gravity.TOP or Gravity.END))
        dialog.setContentView(root)
        // Touches outside do nothing; only the close button and the back key close it.
        dialog.setCanceledOnTouchOutside(false)

        dialog.setOnShowListener { listener.onOpened(requestId) }
        // Every way of closing ends here: the WebView is destroyed and the listener is told once
        // per dismiss.
        dialog.setOnDismissListener {
            webView.destroy()
            listener.onClosed(requestId)
        }
        try {
            // If loading or showing throws, the exception's message, or its toString when there is
            // none, goes to onError.
            webView.loadUrl(url)
            dialog.show()
            // Applied to the shown window. For example, a 1080 x 2340 screen at ratio 80 gives 864
            // x 1872; multiplying before dividing keeps integer division from losing more than the
            // final fraction.
            dialog.window?.setLayout(metrics.widthPixels * ratio / 100, metrics.heightPixels * ratio / 100)
        } catch (e: Exception) {
            listener.onError(requestId, e.message ?: e.toString())
        }
    }

    /**
     * Success message with one action button. The button closes the dialog and then runs onClick
     * with the activity; the header close button and the back key only close it.
     */
    fun showDialogSuccess(
        activity: Activity,
        title: String,
        message: String,
        buttonText: String,
        onClick: (Activity) -> Unit,
    ) {
        showMessageDialog(activity, title, message, buttonText) { onClick(activity) }
    }

    /**
     * Notice whose only button closes it.
     */
    fun showCloseDialog(
        activity: Activity,
        title: String,
        message: String,
        buttonText: String,
    ) {
        // An empty action, so the button only dismisses.
        showMessageDialog(activity, title, message, buttonText) {}
    }

    private fun showMessageDialog(
        activity: Activity,
        title: String,
        message: String,
        buttonText: String,
        afterButton: () -> Unit,
    ) {
        // Unlike doOpenDialog, nothing is reported here; the message is simply not shown.
        if (activity.isFinishing || activity.isDestroyed) return
        val dialog = Dialog(activity, R.style.CustomAlertDialog)
        dialog.setContentView(R.layout.dialog_custom)
        // Cancelable, so the back key dismisses the dialog without running the button's action.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        // A transparent window background means only the layout's own drawing shows around the
        // content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.findViewById<TextView>(R.id.dialog_header_title).text = title
        dialog.findViewById<ImageView>(R.id.dialog_header_close).setOnClickListener { dialog.dismiss() }

        val density = activity.resources.displayMetrics.density
        // 16 dp in pixels (48 at density 3), used for the message padding and for the button's
        // side and bottom margins.
        val padding = (16 * density).toInt()
        val body = dialog.findViewById<LinearLayout>(R.id.body_dialog)
        val lblMessage = TextView(activity)
        lblMessage.text = message
        lblMessage.textSize = 14f
        lblMessage.setTextColor(ContextCompat.getColor(activity, R.color.black))
        lblMessage.setPadding(padding, padding, padding, padding)
        // The message is appended to body_dialog first and the button after it, so the button sits
        // below the text.
        body.addView(lblMessage)

        val button = Button(activity)
        button.text = buttonText
        button.isAllCaps = false
        button.textSize = 16f
        button.setTextColor(Color.BLACK)
        button.setBackgroundResource(R.drawable.bg_primary_btn)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(padding, 0, padding, padding)
        button.setOnClickListener {
            // The dialog is dismissed first, so the action runs with it already closing.
            dialog.dismiss()
            afterButton()
        }
        body.addView(button, params)

        dialog.show()
    }
}
