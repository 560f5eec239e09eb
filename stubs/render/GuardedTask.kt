// Stand-in for a Media3 task guarded by a condition (outside code, not served): gate opens it, shared.lock serialises it.
package render

import android.os.ConditionVariable

class GuardedTask(@JvmField val gate: ConditionVariable, @JvmField val shared: Shared) {
    class Shared(private val onPrepare: Runnable) {
        @JvmField val lock = Any()

        fun prepare() = onPrepare.run()
    }
}
