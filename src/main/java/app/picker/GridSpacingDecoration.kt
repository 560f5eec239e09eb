/*
 * Item decoration that gives each cell of a grid horizontal insets, so every gap between columns
 * is the full spacing, and adds the spacing below every cell.
 */
package app.picker

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class GridSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    // Spreads the spacing evenly over the columns of the grid.
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val holder = RecyclerView.getChildViewHolderInt(view)
        // Items with no adapter position get no offsets.
        val position = holder?.mOwnerRecyclerView?.getAdapterPositionInRecyclerView(holder) ?: -1
        if (position == -1) return
        val layoutManager = parent.layoutManager as? GridLayoutManager
        val spanCount = layoutManager?.spanCount ?: 1
        // The column is taken from the position alone, which assumes every item spans one column.
        // A layout manager that is not a grid counts as one column.
        val column = position % spanCount
        // With spacing 12 and 3 columns, the (left, right) insets are (0,8), (4,4) and (8,0).
        // Adjacent cells then sum to 12 and every cell loses 8 in total.
        outRect.left = spacing * column / spanCount
        outRect.right = spacing - spacing * (column + 1) / spanCount
        outRect.bottom = spacing
    }
}
