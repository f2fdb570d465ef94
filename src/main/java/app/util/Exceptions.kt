/*
 * Walks an exception's class chain looking for one fixed class name, and rethrows any Throwable
 * from a function typed to return RuntimeException.
 */
package app.util

internal fun kotlin.Throwable.isProcessCanceledException(): Boolean {
  var cls: Class<*>? = javaClass

  do {
    if (cls!!.canonicalName == "com.intellij.openapi.progress.ProcessCanceledException") {
      return true
    }

    cls = cls.superclass
  } while (cls != null)

  return false
}

internal fun throwUnchecked(t: kotlin.Throwable): java.lang.RuntimeException {
  throw t
}
