// Stand-in for Media3's PgsParser.CueBuilder (outside code, not served): a object data, b palette, c palette set,
// d/e display width/height, f/g object x/y, h/i object width/height.
package t1

class a_2 {
    @JvmField val a = x.q_2()
    @JvmField val b = IntArray(256)
    @JvmField var c = false
    @JvmField var d = 0
    @JvmField var e = 0
    @JvmField var f = 0
    @JvmField var g = 0
    @JvmField var h = 0
    @JvmField var i = 0
}
