/*
 * Decodes a UTF-8 byte array just far enough to count the UTF-16 code units of its first code
 * points, and parses and lists hex digits. The decoder tracks three things: a byte index, a
 * running unit total and a countdown of code points still wanted. It stops when that countdown
 * reaches zero, when the bytes run out, or at the first byte sequence it rejects. The object keeps
 * no mutable state of its own.
 */
package app.bytes

import okio.f_2
import okio.i_2

object ByteUtils {
    /**
     * Lowercase digits indexed by value, so index 10 holds 'a'.
     */
    private val HEX_DIGITS =
        charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

    /**
     * The result is in UTF-16 code units, not bytes: for the two bytes C3 A9 (é) and a count of 1
     * it returns 1.
     */
    fun utf8Length(bytes: ByteArray, codePointCount: Int): Int {
        return utf8PrefixLength(bytes, codePointCount)
    }

    fun hexValue(c: Char): Int = parseHexDigit(c)

    // Returns the UTF-16 length of the first codePointCount code points, or -1 on malformed
    // input, control characters (other than \n and \r) or the replacement character.
    private fun utf8PrefixLength(bytes: ByteArray, codePointCount: Int): Int {
        val limit = bytes.size
        var i = 0
        var utf16Length = 0
        var remaining = codePointCount
        while (i < limit) {
            val b0 = bytes[i]
            if (b0 >= 0) {
                // The countdown is checked before each code point is taken. With a count of 1, the
                // input "a\n" returns 1 when it reaches the newline, without inspecting it.
                if (remaining == 0) return utf16Length
                remaining -= 1
                val cp = b0.toInt()
                if (cp != '\n'.code && cp != '\r'.code &&
                    (cp in 0x00..0x1F || cp in 0x7F..0x9F) || cp == 0xFFFD
                ) return -1
                utf16Length += if (cp < 0x10000) 1 else 2
                i += 1
                // Fast path: consumes a run of ASCII bytes here, each adding one unit, instead of
                // going back through the lead-byte dispatch.
                while (i < limit && bytes[i] >= 0) {
                    val nb = bytes[i].toInt()
                    if (remaining == 0) return utf16Length
                    remaining -= 1
                    if (nb != '\n'.code && nb != '\r'.code &&
                        (nb in 0x00..0x1F || nb in 0x7F..0x9F) || nb == 0xFFFD
                    ) return -1
                    utf16Length += if (nb < 0x10000) 1 else 2
                    i += 1
                }
                continue
            }

            val codePoint: Int
            val utf8Size: Int

            // Arithmetic shifts keep the sign, so a result of -2 means the lead byte starts with
            // 110, 1110 or 11110. Continuation bytes and other leads reach the else branch.
            when {
                (b0.toInt() shr 5) == -2 -> {
                    utf8Size = 2
                    // A truncated sequence, a bad continuation byte, or an overlong or
                    // out-of-range value ends the scan. The count so far is returned if no more
                    // code points were wanted; otherwise the result is -1.
                    if (limit <= i + 1) return if (remaining == 0) utf16Length else -1
                    val b1 = bytes[i]
                    val b2 = bytes[i + 1]
                    if ((b2.toInt() and 0xC0) != 0x80) return if (remaining == 0) utf16Length else -1
                    // The xor constant cancels the sign-extended bits of both bytes and the 110
                    // and 10 marker bits; for C3 A9 this yields 0xE9.
                    val candidate = (b2.toInt() xor 0x0F80) xor (b1.toInt() shl 6)
                    if (candidate < 0x80) return if (remaining == 0) utf16Length else -1
                    codePoint = candidate
                }

                (b0.toInt() shr 4) == -2 -> {
                    utf8Size = 3
                    if (limit <= i + 2) return if (remaining == 0) utf16Length else -1
                    val b1 = bytes[i]
                    val b2 = bytes[i + 1]
                    if ((b2.toInt() and 0xC0) != 0x80) return if (remaining == 0) utf16Length else -1
                    val b3 = bytes[i + 2]
                    if ((b3.toInt() and 0xC0) != 0x80) return if (remaining == 0) utf16Length else -1
                    val candidate = (b3.toInt() xor 0xFFFE1F80.toInt()) xor (b2.toInt() shl 6) xor (b1.toInt() shl 12)
                    // A three-byte form must encode at least 0x800 and may not be a UTF-16
                    // surrogate.
                    if (candidate < 0x800 || candidate in 0xD800..0xDFFF) return if (remaining == 0) utf16Length else -1
                    codePoint = candidate
                }

                (b0.toInt() shr 3) == -2 -> {
                    utf8Size = 4
                    if (limit <= i + 3) return if (remaining == 0) utf16Length else -1
                    val b1 = bytes[i]
                    val b2 = bytes[i + 1]
                    if ((b2.toInt() and 0xC0) != 0x80) return if (remaining == 0) utf16Length else -1
                    val b3 = bytes[i + 2]
                    if ((b3.toInt() and 0xC0) != 0x80) return if (remaining == 0) utf16Length else -1
                    val b4 = bytes[i + 3]
                    if ((b4.toInt() and 0xC0) != 0x80) return if (remaining == 0) utf16Length else -1
                    val candidate = (b4.toInt() xor 0x381F80) xor
                            (b3.toInt() shl 6) xor (b2.toInt() shl 12) xor (b1.toInt() shl 18)
                    if (candidate > 0x10FFFF || candidate in 0xD800..0xDFFF) return if (remaining == 0) utf16Length else -1
                    if (candidate < 0x10000) return if (remaining == 0) utf16Length else -1
                    codePoint = candidate
                }

                else -> return if (remaining == 0) utf16Length else -1
            }

            if (remaining == 0) return utf16Length
            remaining -= 1
            if (codePoint != '\n'.code && codePoint != '\r'.code &&
                (codePoint in 0x00..0x1F || codePoint in 0x7F..0x9F) || codePoint == 0xFFFD
            ) return -1
            // Only code points from 0x10000 up need a surrogate pair, so only they add 2.
            utf16Length += if (codePoint < 0x10000) 1 else 2
            i += utf8Size
        }

        // Running out of bytes before the countdown ends is not an error: the total for every code
        // point decoded is returned.
        return utf16Length
    }

    fun i_2.commonWrite(buffer: f_2, offset: Int, byteCount: Int) {
        buffer.d(p(), offset, byteCount)
    }

    /**
     * Accepts both letter cases; anything else throws IllegalArgumentException.
     */
    private fun parseHexDigit(c: Char): Int {
        return when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> throw IllegalArgumentException("Unexpected hex digit: $c")
        }
    }

    fun hexDigits(): CharArray = HEX_DIGITS
}
