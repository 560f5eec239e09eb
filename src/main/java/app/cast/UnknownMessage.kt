/*
 * CastCommand keeping a message's type and raw text, whose toString is shortened to
 * Unknown(type=..., raw=...).
 */
package app.cast

data class UnknownMessage(val type: String, val raw: String) : CastCommand {
    override fun toString(): String = "Unknown(type=$type, raw=$raw)"
}
