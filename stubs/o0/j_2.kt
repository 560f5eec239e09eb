// Stand-in for Media3's Parameters.Builder (shortened name o0.j_2; outside code, not served): `a` x `b` is the largest video size.
package o0

class j_2(parameters: k_2?) {
    var a: Int = parameters?.a ?: Int.MAX_VALUE
    var b: Int = parameters?.b ?: Int.MAX_VALUE
}
