// Stand-in for OkHttp's response Callback (outside code, not served): c is onFailure.
package o4

import java.io.IOException

fun interface f_2 {
    fun c(e: IOException)
}
