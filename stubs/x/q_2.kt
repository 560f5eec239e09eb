// Stand-in for Media3's ParsableByteArray (outside code, not served): a = data, b = position, c = limit.
package x

class q_2 {
    @JvmField var a = ByteArray(0)
    @JvmField var b = 0
    @JvmField var c = 0

    /** reset(data, limit): reads [data] from its start up to [limit]. */
    fun K(data: ByteArray, limit: Int) {
        a = data
        b = 0
        c = limit
    }

    /** reset(limit): keeps the array when it holds [limit] bytes. */
    fun J(limit: Int) = K(if (a.size < limit) ByteArray(limit) else a, limit)

    /** bytesLeft */
    fun a() = c - b

    /** setPosition */
    fun M(position: Int) {
        require(position in 0..c)
        b = position
    }

    /** skipBytes */
    fun N(count: Int) = M(b + count)

    /** peekUnsignedByte */
    fun j() = a[b].toInt() and 0xFF

    /** readUnsignedByte */
    fun z() = a[b++].toInt() and 0xFF

    /** readUnsignedShort */
    fun G() = z() shl 8 or z()

    /** readUnsignedInt24 */
    fun C() = G() shl 8 or z()

    /** readBytes */
    fun k(target: ByteArray, offset: Int, length: Int) {
        System.arraycopy(a, b, target, offset, length)
        b += length
    }
}
