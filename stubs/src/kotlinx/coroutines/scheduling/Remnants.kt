// Compile-only stand-ins for obfuscated kotlinx.coroutines schedulers named by src/main/java/app/coroutine.
package kotlinx.coroutines.scheduling

import app.coroutine.d0_2

object c_2 { val t: d0_2 get() = throw UnsupportedOperationException() }
object b_2 { val o: d0_2 get() = throw UnsupportedOperationException() }
