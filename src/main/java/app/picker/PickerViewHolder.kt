package app.picker

import g2.z0_2

/**
 * Carries the click callback so each bind can attach it to the current row.
 */
internal class PickerViewHolder(
    override val itemView: TwoLineItemView,
    val onClick: (PickerRow) -> Unit,
) : z0_2(itemView)
