// Stand-in for Media3's PlayerView.SurfaceSyncGroupCompatV34 (outside code, not served): the sync group it made.
package app.task

class SurfaceHolderState {
    @JvmField var syncGroup: android.window.SurfaceSyncGroup? = null
}
