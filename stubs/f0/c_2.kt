// Stand-in for Media3's DefaultHlsExtractorFactory (shortened name f0.c_2; outside code, not served): its settings only.
package f0

class c_2 {
    var a: b0.j_2? = null
    var b: Any? = null
    var c = 0
}
