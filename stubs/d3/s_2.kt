// Stand-in for Kotlin's EmptyMap (outside code, not served): f is the shared empty map.
package d3

object s_2 {
    @JvmField val f: Map<Any, Nothing> = emptyMap()
}
