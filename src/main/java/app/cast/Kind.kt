/*
 * Two values a Request's kind can take; Request uses Source unless given another.
 */
package app.cast

enum class Kind {
    Session,
    Source,
}
