// Stand-in for Media3's supplier lambdas (shortened name a2.g0_2; outside code, not served): supplies the object it was given.
package a2

class g0_2(val a: Int, val b: Any?)
