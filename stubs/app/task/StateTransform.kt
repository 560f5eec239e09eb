// Stand-in for a Media3 state update function (outside code, not served).
package app.task

fun interface StateTransform {
    fun apply(state: Any?): Any?
}
