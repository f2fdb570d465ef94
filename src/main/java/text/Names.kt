package text

/** A name as a label shows it: its first letter in capitals. */
fun String.formatName(): String = replaceFirstChar { it.titlecase() }
