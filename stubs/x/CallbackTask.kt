// Stand-in for a Media3 session's command holder (outside code, not served): four command states, each re-read on refresh.
package x

class CallbackTask(
    val firstCommandState: CommandState, val secondCommandState: CommandState,
    val thirdCommandState: CommandState, val fourthCommandState: CommandState
) {
    class CommandState(private val read: () -> Boolean) {
        var available = read()

        fun refresh() {
            available = read()
        }
    }
}
