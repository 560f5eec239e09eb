// Stand-in for a Media3 state holder (outside code, not served): its state, the handler its messages go to, the last state published.
package state

class StateHolder(@JvmField var state: Any?, @JvmField val handlerWrapper: Any?) {
    @JvmField var published: Any? = null
}
