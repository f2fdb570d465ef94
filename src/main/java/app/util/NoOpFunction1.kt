/*
 * A shared one-argument function object that ignores its argument and does nothing.
 */
package app.util

internal object NoOpFunction1 : Function1<Any?, Unit> {
  fun noOp(key: Any?) {
    // nothing
  }

  override fun invoke(key: Any?): Unit {
    noOp(key)
  }
}
