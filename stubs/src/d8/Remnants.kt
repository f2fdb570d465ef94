// Compile-only stand-in for the obfuscated createCoroutineUnintercepted named by src/main/java/app/coroutine.
package d8

object b_2 { fun <R, T> a(block: suspend R.() -> T, receiver: R, completion: c8.d_2<T>): c8.d_2<Unit> = throw UnsupportedOperationException() }
