// Stand-in for OkHttp's Request as its builder makes it (outside code; the served okhttp keeps that constructor internal).
package okhttp3.internal

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.RequestBody

class HttpRequest(
    @JvmField val url: HttpUrl,
    @JvmField val method: String,
    @JvmField val headers: Headers,
    @JvmField val body: RequestBody?,
    @JvmField val tags: Map<Any, *>
)
