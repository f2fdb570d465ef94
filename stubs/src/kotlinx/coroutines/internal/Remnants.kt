// Compile-only stand-ins for obfuscated kotlinx.coroutines internals named by src/main/java/app/coroutine.
package kotlinx.coroutines.internal

import app.coroutine.a2_2

open class r_2
object v_2 { val c: a2_2 get() = throw UnsupportedOperationException() }
object d0_2 { fun a(exception: Throwable, frame: kotlin.coroutines.jvm.internal.e_2): Throwable = exception }
