/*
 * Subclass of f2_2 created with false; p is built by d8.b_2.a from block and this, and c0 passes p
 * and this to hb.a_2.b.
 */
package app.coroutine

internal class z1_2(
    parentContext: c8.g_2,
    block: suspend k0_2.() -> Unit
) : f2_2(parentContext, false) {

    private val p: c8.d_2<Unit> = d8.b_2.a(block, this, this)


    override fun c0() {
        hb.a_2.b(p, this)
    }
}
