// Stand-in for Media3's AudioSink.AudioTrackConfig (outside code, not served): passed through to listeners as is.
package app.task

class TrackConfig
