package app.picker

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

/**
 * The connection toast shown over playback. remembered records whether playback was running when
 * it was last checked, hintShown whether a reconnect hint was shown; mainHandler holds its delayed
 * messages.
 */
class ToastView(context: Context) : TextView(context) {
    var remembered = false
    var hintShown = false
    val mainHandler = Handler(Looper.getMainLooper())

    init {
        val density = resources.displayMetrics.density
        textSize = 14f
        setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        setPadding((16 * density).toInt(), (9 * density).toInt(), (16 * density).toInt(), (9 * density).toInt())
        visibility = View.GONE
    }

    fun show(message: String, level: ToastLevel) {
        val color = when (level) {
            ToastLevel.SUCCESS -> ThemeColors.mintColor
            ToastLevel.WARNING -> ThemeColors.amberColor
            ToastLevel.ERROR -> ThemeColors.errorColor
        }
        text = message
        setTextColor(color)
        background = GradientDrawable().apply {
            cornerRadius = 99 * resources.displayMetrics.density
            setColor(Color.argb(225, 6, 18, 22))
            setStroke(resources.displayMetrics.density.toInt().coerceAtLeast(1), color)
        }
        animate().cancel()
        if (visibility != View.VISIBLE) alpha = 0f
        visibility = View.VISIBLE
        animate().alpha(1f).setDuration(160).start()
    }

    /**
     * A failed resume is reported only over running playback; otherwise the toast goes away.
     */
    fun showResumeFailed(playing: Boolean) {
        remembered = playing
        if (playing) show("恢复投屏失败，请在手机上重新投屏", ToastLevel.ERROR) else hide()
    }

    fun hide() {
        animate().cancel()
        visibility = View.GONE
    }
}
