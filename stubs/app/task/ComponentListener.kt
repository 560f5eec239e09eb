// Stand-in for Media3's ExoPlayerImpl.ComponentListener (outside code, not served).
package app.task

class ComponentListener(@JvmField val player: engine.EnginePlayer)
