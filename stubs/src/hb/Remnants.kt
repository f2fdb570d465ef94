// Compile-only stand-in for the obfuscated startCoroutineCancellable named by src/main/java/app/coroutine.
package hb

object a_2 { fun b(continuation: c8.d_2<Unit>, completion: c8.d_2<*>) {} }
