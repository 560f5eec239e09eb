// Stand-in for Media3's MediaItem.LocalConfiguration (shortened name u.x_2; outside code, not served): the URI and its stream keys.
package u

import android.net.Uri
import com.google.common.collect.ImmutableList

class x_2(val a: Uri, val c: ImmutableList<*>)
