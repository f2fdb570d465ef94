package app.repository

import java.util.LinkedList

/**
 * The most recently watched items, newest first, each held once; full at [CAPACITY] items.
 */
class RecentQueue<T>(val items: LinkedList<T> = LinkedList()) {
    val isFull: Boolean
        get() = items.size >= CAPACITY

    fun add(item: T) {
        items.remove(item)
        items.addFirst(item)
    }

    fun toList(): List<T> = items.toList()

    companion object {
        const val CAPACITY = 10
    }
}
