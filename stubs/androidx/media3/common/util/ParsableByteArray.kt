// Stand-in for Media3's ParsableByteArray (outside code, not served).
package androidx.media3.common.util

class ParsableByteArray {
    @JvmField var data = ByteArray(0)
    @JvmField var position = 0
    @JvmField var limit = 0

    /** Reads [data] from its start up to [limit]. */
    fun reset(data: ByteArray, limit: Int) {
        this.data = data
        position = 0
        this.limit = limit
    }

    /** Keeps the array when it holds [limit] bytes. */
    fun reset(limit: Int) = reset(if (data.size < limit) ByteArray(limit) else data, limit)

    fun bytesLeft() = limit - position

    fun setPosition(position: Int) {
        require(position in 0..limit)
        this.position = position
    }

    fun skipBytes(count: Int) = setPosition(position + count)

    fun peekUnsignedByte() = data[position].toInt() and 0xFF

    fun readUnsignedByte() = data[position++].toInt() and 0xFF

    fun readUnsignedShort() = readUnsignedByte() shl 8 or readUnsignedByte()

    fun readUnsignedInt24() = readUnsignedShort() shl 8 or readUnsignedByte()

    fun readBytes(target: ByteArray, offset: Int, length: Int) {
        System.arraycopy(data, position, target, offset, length)
        position += length
    }
}
