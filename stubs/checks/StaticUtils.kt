// Stand-in for Media3's static helpers (outside code, not served): checkState and the shared AudioManager.
package checks

import android.media.AudioManager

object StaticUtils {
    @JvmField var audioManager: AudioManager? = null

    @JvmStatic
    fun checkState(expression: Boolean) = check(expression)
}
