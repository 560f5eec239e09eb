// Stand-in for Media3's Consumer (outside code, not served).
package androidx.media3.common.util

fun interface Consumer<T> {
    fun accept(value: T)
}
