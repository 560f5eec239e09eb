// Stand-in for Media3's Player.Listener (shortened name u.m0_2; outside code, not served): every callback, doing nothing unless overridden.
package u

import w.c_2

interface m0_2 {
    fun a(format: e1_2?) {}
    fun b(state: Int) {}
    fun c(info: f0_2?) {}
    fun d(state: Int) {}
    fun e(metadata: d0_2?) {}
    fun f(error: l0_2?) {}
    fun g(item: a0_2?, reason: Int) {}
    fun i(tracks: y0_2?) {}
    fun j(state: Int) {}
    fun k(loading: Boolean) {}
    fun l() {}
    fun m(enabled: Boolean) {}
    fun n(cues: List<*>?) {}
    fun o(reason: Int, flag: Boolean) {}
    fun y(width: Int, height: Int) {}
    fun x(flag: Boolean) {}
    /** Playback speed changed. */
    fun C(playbackParameters: j0_2) {}
    fun r(error: i0_2?) {}
    fun A(reason: Int, oldPosition: n0_2?, newPosition: n0_2?) {}
    /** The player failed. */
    fun h(error: i0_2) {}
    fun B(timeline: c_2?) {}
    fun s(state: Int) {}
    fun p(reason: Int, flag: Boolean) {}
    fun D(value: k0?) {}
    /** Is-playing changed. */
    fun G(isPlaying: Boolean) {}
    fun q(host: a1_2?) {}
    /** Playback state changed: 1 idle, 2 buffering, 3 ready, 4 ended. */
    fun t(state: Int) {}
}
