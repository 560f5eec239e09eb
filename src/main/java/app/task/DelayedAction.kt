package app.task

import app.picker.ToastView

/**
 * A posted action chosen by kind: 13 hides the ToastView target.
 */
class DelayedAction(private val kind: Int, private val target: Any?) : Runnable {
    override fun run() {
        if (kind == 13) (target as ToastView).hide()
    }
}
