// Stand-in for Media3's Tracks (outside code, not served): only named in a Player.Listener signature.
package androidx.media3.common

class Tracks
