// Stand-in for Media3's DefaultLoadControl (shortened name app.task.h_2; outside code, not served): its buffer sizes and the check of their order.
package app.task

import p0.e_2

class h_2(
    val a: e_2, val b: Int, val c: Int, val d: Int, val e: Int, val f: Int, val g: Int, val h: Int, val i: Int,
    val j: Boolean, val k: HashMap<String, Int>
) {
    companion object {
        /** assertGreaterOrEqual: [value] must be >= [other]. */
        fun a(value: Int, other: Int, name: String, otherName: String) =
            require(value >= other) { "$name cannot be less than $otherName" }
    }
}
