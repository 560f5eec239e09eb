// Stand-in for Media3's PgsParser.CueBuilder (outside code, not served).
package androidx.media3.extractor.text.pgs

import androidx.media3.common.util.ParsableByteArray

/**
 * Has fields only; Media3's CueBuilder also parses the palette, bitmap and size segments.
 */
class CueBuilder {
    @JvmField val bitmapData = ParsableByteArray()
    @JvmField val colors = IntArray(256)
    @JvmField var colorsSet = false
    @JvmField var planeWidth = 0
    @JvmField var planeHeight = 0
    @JvmField var bitmapX = 0
    @JvmField var bitmapY = 0
    @JvmField var bitmapWidth = 0
    @JvmField var bitmapHeight = 0
}
