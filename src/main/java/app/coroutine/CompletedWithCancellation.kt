/*
 * Pairs a result value with a callback that takes the Throwable given when cancellation happens.
 */
package app.coroutine

internal data class CompletedWithCancellation(
    @JvmField val result: Any?,
    @JvmField val onCancellation: (cause: Throwable) -> Unit
)
