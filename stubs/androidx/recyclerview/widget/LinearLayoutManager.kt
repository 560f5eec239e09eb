// Stand-in for AndroidX RecyclerView's LinearLayoutManager (outside code, not served): one column; scrolls its list to a row.
package androidx.recyclerview.widget

import android.content.Context

open class LinearLayoutManager(context: Context) {
    internal var recyclerView: RecyclerView? = null

    fun scrollToPosition(position: Int) {
        recyclerView?.scrollToRow(position, null)
    }
}
