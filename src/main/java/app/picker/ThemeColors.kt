package app.picker

import android.graphics.Color

/**
 * Colours of the TV screens: light text on a dark teal background, with a cyan accent and one
 * colour per playback state (error red, loading amber, playing mint, paused gold).
 */
object ThemeColors {
    val textColor = Color.rgb(230, 253, 255)
    val subtextColor = Color.rgb(150, 196, 202)
    val accentColor = Color.rgb(127, 244, 255)
    val backgroundColor = Color.rgb(6, 18, 22)
    val borderColor = Color.rgb(12, 54, 62)
    val focusStrokeColor = Color.argb(72, 127, 244, 255)
    val errorColor = Color.rgb(255, 112, 112)
    val amberColor = Color.rgb(255, 186, 84)
    val mintColor = Color.rgb(112, 232, 164)
    val goldColor = Color.rgb(240, 212, 120)
}
