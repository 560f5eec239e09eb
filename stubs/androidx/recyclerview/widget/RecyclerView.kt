// Stand-in for AndroidX RecyclerView (outside code, not served): a ViewGroup that binds every row of its adapter and lays them out in one column or the grid's span count, applying item decorations; focus stays within it when rows are rebound or dropped.
package androidx.recyclerview.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/**
 * AndroidX's RecyclerView creates and binds only the rows on screen, recycles their holders and
 * leaves measuring and layout to its layout manager; this stub keeps one holder for every adapter
 * row and measures and places them itself.
 */
class RecyclerView(context: Context) : ViewGroup(context) {
    private val holders = ArrayList<ViewHolder>()
    private val decorations = ArrayList<ItemDecoration>()
    private val offsets = ArrayList<Rect>()
    private val state = State()
    private var contentHeight = 0
    /**
     * Stored but never read, so no change is animated, unlike the real list's default item
     * animator.
     */
    var itemAnimator: Any? = null
    var layoutManager: LinearLayoutManager? = null
        set(value) {
            field = value
            value?.recyclerView = this
            requestLayout()
        }
    var adapter: Adapter? = null
        set(value) {
            field = value
            value?.observer = Runnable { bindRows() }
            bindRows()
        }

    fun addItemDecoration(decoration: ItemDecoration) {
        decorations.add(decoration)
        requestLayout()
    }

    /**
     * Gives a holder for any bound row, where the real list gives null for rows that are not laid
     * out.
     */
    fun findViewHolderForAdapterPosition(position: Int): ViewHolder? = holders.getOrNull(position)

    fun getAdapterPositionInRecyclerView(holder: ViewHolder): Int = holders.indexOf(holder)

    init {
        // Like the real list: it takes focus itself only when no row can.
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        isFocusableInTouchMode = true
    }

    // Keeps one holder per row, creating or dropping views as the count changes, then binds them all. A focused row
    // that is dropped first hands focus to the last row left, or to the list, so focus stays within the list.
    private fun bindRows() {
        val adapter = adapter ?: return
        val count = adapter.getItemCount()
        while (holders.size < count) {
            val holder = adapter.onCreateViewHolder(this)
            holder.mOwnerRecyclerView = this
            holders.add(holder)
            addView(holder.itemView)
        }
        if (holders.indexOfFirst { it.itemView.hasFocus() } >= count) holders.getOrNull(count - 1)?.itemView?.requestFocus() ?: requestFocus()
        while (holders.size > count) removeView(holders.removeAt(holders.lastIndex).itemView)
        holders.forEachIndexed { position, holder -> adapter.onBindViewHolder(holder, position) }
        requestLayout()
    }

    private fun spanCount(): Int = (layoutManager as? GridLayoutManager)?.spanCount ?: 1

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val columns = spanCount()
        val cellWidth = (width - paddingLeft - paddingRight) / columns
        offsets.clear()
        contentHeight = paddingTop + paddingBottom
        var rowHeight = 0
        holders.forEachIndexed { position, holder ->
            val rect = Rect()
            decorations.forEach { decoration ->
                val part = Rect()
                decoration.getItemOffsets(part, holder.itemView, this, state)
                rect.set(rect.left + part.left, rect.top + part.top, rect.right + part.right, rect.bottom + part.bottom)
            }
            offsets.add(rect)
            val childWidth = (cellWidth - rect.left - rect.right).coerceAtLeast(0)
            holder.itemView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            rowHeight = maxOf(rowHeight, holder.itemView.measuredHeight + rect.top + rect.bottom)
            if (position % columns == columns - 1 || position == holders.lastIndex) {
                contentHeight += rowHeight
                rowHeight = 0
            }
        }
        setMeasuredDimension(width, resolveSize(contentHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val columns = spanCount()
        val cellWidth = (width - paddingLeft - paddingRight) / columns
        var top = paddingTop
        var rowHeight = 0
        holders.forEachIndexed { position, holder ->
            val rect = offsets.getOrNull(position) ?: Rect()
            val view = holder.itemView
            val left = paddingLeft + position % columns * cellWidth + rect.left
            view.layout(left, top + rect.top, left + view.measuredWidth, top + rect.top + view.measuredHeight)
            rowHeight = maxOf(rowHeight, view.measuredHeight + rect.top + rect.bottom)
            if (position % columns == columns - 1) {
                top += rowHeight
                rowHeight = 0
            }
        }
    }

    // Scrolls so that the row sits `offset` below the top, or, with no offset, just into view.
    internal fun scrollToRow(position: Int, offset: Int?) {
        val view = holders.getOrNull(position)?.itemView ?: return
        val rowTop = view.top - (offsets.getOrNull(position)?.top ?: 0) - paddingTop
        val target = when {
            offset != null -> rowTop - offset
            view.top < scrollY + paddingTop -> rowTop
            view.bottom > scrollY + height - paddingBottom -> view.bottom - height + paddingBottom
            else -> scrollY
        }
        scrollTo(0, target.coerceIn(0, (contentHeight - height).coerceAtLeast(0)))
    }

    companion object {
        @JvmStatic
        fun getChildViewHolderInt(view: View): ViewHolder? = (view.parent as? RecyclerView)?.holders?.firstOrNull { it.itemView === view }
    }

    abstract class Adapter {
        var observer: Runnable? = null

        abstract fun getItemCount(): Int

        abstract fun onCreateViewHolder(parent: ViewGroup): ViewHolder

        abstract fun onBindViewHolder(holder: ViewHolder, position: Int)

        fun notifyDataSetChanged() {
            // Rebinds every row at once here, where the real list marks its rows stale and rebinds
            // them on the next layout pass.
            observer?.run()
        }
    }

    open class ViewHolder(open val itemView: View) {
        var mOwnerRecyclerView: RecyclerView? = null
    }

    abstract class ItemDecoration {
        abstract fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State)
    }

    class State
}
