/*
 * Carries the raw and normalized path through parsing and turns messages into
 * IllegalArgumentExceptions. Each message is labelled as a fragment or full-path error according
 * to the resolved mode.
 */
package io.ralraro.arazzo.internal.conversion

internal data class ParseContext(
    val originalPath: String,
    val normalizedPath: String,
    val mode: PathMode = PathMode.resolve(originalPath, normalizedPath)
) {
    fun toParseError(message: String): IllegalArgumentException =
        if (mode == PathMode.PointerFragment || mode == PathMode.RelativeDotFragment) invalidFragmentError(message)
        else invalidPathError(message)

    fun invalidPathError(message: String): IllegalArgumentException =
        IllegalArgumentException("Invalid path: $originalPath. $message")

    fun invalidFragmentError(message: String): IllegalArgumentException =
        IllegalArgumentException("Invalid path fragment: $originalPath. $message")
}
