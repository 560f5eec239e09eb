package app.view

import android.view.View
import android.view.ViewGroup

/**
 * Walks every descendant of [root] depth first, each view before its own children.
 */
internal class ViewChildIterator(root: ViewGroup) : Iterator<View> {
    private val pending = ArrayDeque<View>()

    init {
        pushChildren(root)
    }

    override fun hasNext() = pending.isNotEmpty()

    override fun next(): View {
        val view = pending.removeFirst()
        if (view is ViewGroup) {
            pushChildren(view)
        }
        return view
    }

    private fun pushChildren(group: ViewGroup) {
        for (i in group.childCount - 1 downTo 0) {
            pending.addFirst(group.getChildAt(i))
        }
    }
}
