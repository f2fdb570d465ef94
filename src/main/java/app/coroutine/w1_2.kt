/*
 * Abstract base holding a job reference; a returns true, c returns null, and dispose passes this
 * object to job.h0.
 */
package app.coroutine

internal abstract class w1_2 : x_2(), z0_2, l1_2 {
    /**
     * Must be assigned before dispose or toString run, since both read it and a lateinit read
     * before assignment throws.
     */
    lateinit var job: x1_2

    override fun a(): Boolean = true
    override fun c(): b2_2? = null
    override fun dispose() { job.h0(this) }
    override fun toString(): String = "${p0_2.a(this)}@${p0_2.b(this)}[job@${p0_2.b(job)}]"
}
