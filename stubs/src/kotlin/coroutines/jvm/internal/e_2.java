// Compile-only stand-in for the obfuscated CoroutineStackFrame named by src/main/java/app/coroutine (Java: Kotlin may not declare in kotlin.*).
package kotlin.coroutines.jvm.internal;

public interface e_2 {}
