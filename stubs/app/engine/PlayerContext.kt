// Stand-in for Media3's Player interface (outside code, not served): what a session's runtime is; the player stand-in app.task.PlayerEngine is one.
package app.engine

interface PlayerContext
