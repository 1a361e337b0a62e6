package text

object StringFormatting {
    /** Error codes come as numbers or strings; both compare as their trimmed text. */
    @JvmStatic
    fun normalize(code: String): String = code.trim()
}
