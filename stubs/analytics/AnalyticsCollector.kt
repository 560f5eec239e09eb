// Stand-in for Media3's DefaultAnalyticsCollector (outside code, not served): stamps events and hands them to its listeners.
package analytics

import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList
import source.PeriodId

class AnalyticsCollector {
    @JvmField val periodTracker = PeriodTracker()
    @JvmField val listeners = CopyOnWriteArrayList<(EventTime, Int, Any) -> Unit>()

    fun eventTimeFor(period: PeriodId?) = EventTime(SystemClock.elapsedRealtime(), period)

    fun sendEvent(eventTime: EventTime, flag: Int, event: Any) = listeners.forEach { it(eventTime, flag, event) }

    class EventTime(@JvmField val realtimeMs: Long, @JvmField val period: PeriodId?)

    class PeriodTracker {
        @JvmField var readingPeriod: PeriodId? = null
    }
}
