// Stand-in for a Media3 session queue item (outside code, not served): an item by its id.
package app.media

class MediaItem(val id: String)
