package app.picker

/**
 * What the overlay is given to reach its host; ActivityCallbacks carries the activity.
 */
interface OverlayCallbacks
