// Stand-in for OkHttp's HttpUrl (outside code, not served): the served okhttp3 type.
package b4

typealias p_2 = okhttp3.HttpUrl
