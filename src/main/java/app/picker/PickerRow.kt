/*
 * Row data for the picker list. The fields rate and episodeToken are optional.
 */
package app.picker

internal data class PickerRow(
    val id: String,
    val title: String,
    val meta: String,
    val selected: Boolean,
    val kind: ItemKind,
    val rate: Float? = null,
    val episodeToken: String? = null,
)
