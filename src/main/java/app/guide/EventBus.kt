/*
 * Keeps lambda subscribers in a copy-on-write list. Off the main thread, post re-posts itself to
 * the main looper, so delivery always runs there.
 */
package app.guide

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands every posted event to each registered subscriber, on the main thread.
 */
class EventBus {
    private val subscribers = CopyOnWriteArrayList<(Any) -> Unit>()

    fun register(subscriber: (Any) -> Unit) {
        // addIfAbsent compares by equals, so the same lambda instance registers only once.
        subscribers.addIfAbsent(subscriber)
    }

    fun unregister(subscriber: (Any) -> Unit) {
        subscribers.remove(subscriber)
    }

    fun post(event: Any) {
        if (Looper.myLooper() == Looper.getMainLooper()) subscribers.forEach { it(event) }
        else Handler(Looper.getMainLooper()).post { post(event) }
    }
}
