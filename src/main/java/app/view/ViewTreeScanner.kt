/*
 * Yields a view, then hands a ViewGroup's children to ViewChildIterator; any other view yields
 * only itself.
 */
package app.view

import android.view.View
import android.view.ViewGroup
import kotlin.sequences.SequenceScope

internal suspend fun SequenceScope<View>.scanViewTree(view: View) {
    yield(view)
    if (view is ViewGroup) {
        yieldAll(ViewChildIterator(view))
    }
}
