/*
 * Adapter that binds a mutable list of PickerRow into TwoLineItemView rows and sends clicks to the
 * onClick callback handed in at construction.
 */
package app.picker

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

internal class PickerAdapter(
    private val onClick: (PickerRow) -> Unit,
) : RecyclerView.Adapter() {
    /**
     * Callers change this list directly, so they must notify the adapter themselves after doing
     * so.
     */
    val rows = ArrayList<PickerRow>()

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return PickerViewHolder(TwoLineItemView(parent.context), onClick)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val pickerHolder = holder as PickerViewHolder
        val item = rows[position]
        pickerHolder.itemView.apply {
            this.item = item
            titleView.text = item.title
            // When meta is blank, the subtitle shows one of two fixed labels, chosen by whether
            // the row is selected.
            subtitleView.text = item.meta.ifBlank { if (item.selected) "当前播放" else "可播放" }
            titleView.setTextColor(if (item.selected) ThemeColors.accentColor else ThemeColors.textColor)
            // The focus style is applied again because a recycled view keeps whatever style it had
            // for its previous row.
            applyFocusStyle(hasFocus())
            setOnClickListener { pickerHolder.onClick(item) }
        }
    }
}
