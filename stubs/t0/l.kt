// Stand-in for Media3's DefaultExtractorsFactory (shortened name t0.l; outside code, not served).
package t0

/**
 * Empty; creates no extractors.
 */
class l
