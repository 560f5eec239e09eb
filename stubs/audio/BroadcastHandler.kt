// Stand-in for Media3's NetworkTypeObserver.Receiver (outside code, not served): each broadcast runs the network-type task.
package audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.task.TaskRunnable

class BroadcastHandler(@JvmField val kind: Int, @JvmField val target: Any?) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        TaskRunnable(this, -1, context).run()
    }
}
