/*
 * Abstract base extending r_2 that can also be called as a function taking a Throwable; subclasses
 * implement z for a nullable cause.
 */
package app.coroutine

import kotlinx.coroutines.internal.r_2

internal abstract class x_2 : r_2(), (Throwable) -> Unit {
    abstract fun z(cause: Throwable?)
}
