// Stand-in for a Media3 callback lambda (outside code, not served): tells its ReleaseListener (kind 5, the only kind used).
package app.task

import app.audio.ReleaseListener

class CallbackTask(@JvmField val kind: Int, @JvmField val target: Any?) : Runnable {
    override fun run() {
        (target as ReleaseListener?)?.onReleased()
    }
}
