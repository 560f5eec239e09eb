// Stand-in for a Media3 HLS playlist request (outside code, not served).
package hls

class PlaylistRequest(@JvmField val playlistUri: android.net.Uri)
