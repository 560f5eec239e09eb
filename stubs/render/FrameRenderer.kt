// Stand-in for a Media3 frame processor (outside code, not served): process turns an event into the pending result.
package render

import java.util.concurrent.atomic.AtomicReference
import relay.ListenerRelay

class FrameRenderer(@JvmField val config: Any?, private val processor: (ListenerRelay, Any?, Int) -> Any?) {
    @JvmField val pendingResult = AtomicReference<Any?>()

    fun process(event: ListenerRelay, config: Any?, flags: Int) = processor(event, config, flags)
}
