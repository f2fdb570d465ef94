/*
 * Binary search over a sorted IntArray range, returning the match's index or -(insertion point) -
 * 1, plus a lookup built on it.
 */
package app.bytes

import okio.a0_2

object SegmentUtils {
    fun IntArray.binarySearch(value: Int, fromIndex: Int, toIndex: Int): Int {
        var lo = fromIndex
        var hi = toIndex - 1

        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val midValue = this[mid]

            when {
                midValue < value -> lo = mid + 1
                midValue > value -> hi = mid - 1
                else -> return mid
            }
        }

        return -lo - 1
    }

    fun a0_2.segment(pos: Int): Int {
        val index = P().binarySearch(pos + 1, 0, Q().size)
        // inv() recovers the insertion point: searching [3, 7] for 5 gives -2, which becomes 1.
        return if (index < 0) index.inv() else index
    }
}
