// Stand-in for Media3's MediaSourceList.MediaSourceHolder (outside code, not served): a source and a new uid.
package androidx.media3.exoplayer

import l0.a_2

/**
 * Keeps the source as given, while Media3 wraps it in a MaskingMediaSource.
 */
class MediaSourceHolder(val mediaSource: a_2, val useLazyPreparation: Boolean) {
    val uid = Any()
}
