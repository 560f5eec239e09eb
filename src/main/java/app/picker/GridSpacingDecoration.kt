package app.picker

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import g2.f0_2
import g2.v0_2

internal class GridSpacingDecoration(private val spacing: Int) : f0_2() {
    // Spreads the spacing evenly over the columns of the grid.
    override fun a(outRect: Rect, view: View, parent: RecyclerView, state: v0_2) {
        val holder = RecyclerView.J(view)
        val position = holder?.q?.H(holder) ?: -1
        // A view with no adapter position gets no offsets.
        if (position == -1) return
        val layoutManager = parent.layoutManager as? GridLayoutManager
        // A non-grid layout manager counts as one column.
        val spanCount = layoutManager?.F ?: 1
        val column = position % spanCount
        // With spacing 12 and 3 columns: left/right are 0/8, 4/4, 8/0, so every gap between items
        // is 12.
        outRect.left = spacing * column / spanCount
        outRect.right = spacing - spacing * (column + 1) / spanCount
        outRect.bottom = spacing
    }
}
