/*
 * A shared function object that returns its argument unchanged.
 */
package app.util

internal object IdentityFunction1 : Function1<Any?, Any?> {
  override fun invoke(key: Any?): Any? {
    return key
  }
}
