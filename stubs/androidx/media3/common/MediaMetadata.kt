// Stand-in for Media3's MediaMetadata and its Builder (outside code, not served): the title.
package androidx.media3.common

class MediaMetadata(builder: Builder) {
    /**
     * A String here, where Media3's title is a CharSequence.
     */
    val title: String? = builder.title

    class Builder {
        var title: String? = null
    }
}
