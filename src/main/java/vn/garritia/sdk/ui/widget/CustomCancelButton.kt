/*
 * Draws a rounded, bordered button with optional start and end icons and a fixed 40dp height.
 * Construction reads XML attributes into the private fields first; only then does setupStyle build
 * the background and text style from them and updateIcons tint, size and attach the icons. Sizes
 * are held in dp and multiplied by the display density whenever they are applied. Each public
 * setter stores one field and reapplies only the part of the view it affects.
 */
package vn.garritia.sdk.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.core.graphics.drawable.DrawableCompat
import vn.garritia.sdk.R
import vn.garritia.sdk.utils.ViewUtils

class CustomCancelButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    private var buttonColor: Int = Color.TRANSPARENT
    private var prefixIcon: Drawable? = null
    private var suffixIcon: Drawable? = null
    private var iconTint: Int = Color.BLACK
    private var iconSizeDp: Float = 24f
    private var cornerRadiusDp: Float = 12f
    private var btnTextColor: Int = Color.WHITE

    init {
        attrs?.let { applyAttributes(it) }
        setupStyle()
        updateIcons()
    }

    private fun setupStyle() {
        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = cornerRadiusDp * resources.displayMetrics.density
            setColor(buttonColor)
            // Stroke width is the display density cut down to whole pixels, e.g. 2.75 gives 2 and
            // 3.0 gives 3.
            val strokeWidth = 1 * resources.displayMetrics.density.toInt()
            val strokeColor = Color.parseColor("#4B4C4E")
            setStroke(strokeWidth, strokeColor)
        }
        this.background = background

        setTextColor(btnTextColor)
        setTypeface(Typeface.create(typeface, Typeface.BOLD))
        isAllCaps = false
        setPadding(ViewUtils.dpToPx(12), 0, ViewUtils.dpToPx(12), 0)
        gravity = Gravity.CENTER
    }

    private fun applyAttributes(attrs: AttributeSet) {
        // Attributes are read from the CustomGreenButton styleable, so this button takes the same
        // XML attribute names as CustomGreenButton.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomGreenButton)

        // getDimension returns pixels but the textSize setter takes sp, hence the division; e.g.
        // 30px at scaledDensity 2 sets 15sp. The fallback is the current textSize, also in pixels,
        // so it passes through the same division.
        textSize = typedArray.getDimension(
            R.styleable.CustomGreenButton_textSize,
            textSize
        ) / resources.displayMetrics.scaledDensity

        btnTextColor =
            typedArray.getColor(R.styleable.CustomGreenButton_textColor, btnTextColor)
        setTextColor(btnTextColor)

        buttonColor =
            typedArray.getColor(R.styleable.CustomGreenButton_buttonColor, buttonColor)

        // Wrapping and mutating gives this view its own drawable state, so the tint set in
        // updateIcons does not reach other users of the resource; a missing attribute leaves the
        // icon null.
        prefixIcon = typedArray.getDrawable(R.styleable.CustomGreenButton_prefixIcon)
            ?.let { DrawableCompat.wrap(it).mutate() }

        suffixIcon = typedArray.getDrawable(R.styleable.CustomGreenButton_suffixIcon)
            ?.let { DrawableCompat.wrap(it).mutate() }

        iconTint = typedArray.getColor(R.styleable.CustomGreenButton_iconTint, iconTint)
        // Sizes are stored in dp so the runtime setters and updateIcons share one unit. For
        // example, 48px at density 2 is stored as 24; the dp defaults go in as pixels too.
        iconSizeDp = typedArray.getDimension(R.styleable.CustomGreenButton_iconSize,
            iconSizeDp * resources.displayMetrics.density) / resources.displayMetrics.density

        cornerRadiusDp =
            typedArray.getDimension(R.styleable.CustomGreenButton_cornerRadius,
                cornerRadiusDp * resources.displayMetrics.density) / resources.displayMetrics.density

        typedArray.recycle()
    }

    private fun updateIcons() {
        // One pixel edge serves both icons, e.g. 24dp at density 3 gives 72px.
        val size = (iconSizeDp * resources.displayMetrics.density).toInt()

        prefixIcon?.apply {
            DrawableCompat.setTint(this, iconTint)
            // Bounds have to be set because setCompoundDrawablesRelative draws each drawable at
            // its current bounds, not its intrinsic size.
            setBounds(0, 0, size, size)
        }

        suffixIcon?.apply {
            DrawableCompat.setTint(this, iconTint)
            setBounds(0, 0, size, size)
        }

        // Relative placement puts the prefix at the start and the suffix at the end, so they swap
        // sides in right-to-left layouts.
        setCompoundDrawablesRelative(prefixIcon, null, suffixIcon, null)
        compoundDrawablePadding = (8 * resources.displayMetrics.density).toInt()
    }

    // -------------------- Runtime setters --------------------

    fun setButtonColor(color: Int) {
        // If the background has been replaced by something other than a GradientDrawable, only the
        // field changes.
        buttonColor = color
        (background as? GradientDrawable)?.setColor(color)
    }

    fun setCornerRadius(dp: Float) {
        cornerRadiusDp = dp
        (background as? GradientDrawable)?.cornerRadius =
            dp * resources.displayMetrics.density
    }

    fun setIconTint(color: Int) {
        iconTint = color
        updateIcons()
    }

    fun setIconSize(dp: Float) {
        iconSizeDp = dp
        updateIcons()
    }

    fun setTextColorRuntime(color: Int) {
        btnTextColor = color
        setTextColor(color)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is forced to exactly 40dp whatever the parent offers, while the width spec
        // passes through untouched.
        val height =
            View.MeasureSpec.makeMeasureSpec(ViewUtils.dpToPx(40), View.MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, height)
    }
}
