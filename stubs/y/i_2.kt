// Stand-in for Guava's Supplier (outside code, not served).
package y

fun interface i_2<T> {
    fun get(): T
}
