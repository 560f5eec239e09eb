// Stand-in for a Media3 handler message (outside code, not served): publishes [state] on [holder] when run.
package support

import state.StateHolder

class StateMessage(@JvmField val holder: StateHolder, @JvmField val state: Any?, @JvmField val what: Int) : Runnable {
    override fun run() {
        holder.published = state
    }
}
