/*
 * A shared three-argument function object that ignores all three arguments and returns Unit.
 */
package app.util

internal object NoOpFunction3 : Function3<Any?, Any?, Any?, Unit> {
  fun noOp(p1: Any?, p2: Any?, p3: Any?) {
    // nothing
  }

  override fun invoke(p1: Any?, p2: Any?, p3: Any?): Unit {
    noOp(p1, p2, p3)
  }
}
