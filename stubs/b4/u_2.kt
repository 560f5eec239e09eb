// Stand-in for OkHttp's Request (outside code, not served).
package b4

class u_2(
    @JvmField val url: p_2,
    @JvmField val method: String,
    @JvmField val headers: okhttp3.Headers,
    @JvmField val body: v.g_2?,
    @JvmField val tags: Map<Any, *>
)
