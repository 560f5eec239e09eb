// Stand-in for AndroidX RecyclerView's GridLayoutManager (outside code, not served): `spanCount` columns (its shortened field F); scrolls a row to an offset from the top.
package androidx.recyclerview.widget

import android.content.Context

class GridLayoutManager(context: Context, @JvmField val F: Int) : LinearLayoutManager(context) {
    val spanCount: Int get() = F

    fun scrollToPositionWithOffset(position: Int, offset: Int) {
        recyclerView?.scrollToRow(position, offset)
    }
}
