/*
 * Draws a solid rounded button with a green default fill, optional start and end icons and a fixed
 * 40dp height. The init block runs applyAttributes, then setupStyle, then updateIcons, because the
 * latter two read the fields that XML may have overridden. Corner radius and icon size are kept in
 * dp and scaled by the display density each time they are applied, so XML values, defaults and
 * runtime setters all use one unit. Later setter calls update a field and then patch the existing
 * background or re-run updateIcons.
 */
package vn.garritia.sdk.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.graphics.drawable.DrawableCompat
import vn.garritia.sdk.R

class CustomGreenButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    private var prefixIcon: Drawable? = null
    private var suffixIcon: Drawable? = null

    private var iconTint: Int = Color.BLACK
    private var iconSizeDp: Float = 24f

    // Mặc định 12dp – có thể đổi qua XML
    private var cornerRadiusDp: Float = 12f

    private var btnTextColor: Int = Color.WHITE
    /**
     * Default fill, used when the XML gives no buttonColor; setupStyle applies whichever value is
     * here after applyAttributes.
     */
    private var buttonColor: Int = Color.parseColor("#0C8D0E")

    init {
        attrs?.let { applyAttributes(it) }
        setupStyle()
        updateIcons()
    }

    private fun setupStyle() {
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = cornerRadiusDp * resources.displayMetrics.density // Scale theo density
            setColor(buttonColor)
        }

        setTextColor(btnTextColor)
        setTypeface(Typeface.create(typeface, Typeface.BOLD))
        isAllCaps = false

        // Center text
        gravity = Gravity.CENTER

        // Padding ngang 12dp, scale theo density
        val paddingHorizontal = (12 * resources.displayMetrics.density).toInt()
        setPadding(paddingHorizontal, 0, paddingHorizontal, 0)
    }

    private fun applyAttributes(attrs: AttributeSet) {
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.CustomGreenButton, 0, 0)

        btnTextColor =
            typedArray.getColor(R.styleable.CustomGreenButton_textColor, btnTextColor)
        // The color is applied right away here and again in setupStyle, which reads the same
        // field.
        setTextColor(btnTextColor)
        buttonColor =
            typedArray.getColor(R.styleable.CustomGreenButton_buttonColor, buttonColor)

        // Mutated wrappers keep this button's tint from leaking into other views that load the
        // same drawable resource.
        prefixIcon = typedArray.getDrawable(R.styleable.CustomGreenButton_prefixIcon)
            ?.let { DrawableCompat.wrap(it).mutate() }
        suffixIcon = typedArray.getDrawable(R.styleable.CustomGreenButton_suffixIcon)
            ?.let { DrawableCompat.wrap(it).mutate() }

        iconTint = typedArray.getColor(R.styleable.CustomGreenButton_iconTint, iconTint)
        // Converted from pixels to dp, e.g. 72px at density 3 becomes 24, so updateIcons and
        // setIconSize use one unit; the dp defaults go in as pixels too.
        iconSizeDp = typedArray.getDimension(
            R.styleable.CustomGreenButton_iconSize,
            iconSizeDp * typedArray.resources.displayMetrics.density
        ) / typedArray.resources.displayMetrics.density

        // The radius goes through the same pixel-to-dp step, e.g. 36px at density 3 stores 12.
        cornerRadiusDp = typedArray.getDimension(
            R.styleable.CustomGreenButton_cornerRadius,
            cornerRadiusDp * typedArray.resources.displayMetrics.density
        ) / typedArray.resources.displayMetrics.density

        // The TypedArray is recycled only after every attribute has been read; reading it
        // afterwards is not allowed.
        typedArray.recycle()
    }

    private fun updateIcons() {
        // For example, 24dp at density 2.625 gives 63px, with the fraction dropped by toInt.
        val iconSizePx =
            (iconSizeDp * resources.displayMetrics.density).toInt()

        prefixIcon?.apply {
            DrawableCompat.setTint(this, iconTint)
            // Explicit bounds are required since the relative compound-drawable setter keeps each
            // drawable's own bounds rather than sizing it.
            setBounds(0, 0, iconSizePx, iconSizePx)
        }

        suffixIcon?.apply {
            DrawableCompat.setTint(this, iconTint)
            setBounds(0, 0, iconSizePx, iconSizePx)
        }

        // Passing null for top and bottom removes any icons there; start and end follow layout
        // direction.
        setCompoundDrawablesRelative(prefixIcon, null, suffixIcon, null)

        // Khoảng cách giữa icon và text 8dp
        compoundDrawablePadding = (8 * resources.displayMetrics.density).toInt()
    }

    // ===== Public API =====

    fun setButtonColor(color: Int) {
        // Only a GradientDrawable background is recolored; another background type keeps its look
        // while the field still updates.
        buttonColor = color
        (background as? GradientDrawable)?.setColor(color)
    }

    fun setCornerRadius(dp: Float) {
        // The field holds dp, so a later setupStyle call would still produce the same radius.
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

    // Ensure fixed height (40dp)
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 40dp in pixels, e.g. 120 at density 3, truncated by toInt.
        val desiredHeight = (40 * resources.displayMetrics.density).toInt()
        // EXACTLY makes the height ignore the parent's height spec and the text size; the width
        // spec is passed on unchanged.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY)
        )
    }
}
