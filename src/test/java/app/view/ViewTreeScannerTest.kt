/*
 * Checks that scanViewTree, yielding into a sequence builder, visits every view depth-first in
 * child order.
 */
package app.view

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewTreeScannerTest {
    @Test
    fun scanYieldsTheWholeTreeDepthFirst() {
        val context = RuntimeEnvironment.getApplication()
        val root = FrameLayout(context)
        val row = LinearLayout(context)
        val leaf = View(context)
        val inner = View(context)
        val last = View(context)
        row.addView(inner)
        root.addView(row)
        root.addView(leaf)
        row.addView(last)
        // last was added to row after leaf was added to root, yet comes before leaf, so the order
        // follows the tree and not the time of insertion.
        assertEquals(listOf(root, row, inner, last, leaf), sequence<View> { scanViewTree(root) }.toList())
    }
}
