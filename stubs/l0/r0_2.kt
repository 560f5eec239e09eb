// Stand-in for Media3's DefaultShuffleOrder (shortened name l0.r0_2; outside code, not served): `a` is its Random,
// `a(n)` a new order of n items drawn from it.
package l0

import java.util.Random

class r0_2(val a: Random, val b: IntArray = IntArray(0)) {
    fun a(length: Int): r0_2 = r0_2(a, (0 until length).shuffled(a).toIntArray())
}
