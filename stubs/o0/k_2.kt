// Stand-in for Media3's track selection Parameters (shortened name o0.k_2; outside code, not served): `a` x `b` is the largest video size.
package o0

class k_2(builder: j_2) {
    val a: Int = builder.a
    val b: Int = builder.b
}
