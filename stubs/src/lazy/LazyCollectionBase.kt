// Compile-only stand-ins for the library types that src/main/java/lazy/LazyComputedList names.
package lazy

import storagecore.StorageManager

abstract class LazyCollectionBase(storageManager: StorageManager, compute: () -> List<computed.ComputedItem>) {
    abstract fun isEmpty(): Boolean
}
