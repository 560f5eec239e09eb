// Stand-in for Guava's ImmutableList statics (outside code, not served): j is copyOf, g the empty list.
package s2

object c0_2 {
    @JvmField val g: s0_2<Nothing> = s0_2.j

    @JvmStatic
    fun <E> j(items: Collection<E>): s0_2<E> = s0_2(ArrayList(items))
}
