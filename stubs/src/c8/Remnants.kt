// Compile-only stand-ins for the obfuscated kotlin.coroutines types named by src/main/java/app/coroutine.
package c8

interface g_2
interface d_2<T>
object h_2 { val n: g_2 = object : g_2 {} }
