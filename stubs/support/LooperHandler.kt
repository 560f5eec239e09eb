// Stand-in for Media3's HandlerWrapper (outside code, not served).
package support

import android.os.Handler

class LooperHandler(@JvmField val handler: Handler) {
    fun post(runnable: Runnable) = handler.post(runnable)
}
