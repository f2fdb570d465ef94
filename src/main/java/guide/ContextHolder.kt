/*
 * Keeps one shared holder of a context, built on the first call to get and returned unchanged
 * afterwards.
 */
package guide

import android.content.Context

class ContextHolder private constructor(context: Context) {
    private val context = context

    companion object {
        private val TAG = ContextHolder::class.simpleName

        private var instance: ContextHolder? = null

        private fun create(context: Context): ContextHolder = ContextHolder(context)

        /**
         * The second check under the lock makes callers racing on the first call build only one
         * holder; later contexts are ignored.
         */
        operator fun get(context: Context): ContextHolder =
            instance ?: synchronized(this) {
                instance ?: create(context).also { instance = it }
            }
    }
}
