/*
 * Adapts n to java.util.concurrent.Executor by handing each runnable to n.dispatch with c8.h_2.n
 * as the first argument; toString delegates to n.
 */
package app.coroutine

import java.util.concurrent.Executor

private class x0_2(@JvmField val n: d0_2) : Executor {
    override fun execute(runnable: Runnable) {
        n.dispatch(c8.h_2.n, runnable)
    }

    override fun toString(): String = n.toString()
}
