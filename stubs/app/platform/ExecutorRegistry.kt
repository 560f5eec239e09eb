// Stand-in for Media3's DefaultAudioSink release executor statics (outside code, not served).
package app.platform

import java.util.concurrent.ExecutorService

object ExecutorRegistry {
    @JvmField val lock = Any()
    @JvmField var pendingCount = 0
    @JvmField var releaseExecutor: ExecutorService? = null
}
