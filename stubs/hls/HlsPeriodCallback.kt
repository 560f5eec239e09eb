// Stand-in for a Media3 HLS period callback (outside code, not served): holder.prefs is its HlsController.
package hls

class HlsPeriodCallback(@JvmField val holder: Holder) {
    class Holder(@JvmField val prefs: Any?)
}
