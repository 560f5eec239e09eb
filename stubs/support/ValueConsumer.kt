// Stand-in for Media3's Consumer (outside code, not served).
package support

fun interface ValueConsumer {
    fun accept(value: Any?)
}
