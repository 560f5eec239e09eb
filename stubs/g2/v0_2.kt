// Stand-in for RecyclerView's State (shortened name g2.v0_2; outside code, not served): passed to item decorations.
package g2

class v0_2
