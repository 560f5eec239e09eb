// Stand-in for Media3's DefaultLoadErrorHandlingPolicy (shortened name b0.j_2; outside code, not served): `a` is the minimum retry count.
package b0

class j_2(val a: Int)
