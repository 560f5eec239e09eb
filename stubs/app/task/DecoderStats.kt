// Stand-in for Media3's DecoderCounters (outside code, not served): only its lock is used.
package app.task

class DecoderStats
