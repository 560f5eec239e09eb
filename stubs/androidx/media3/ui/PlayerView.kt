// Stand-in for Media3's PlayerView (outside code, not served): the area the player's video would show in; onImageAvailable shows a bitmap there.
package androidx.media3.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import app.task.PlayerEngine

class PlayerView(context: Context) : FrameLayout(context) {
    var player: PlayerEngine? = null

    companion object {
        fun onImageAvailable(view: PlayerView, bitmap: Bitmap) {
            view.background = BitmapDrawable(view.resources, bitmap)
        }
    }
}
