// Stand-in for Media3's SphericalGLSurfaceView texture holder (outside code, not served): the current texture and surface.
package surface

import android.graphics.SurfaceTexture
import android.view.Surface
import app.task.ComponentListener
import java.util.concurrent.CopyOnWriteArrayList

class TextureSurfaceHost {
    @JvmField var surfaceTexture: SurfaceTexture? = null
    @JvmField var surface: Surface? = null
    @JvmField val listeners = CopyOnWriteArrayList<ComponentListener>()
}
