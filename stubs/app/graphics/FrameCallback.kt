// Stand-in for Media3's empty sync-group callback (outside code, not served): nothing to do once the frame is in.
package app.graphics

class FrameCallback : Runnable {
    override fun run() = Unit
}
