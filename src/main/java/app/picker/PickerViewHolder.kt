/*
 * Holder that keeps the typed item view together with the click callback.
 */
package app.picker

import androidx.recyclerview.widget.RecyclerView

internal class PickerViewHolder(
    override val itemView: TwoLineItemView,
    val onClick: (PickerRow) -> Unit,
) : RecyclerView.ViewHolder(itemView)
