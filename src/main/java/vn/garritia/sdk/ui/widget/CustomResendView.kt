/*
 * Shows a resend-code link, a countdown label and a continue button, forwarding taps to the two
 * callback properties. A 60-second CountDownTimer disables and greys the link while it runs and
 * re-enables it with the link color when done. Countdown starts at construction and again after
 * each resend tap when autoStartCountdown is true. The timer is cancelled before any restart and
 * when the view is detached.
 */
package vn.garritia.sdk.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import vn.garritia.sdk.R

/**
 * Dùng custom view để tách riêng logic timer resend mã OTP.
 * Hỗ trợ customize thông qua XML attr + setter runtime.
 */
class CustomResendView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private lateinit var txtResendCode: TextView
    private lateinit var txtTimer: TextView
    private lateinit var btnContinue: CustomGreenButton

    private var countDownTimer: CountDownTimer? = null

    /**
     * Both callbacks default to null, so taps do nothing until a caller assigns them.
     */
    var onResendClick: (() -> Unit)? = null
    var onNextClick: (() -> Unit)? = null

    private val totalTime = 60 * 1000L           // 1 phút
    private val interval = 1000L                 // 1 giây

    var autoStartCountdown = true

    init {
        orientation = HORIZONTAL
        // Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
        // so the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_resend, this, true)

        txtResendCode = findViewById(R.id.txt_resend_code)
        txtTimer = findViewById(R.id.timer)
        btnContinue = findViewById(R.id.btn_continue)

        // ----------- APPLY CUSTOM ATTRIBUTES (XML) -----------
        attrs?.let {
            val typedArray =
                context.obtainStyledAttributes(it, R.styleable.CustomResendView)
            val customButtonText =
                typedArray.getString(R.styleable.CustomResendView_button_text)
            // A missing or empty button_text leaves the label from the inflated layout.
            if (!customButtonText.isNullOrEmpty()) {
                btnContinue.setText(customButtonText)
            }
            typedArray.recycle()
        }

        // ----------- EVENTS -----------
        txtResendCode.setOnClickListener {
            if(txtResendCode.isEnabled) {
                callApiResend()
                // The resend callback fires before the countdown restarts, so it runs even when
                // autoStartCountdown is false.
                if(autoStartCountdown) startCountDown()
            }
        }
        btnContinue.setOnClickListener {
            callApiNext()
        }

        // This runs during construction, so setAutoCountdown called later cannot stop this first
        // countdown; it only affects later resend taps.
        if(autoStartCountdown) startCountDown()
    }

    fun callApiResend() {
        onResendClick?.invoke()
    }

    fun callApiNext() {
        onNextClick?.invoke()
    }

    fun setAutoCountdown(enable: Boolean) {
        autoStartCountdown = enable
    }

    fun setTimerText(text: String) {
        txtTimer.text = text
        // A running countdown overwrites this text on its next tick and clears it in onFinish.
        txtTimer.visibility = if (text.isEmpty()) GONE else VISIBLE
    }

    fun setNextText(text: String) {
        btnContinue.text = text
    }

    fun startCountDown() {
        txtResendCode.isEnabled = false
        txtResendCode.setTextColor(resources.getColor(R.color.txtGray, null))
        txtTimer.visibility = VISIBLE

        // Cancelling first keeps only one timer writing to the label when startCountDown is called
        // again.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(totalTime, interval) {

            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the remainder, e.g. 4500ms left shows "(4s)".
                val seconds = millisUntilFinished / 1000
                txtTimer.text = "(${seconds}s)"
            }

            // Re-enabling here is the only place that lets the resend link accept taps again.
            override fun onFinish() {
                txtTimer.text = ""
                txtTimer.visibility = GONE
                txtResendCode.isEnabled = true
                txtResendCode.setTextColor(resources.getColor(R.color.linkText, null))
            }
        }.start()
    }

    fun setResendText(text: String) {
        txtResendCode.text = text
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling stops ticks from touching the views after detach; reattaching does not
        // restart the countdown.
        countDownTimer?.cancel()
    }
}
