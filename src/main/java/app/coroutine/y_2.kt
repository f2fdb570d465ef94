/*
 * RuntimeException subclass whose constructor requires both a message and a non-null cause.
 */
package app.coroutine

internal class y_2(message: String, cause: Throwable) : RuntimeException(message, cause)
