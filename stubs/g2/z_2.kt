// Stand-in for RecyclerView's Adapter (shortened name g2.z_2; outside code, not served): row count a(), holder c(parent), bind b(holder, position).
package g2

import android.view.ViewGroup

abstract class z_2 {
    var observer: Runnable? = null

    abstract fun a(): Int

    abstract fun c(parent: ViewGroup): z0_2

    abstract fun b(holder: z0_2, position: Int)

    fun notifyDataSetChanged() {
        observer?.run()
    }
}
