// Stand-in for Media3's applyTransactionOnDraw call (outside code, not served).
package app.platform

import android.view.AttachedSurfaceControl
import android.view.SurfaceControl

object SurfaceFrameRegistry {
    @JvmStatic
    fun applyOnDraw(control: AttachedSurfaceControl, transaction: SurfaceControl.Transaction) = control.applyTransactionOnDraw(transaction)
}
