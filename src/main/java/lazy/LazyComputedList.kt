/*
 * Passes a storage manager and a list-producing function to LazyCollectionBase, overriding only
 * the emptiness check.
 */
package lazy

import computed.ComputedItem
import storagecore.StorageManager

class LazyComputedList(storageManager: StorageManager,
                       compute: () -> List<ComputedItem>) : LazyCollectionBase(storageManager, compute) {
    override fun isEmpty(): Boolean {
        // Reports non-empty without computing the list
        return false
    }
}
