// Stand-in for OkHttp's Util.threadFactory (outside code, not served): threads named [name].
package c4

import java.util.concurrent.ThreadFactory

class a_2(private val name: String, private val daemon: Boolean) : ThreadFactory {
    override fun newThread(runnable: Runnable) = Thread(runnable, name).apply { isDaemon = daemon }
}
