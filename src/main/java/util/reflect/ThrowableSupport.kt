/*
 * Looks up Throwable's suppression methods by reflection once, when the object first loads.
 */
package util.reflect

import java.lang.reflect.Method

/**
 * Reflective lookups of `Throwable`'s suppression methods.
 */
internal object ThrowableSupport {
    /**
     * Stays null when no public addSuppressed method takes exactly one Throwable.
     */
    val addSuppressedMethod: Method? =
        Throwable::class.java.methods.firstOrNull { method ->
            method.name == "addSuppressed" &&
                        method.parameterTypes.singleOrNull() == Throwable::class.java
        }

    /**
     * Matches on the name alone and takes the first public match.
     */
    val getSuppressedMethod: Method? =
        Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
}
