// Stand-in for Media3's VideoSize (outside code, not served).
package common

class VideoDimensions(@JvmField val width: Int, @JvmField val height: Int)
