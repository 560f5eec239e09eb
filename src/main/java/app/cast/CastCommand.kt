/*
 * Sealed root of the cast commands, so a when over its subtypes can be exhaustive.
 */
package app.cast

sealed interface CastCommand
