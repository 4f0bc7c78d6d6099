package vn.garritia.sdk.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import vn.garritia.sdk.utils.ViewUtils

class CustomTextButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs){
    private val textView: TextView

    init {
        // Set rounded background
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Corner radius is 12dp converted to pixels; at density 2.0 that is 24px.
            cornerRadius = 12 * resources.displayMetrics.density
            setColor(Color.parseColor("#668F9298"))
        }

        // Set padding (12dp)
        val padding = ViewUtils.dpToPx(12)
        setPadding(padding, padding, padding, padding)
        // Lets the child draw into the 12dp padding area instead of being clipped at its edge.
        clipToPadding = false

        // Create and setup TextView
        textView = TextView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            gravity = android.view.Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 14f
            // Keeps the current font family but resets the style to normal.
            typeface = Typeface.create(typeface, Typeface.NORMAL)
            // Limit text to one line (no wrapping)
            isSingleLine = true
            // Ellipsize if text exceeds line
            ellipsize = TextUtils.TruncateAt.END
        }

        // Add TextView as child
        addView(textView)
    }


    override fun setOnClickListener(onClickListener: OnClickListener?) {
        super.setOnClickListener(onClickListener)
    }

    /**
     * Set text content
     */
    fun setText(text: String) {
        textView.text = text
    }

    /**
     * Set text size in sp
     */
    fun setTextSize(sp: Float) {
        // TextView.textSize interprets the value as sp, so 16f stays 16sp at any density.
        textView.textSize = sp
    }

    /**
     * Set text color
     */
    fun setTextColor(color: Int) {
        textView.setTextColor(color)
    }

    /**
     * Set padding in dp
     */
    fun setPaddingDp(dp: Int) {
        val paddingPx = ViewUtils.dpToPx(dp)
        // Replaces the padding on all four sides, including the 12dp set in init.
        setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
    }
}
