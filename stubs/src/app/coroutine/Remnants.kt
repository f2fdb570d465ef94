// Compile-only stand-ins: the obfuscated kotlinx.coroutines internals that the library remnants in
// src/main/java/app/coroutine name. Nothing in the app runs them; members are only those the remnants use.
package app.coroutine

internal interface z0_2 { fun dispose() }
internal interface l1_2 { fun a(): Boolean; fun c(): b2_2? }
internal open class b2_2
internal open class x1_2 { fun h0(node: w1_2) {} }
internal object p0_2 { fun a(value: Any): String = value.javaClass.simpleName; fun b(value: Any): String = Integer.toHexString(System.identityHashCode(value)) }
abstract class d0_2 { abstract fun dispatch(context: c8.g_2, block: Runnable) }
abstract class a2_2 : d0_2()
internal object k2_2 { val n: d0_2 = object : d0_2() { override fun dispatch(context: c8.g_2, block: Runnable) = block.run() } }
internal interface k0_2
internal open class f2_2(parentContext: c8.g_2, active: Boolean) : k0_2, c8.d_2<Unit> { open fun c0() {} }
internal open class v_2(@JvmField val a: Throwable)
internal object o0_2 { fun d(): Boolean = false }
internal interface k_2<T>
