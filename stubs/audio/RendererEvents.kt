// Stand-in for Media3's renderer event dispatcher (outside code, not served).
package audio

class RendererEvents(@JvmField val listener: app.task.ComponentListener)
