// Stand-in for AndroidX RecyclerView's GridLayoutManager (outside code, not served): `spanCount` columns; scrolls a row to an offset from the top.
package androidx.recyclerview.widget

import android.content.Context

class GridLayoutManager(context: Context, val spanCount: Int) : LinearLayoutManager(context) {
    fun scrollToPositionWithOffset(position: Int, offset: Int) {
        recyclerView?.scrollToRow(position, offset)
    }
}
