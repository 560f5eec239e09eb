// Stand-in for Media3's DrmSessionManager (shortened name e0.f_2; outside code, not served): `a` is DRM_UNSUPPORTED.
package e0

class f_2 private constructor() {
    companion object {
        val a = f_2()
    }
}
