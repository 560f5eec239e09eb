// Stand-in for Media3's DefaultAllocator (shortened name p0.e_2; outside code, not served).
package p0

/**
 * Empty; allocates no buffers.
 */
class e_2
