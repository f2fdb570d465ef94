// Compile-only stand-in named by src/main/java/lazy/LazyComputedList.
package computed

class ComputedItem
