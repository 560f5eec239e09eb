// Stand-in for RecyclerView's ItemDecoration (shortened name g2.f0_2; outside code, not served): a(outRect, view, parent, state) gives a row's offsets.
package g2

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class f0_2 {
    abstract fun a(outRect: Rect, view: View, parent: RecyclerView, state: v0_2)
}
