// Compile-only stand-ins for the obfuscated okio internals named by src/main/java/app/bytes.
package okio

abstract class i_2 { abstract fun p(): ByteArray }
abstract class f_2 { abstract fun d(source: ByteArray, offset: Int, byteCount: Int) }
abstract class a0_2 { abstract fun P(): IntArray; abstract fun Q(): Array<ByteArray> }
