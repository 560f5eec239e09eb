// Stand-in for a Media3 analytics event lambda (outside code, not served): the event numbered [index].
package analytics

class IndexedEvent(@JvmField val index: Int)
