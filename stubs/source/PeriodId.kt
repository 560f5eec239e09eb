// Stand-in for Media3's MediaPeriodId (outside code, not served).
package source

class PeriodId(@JvmField val uid: Any?)
