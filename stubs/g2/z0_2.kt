// Stand-in for RecyclerView's ViewHolder (shortened name g2.z0_2; outside code, not served): its row view and owning list `q`.
package g2

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class z0_2(open val itemView: View) {
    var q: RecyclerView? = null
}
