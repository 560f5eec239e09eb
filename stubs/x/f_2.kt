// Stand-in for Media3's Consumer (outside code, not served).
package x

fun interface f_2<T> {
    fun accept(value: T)
}
