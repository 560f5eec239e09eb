// Stand-in for Guava's ImmutableList as a session queue (outside code, not served): a read-only copy of the items.
package app.wrapper

class SourceWrapper private constructor(val items: List<Any?>) {
    companion object {
        /**
         * Accepts nulls, unlike ImmutableList, which throws.
         */
        fun wrap(items: List<Any?>): SourceWrapper = SourceWrapper(ArrayList(items))
    }
}
