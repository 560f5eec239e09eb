// Stand-in for Media3's audio output holder (outside code, not served).
package audio

class AudioOutput(@JvmField val capabilitiesReceiver: CapabilitiesReceiver?)
