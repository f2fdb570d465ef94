/*
 * A shared two-argument function object that ignores both values and returns Unit.
 */
package app.util

internal object NoOpFunction2 : Function2<Any?, Any?, Unit> {
  fun noOp(key: Any?, value: Any?) {
    // nothing
  }

  override fun invoke(key: Any?, value: Any?): Unit {
    noOp(key, value)
  }
}
