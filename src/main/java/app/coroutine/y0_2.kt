/*
 * Holds d0_2 values read once when the object initializes; a returns b, b returns d, and c returns
 * kotlinx.coroutines.internal.v_2.c.
 */
package app.coroutine

import kotlinx.coroutines.internal.v_2
import kotlinx.coroutines.scheduling.b_2
import kotlinx.coroutines.scheduling.c_2

object y0_2 {
    private val b: d0_2 = c_2.t
    private val c: d0_2 = k2_2.n

    private val d: d0_2 = b_2.o

    @JvmStatic
    fun a(): d0_2 = b

    @JvmStatic
    fun b(): d0_2 = d

    @JvmStatic
    fun c(): a2_2 = v_2.c
}
