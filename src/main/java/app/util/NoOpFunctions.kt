/*
 * Holds the shared function objects as private typed values and hands out two of them: the
 * always-true predicate and the three-argument no-op. The predicate is cast to any element type,
 * which holds because TrueFunction1 never reads its argument.
 */
package app.util

private val IDENTITY: Function1<Any?, Any?> = IdentityFunction1

private val TRUE_PREDICATE: Function1<Any?, Boolean> = TrueFunction1

private val NULL_FUNCTION: Function1<Any?, Any?> = NullFunction1

private val NO_OP_1: Function1<Any?, Unit> = NoOpFunction1

private val NO_OP_2: Function2<Any?, Any?, Unit> = NoOpFunction2

private val NO_OP_3: Function3<Any?, Any?, Any?, Unit> = NoOpFunction3

internal fun <T> truePredicate(): Function1<T?, Boolean> {
  return TRUE_PREDICATE as Function1<T?, Boolean>
}

internal fun noOpFunction3(): Function3<Any?, Any?, Any?, kotlin.Unit> {
  return NO_OP_3
}
