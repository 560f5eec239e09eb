// Stand-in for Media3's MediaMetricsListener (outside code, not served): reports to the platform's metrics session.
package analytics

class MetricsReporter(@JvmField val session: android.media.metrics.PlaybackSession)
