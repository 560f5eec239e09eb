// Stand-in for OkHttp's RealCall.AsyncCall as the dispatcher in PlaybackManager drives it (outside code; the served okhttp
// keeps these members internal): runs [work] for its call and then tells the dispatcher it finished; callsPerHost counts
// the calls running under its host.
package okhttp3.internal.connection

import java.util.concurrent.atomic.AtomicInteger

class AsyncCall(
    @JvmField val transmitter: Transmitter,
    private val work: Runnable,
    @JvmField val callsPerHost: AtomicInteger = AtomicInteger()
) : Runnable {
    @JvmField val call = transmitter

    override fun run() {
        try {
            // Unlike OkHttp, run makes no request and reports no failure itself.
            work.run()
        } finally {
            transmitter.client.dispatcher.finished(this)
        }
    }
}
