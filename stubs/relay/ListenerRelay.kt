// Stand-in for a Media3 event relay (outside code, not served): target is the listener an event is for.
package relay

class ListenerRelay(@JvmField val target: Any?) {
    companion object {
        @JvmStatic
        fun dispatch(listeners: Iterable<(Any?) -> Unit>, value: Any?) = listeners.forEach { it(value) }
    }
}
