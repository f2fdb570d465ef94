/*
 * Converts between Result values and raw state objects, where a failure is carried as a v_2
 * holding the exception in a.
 */
@file:JvmName("z_2")

package app.coroutine

import kotlin.coroutines.jvm.internal.e_2

/**
 * A v_2 state becomes a failure with its a, which is first passed with uCont through d0_2.a only
 * when o0_2.d() is true and uCont is an e_2; any other state is cast unchecked to T.
 */
internal fun <T> a(state: Any?, uCont: c8.d_2<T>): Result<T> {
    return if (state is v_2) {
        val exception = if (o0_2.d() && uCont is e_2)
            kotlinx.coroutines.internal.d0_2.a(state.a, uCont) else state.a
        Result.failure(exception)
    } else Result.success(state as T)
}


/**
 * Reverse of a: a failure becomes v_2 of the exception, with the same conditional d0_2.a step
 * using caller; a success yields its value, which may be null.
 */
internal fun <T> Result<T>.b(caller: k_2<*>): Any? {
    val exception = exceptionOrNull()
    return if (exception != null) {
        val cause = if (o0_2.d() && caller is e_2)
            kotlinx.coroutines.internal.d0_2.a(exception, caller) else exception
        v_2(cause)
    } else getOrNull()
}

/**
 * Like b without the d0_2.a step; when onCancellation is given, a success value is wrapped with it
 * in CompletedWithCancellation.
 */
internal fun <T> Result<T>.c(onCancellation: ((cause: Throwable?) -> Unit)? = null): Any? {
    val exception = exceptionOrNull()
    return if (exception != null) v_2(exception)
    else if (onCancellation != null) CompletedWithCancellation(getOrNull(), onCancellation)
    else getOrNull()
}
