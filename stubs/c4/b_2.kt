// Stand-in for OkHttp's Util statics (outside code, not served): a = assertionsEnabled, f = okHttpName.
package c4

object b_2 {
    @JvmField val a = b_2::class.java.desiredAssertionStatus()
    @JvmField val f = "OkHttp"
}
