// Stand-in for Guava's ImmutableList (outside code, not served): a read-only list; `j` is the empty one.
package s2

open class s0_2<out E>(items: List<E>) : List<E> by items {
    companion object {
        val j: s0_2<Nothing> = s0_2(emptyList())
    }
}
