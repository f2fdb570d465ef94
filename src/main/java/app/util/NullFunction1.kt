/*
 * A shared one-argument function object that returns null for any argument.
 */
package app.util

internal object NullFunction1 : Function1<Any?, Nothing?> {
  override fun invoke(key: Any?): Nothing? {
    return null
  }
}
