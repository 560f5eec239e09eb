// Stand-in for Media3's sync group construction (outside code, not served): the platform's SurfaceSyncGroup.
package app.task

import android.window.SurfaceSyncGroup

object SurfaceSyncFactory {
    @JvmStatic
    fun newSyncGroup() = SurfaceSyncGroup("exo-sync-b-334901521")
}
