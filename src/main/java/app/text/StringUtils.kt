package app.text

object StringUtils {
    /** The number written in [value], or 0 when it holds none. */
    fun parseFloat(value: String): Float = value.toFloatOrNull() ?: 0f
}
