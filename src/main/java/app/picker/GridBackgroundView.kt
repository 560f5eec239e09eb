/*
 * Paints a decorative full-view backdrop in layers: a diagonal linear gradient, a translucent
 * radial glow, two sets of faint vertical lines, an inset outline rectangle and darkened bands
 * along all four edges. Both shaders are cached and rebuilt only when the view size changes. The
 * paint is shared by every layer, so each step sets shader, colour and style before it draws.
 * Sizes are given for a 1280x720 layout and scaled by the smaller axis ratio.
 */
package app.picker

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import com.aimovie.tv.MainActivity
import kotlin.math.roundToInt

internal class GridBackgroundView(activity: MainActivity) : View(activity) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var lastWidth = 0
    private var lastHeight = 0
    private var linearGradient: LinearGradient? = null
    private var radialGradient: RadialGradient? = null

    // Scales a size given for a 1280x720 layout to the current view size.
    private fun scale(value: Int): Int {
        // At 1920x1080 the factor is min(1.5, 1.5) = 1.5. At 640x720 it is min(0.5, 1.0) = 0.5,
        // raised to the 0.55 floor. With no size yet it is 1.
        val factor = if (width <= 0 || height <= 0) 1f else minOf(width / BASE_WIDTH, height / BASE_HEIGHT).coerceAtLeast(MIN_SCALE)
        return (value * factor).roundToInt()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The gradients hold absolute pixel coordinates, so they must be rebuilt after a resize,
        // and they are reused unchanged while the size stays the same.
        if (width != lastWidth || height != lastHeight) {
            lastWidth = width
            lastHeight = height
            linearGradient = LinearGradient(
                0f,
                0f,
                width.toFloat(),
                height.toFloat(),
                intArrayOf(
                    ThemeColors.borderColor,
                    ThemeColors.backgroundColor,
                    Color.rgb(27, 33, 24),
                ),
                floatArrayOf(0f, 0.48f, 1f),
                Shader.TileMode.CLAMP,
            )
            // The glow is centred at 16% across and 20% down, with a radius of 58% of the longer
            // side, and fades to fully transparent at its edge.
            radialGradient = RadialGradient(
                width * 0.16f,
                height * 0.20f,
                maxOf(width, height) * 0.58f,
                intArrayOf(
                    Color.argb(108, 78, 220, 232),
                    Color.argb(22, 78, 220, 232),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.42f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        // The radial glow is drawn over the linear gradient. The shader is then cleared so that
        // the later solid-colour draws use paint.color.
        paint.shader = linearGradient
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.shader = radialGradient
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.shader = null

        // At the base size these steps are 9 and 42 px. The 0.55 floor keeps them at least 5 and
        // 23, so the loops below always advance.
        val minorGrid = scale(9).toFloat()
        val majorGrid = scale(42).toFloat()
        paint.strokeWidth = 1f
        paint.color = Color.argb(11, 127, 244, 255)
        var x = 0f
        // Only vertical lines are drawn. Lines start at x = 0 and stop before the right edge.
        while (x < width) {
            canvas.drawLine(x, 0f, x, height.toFloat(), paint)
            x += minorGrid
        }
        paint.color = Color.argb(16, 127, 244, 255)
        x = 0f
        while (x < width) {
            canvas.drawLine(x, 0f, x, height.toFloat(), paint)
            x += majorGrid
        }

        paint.shader = null
        // STROKE is needed for the outline. The frame is inset 36 px horizontally and 28 px
        // vertically at the base scale.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.color = Color.argb(34, 127, 244, 255)
        canvas.drawRect(
            scale(36).toFloat(),
            scale(28).toFloat(),
            width.toFloat() - scale(36),
            height.toFloat() - scale(28),
            paint,
        )

        // The bands are 24 px at the top and bottom and 22 px at the sides at the base scale, and
        // they overlap at the corners. The paint is left in FILL so the next frame's gradient
        // rectangles fill.
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(46, 0, 0, 0)
        canvas.drawRect(0f, 0f, width.toFloat(), scale(24).toFloat(), paint)
        canvas.drawRect(0f, height.toFloat() - scale(24), width.toFloat(), height.toFloat(), paint)
        canvas.drawRect(0f, 0f, scale(22).toFloat(), height.toFloat(), paint)
        canvas.drawRect(width.toFloat() - scale(22), 0f, width.toFloat(), height.toFloat(), paint)
        paint.style = Paint.Style.FILL
    }

    companion object {
        private const val BASE_WIDTH = 1280f
        private const val BASE_HEIGHT = 720f
        private const val MIN_SCALE = 0.55f
    }
}
