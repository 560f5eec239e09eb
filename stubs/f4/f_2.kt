// Stand-in for OkHttp's RealCall.AsyncCall (outside code, not served): runs [work] for call h (f) and then tells
// the dispatcher it finished; g counts the calls running under its host.
package f4

import java.util.concurrent.atomic.AtomicInteger

class f_2(@JvmField val h: i_2, private val work: Runnable, @JvmField val g: AtomicInteger = AtomicInteger()) : Runnable {
    @JvmField val f = h

    override fun run() {
        try {
            work.run()
        } finally {
            h.f.f.finished(this)
        }
    }
}
