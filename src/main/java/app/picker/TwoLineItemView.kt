package app.picker

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One picker row: a title over a subtitle. Focus is shown by a brighter fill and an accent
 * stroke.
 */
internal class TwoLineItemView(context: Context) : LinearLayout(context) {
    var item: PickerRow? = null
    val titleView = line(15f, ThemeColors.textColor, Typeface.BOLD)
    val subtitleView = line(12f, ThemeColors.subtextColor, Typeface.NORMAL)

    init {
        orientation = VERTICAL
        isFocusable = true
        isClickable = true
        val padding = (10 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        addView(titleView)
        addView(subtitleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = padding / 3 })
        setOnFocusChangeListener { _, hasFocus -> applyFocusStyle(hasFocus) }
        applyFocusStyle(false)
    }

    fun applyFocusStyle(focused: Boolean) {
        val density = resources.displayMetrics.density
        background = GradientDrawable().apply {
            cornerRadius = 7 * density
            setColor(if (focused) Color.argb(64, 127, 244, 255) else Color.argb(22, 255, 255, 255))
            setStroke((if (focused) 2 * density else density).toInt(), if (focused) ThemeColors.accentColor else ThemeColors.focusStrokeColor)
        }
    }

    private fun line(size: Float, color: Int, style: Int): TextView = TextView(context).apply {
        textSize = size
        setTextColor(color)
        setTypeface(Typeface.DEFAULT, style)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
}
