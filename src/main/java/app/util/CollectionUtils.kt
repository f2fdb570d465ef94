/*
 * Small collection helpers: an add that skips null, a compact read-only form of an ArrayList, a
 * value-to-index map, and hash containers presized by capacityFor.
 */
package app.util

internal inline fun <T> MutableCollection<in T>.addIfNotNull(element: T?) {
  if (element != null) add(element)
}

/**
 * A list with two or more items comes back as the same trimmed ArrayList, so later changes to it
 * show through.
 */
internal fun <T> java.util.ArrayList<T>.optimizeReadOnlyList(): List<T> {
  return when (size) {
    0 -> emptyList()
    1 -> listOf(first())
    else -> {
      trimToSize()
      this
    }
  }
}

/**
 * A repeated key keeps its last index but its first place in order: [a, b, a] gives {a=2, b=1}.
 */
internal fun <K> Iterable<K>.associateWithIndex(): Map<K, Int> {
  val map = LinkedHashMap<K, Int>()
  for (index in this.withIndex()) {
    val key = index.value
    map[key] = index.index
  }
  return map
}

internal inline fun <K, V> newHashMapWithCapacity(expectedSize: Int): HashMap<K, V> {
  return HashMap(capacityFor(expectedSize))
}

internal fun <E> newHashSetWithCapacity(expectedSize: Int): HashSet<E> {
  return HashSet(capacityFor(expectedSize))
}

/**
 * Returns good capacity for hash-based set/map which should prevent resizing based on expected number of elements.
 */
private fun capacityFor(expectedSize: Int): Int {
  // Example: 9 gives 9 + 3 + 1 = 13, and at the default 0.75 load factor 13 slots hold 9.75
  // entries; any size under 3 gets 3.
  return if (expectedSize >= 3) expectedSize + expectedSize / 3 + 1 else 3
}

internal inline fun <E> newLinkedHashSetWithCapacity(expectedSize: Int): LinkedHashSet<E> {
  return LinkedHashSet(capacityFor(expectedSize))
}
