// Stand-in for Media3's DefaultAudioSink (outside code, not served): only its presence is checked.
package audio

class OutputSink
