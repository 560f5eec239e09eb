// Stand-in for Media3's MediaItem (outside code, not served): what to play; its local configuration holds the URI.
package androidx.media3.common

import android.net.Uri
import com.google.common.collect.ImmutableList

class MediaItem(
    val mediaId: String,
    val clippingConfiguration: ClippingProperties,
    val localConfiguration: LocalConfiguration?,
    val liveConfiguration: LiveConfiguration,
    val mediaMetadata: MediaMetadata,
    val requestMetadata: RequestMetadata
) {
    class ClippingConfiguration {
        /** No clipping. */
        class Builder
    }

    class ClippingProperties(val builder: ClippingConfiguration.Builder)

    class LiveConfiguration(val builder: Builder) {
        /** The defaults. */
        class Builder
    }

    /** The URI and its stream keys. */
    class LocalConfiguration(val uri: Uri, val streamKeys: ImmutableList<*>)

    class RequestMetadata private constructor() {
        companion object {
            val EMPTY = RequestMetadata()
        }
    }
}
