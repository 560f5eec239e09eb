// Stand-in for Media3's sync transaction construction (outside code, not served): a new SurfaceControl.Transaction.
package app.task

import android.view.SurfaceControl

object SyncGroupConfig {
    @JvmStatic
    fun create() = SurfaceControl.Transaction()
}
