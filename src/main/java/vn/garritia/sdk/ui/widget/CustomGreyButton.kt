/*
 * Draws a fixed-style button: rounded translucent fill, white bold 15sp text cut with an ellipsis
 * at the end, 12dp side padding and an exact 40dp height. No XML attributes of its own are read,
 * so its whole look comes from setupStyle at construction, and only the text style can be changed
 * afterwards.
 */
package vn.garritia.sdk.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatButton
import vn.garritia.sdk.R
import vn.garritia.sdk.utils.ViewUtils

class CustomGreyButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    init {
        setupStyle()
    }

    private fun setupStyle() {
        // Cấu hình giao diện mặc định
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 12 * resources.displayMetrics.density // tương đương 12dp
            setColor(Color.parseColor("#668F9298"))
        }
        setTextColor(Color.WHITE)
        // A plain float here is taken as sp.
        textSize = 15f
        setTypeface(Typeface.create(typeface, Typeface.BOLD))
        ellipsize = TextUtils.TruncateAt.END
        isAllCaps = false
        setPadding(ViewUtils.dpToPx(12), 0, ViewUtils.dpToPx(12), 0) // 12dp
        setGravity(Gravity.CENTER)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val fixedHeight = ViewUtils.dpToPx(40) // 40dp
        // Height becomes exactly 40dp regardless of the parent; width is measured normally.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(fixedHeight, MeasureSpec.EXACTLY)
        )
    }

    /** Cho phép đổi style chữ ở ngoài nếu cần */
    fun setTypeface(type: Int) {
        // Keeps the current font family and applies only the given style constant, e.g.
        // Typeface.ITALIC.
        setTypeface(Typeface.create(typeface, type))
    }
}
