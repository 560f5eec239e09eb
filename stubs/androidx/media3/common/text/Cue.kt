// Stand-in for Media3's Cue (outside code, not served): a bitmap cue placed as fractions of the display.
package androidx.media3.common.text

import android.graphics.Bitmap

/**
 * Keeps only five of these values, while Media3's Cue exposes them all as fields.
 */
@Suppress("UNUSED_PARAMETER")
class Cue(
    text: CharSequence?, textAlignment: Any?, multiRowAlignment: Any?,
    @JvmField val bitmap: Bitmap?, @JvmField val line: Float, lineType: Int, lineAnchor: Int,
    @JvmField val position: Float, positionAnchor: Int, textSizeType: Int, textSize: Float,
    @JvmField val size: Float, @JvmField val bitmapHeight: Float, windowColorSet: Boolean, windowColor: Int,
    verticalType: Int, shearDegrees: Float, zIndex: Int
)
