// Stand-in for Media3's PlayerId (shortened name c0.l; outside code, not served): `c` is the unset id, `a` its name.
package c0

class l(val a: String) {
    companion object {
        val c = l("")
    }
}
