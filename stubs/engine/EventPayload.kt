// Stand-in for a Media3 analytics event lambda (outside code, not served): decoder counters at an event time.
package engine

class EventPayload(@JvmField val eventTime: analytics.AnalyticsCollector.EventTime, @JvmField val counters: Any, @JvmField val kind: Int)
