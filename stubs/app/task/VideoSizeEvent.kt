// Stand-in for a Media3 video-size event lambda (outside code, not served).
package app.task

class VideoSizeEvent(@JvmField val size: common.VideoDimensions)
