/*
 * Draws a line-art glyph scaled to the view's own size in a fixed pale colour, with round caps and
 * joins. The type "lock" draws a padlock. Any other value draws four corner brackets around a
 * horizontal bar. The stroke width is 6% of the view width.
 */
package app.picker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

internal class IconView(
    context: Context,
    private val type: String,
) : View(context) {
    private val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(230, 253, 255)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val stroke = width * 0.06f
        paint.strokeWidth = stroke
        paint.style = Paint.Style.STROKE
        if (type == "lock") {
            // The padlock body runs from 46% to 76% of the height, with corners rounded by 6% of
            // the width.
            canvas.drawRoundRect(
                RectF(width * 0.30f, height * 0.46f, width * 0.70f, height * 0.76f),
                width * 0.06f,
                width * 0.06f,
                paint,
            )
            // This sweep starts at 200 degrees and covers 140 degrees clockwise through the top,
            // at 270 degrees, which leaves the shackle's lower ends open above the body.
            canvas.drawArc(RectF(width * 0.36f, height * 0.24f, width * 0.64f, height * 0.58f), 200f, 140f, false, paint)
            canvas.drawLine(width * 0.50f, height * 0.58f, width * 0.50f, height * 0.66f, paint)
        } else {
            val left = width * 0.28f
            val top = height * 0.28f
            val right = width * 0.72f
            val bottom = height * 0.72f
            val corner = width * 0.14f
            val path = Path()
            // Each moveTo starts a separate L-shaped bracket with legs 14% of the width long. The
            // brackets are not joined into one outline.
            path.moveTo(left, top + corner); path.lineTo(left, top); path.lineTo(left + corner, top)
            path.moveTo(right - corner, top); path.lineTo(right, top); path.lineTo(right, top + corner)
            path.moveTo(right, bottom - corner); path.lineTo(right, bottom); path.lineTo(right - corner, bottom)
            path.moveTo(left + corner, bottom); path.lineTo(left, bottom); path.lineTo(left, bottom - corner)
            canvas.drawPath(path, paint)
            canvas.drawLine(width * 0.38f, height * 0.50f, width * 0.62f, height * 0.50f, paint)
        }
    }
}
