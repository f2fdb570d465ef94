/*
 * A shared one-argument predicate that answers true for any argument.
 */
package app.util

internal object TrueFunction1 : Function1<Any?, Boolean> {
  override fun invoke(key: Any?): Boolean = true
}
