// Stand-in for a Media3 session's item source (outside code, not served): the items it was built from.
package app.wrapper

class MediaSource(private val items: List<Any?>) {
    fun collectItems(): List<Any?> = items
}
