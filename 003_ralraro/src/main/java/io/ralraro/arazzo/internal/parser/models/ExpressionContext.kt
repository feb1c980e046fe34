package io.ralraro.arazzo.internal.parser.models

/**
 * Holds whether an expression was wrapped in braces together with its core path.
 */
private data class ExpressionContext(
    val hasBraces: Boolean,
    val corePath: String,
) {
    fun reassemble(processedPath: String): String {
        // Ensure the path starts with $ before re-wrapping it
        val core = if (processedPath.startsWith("$")) processedPath else "$" + processedPath
        // For example, "steps.a" with braces becomes "{$steps.a}", and without braces it becomes
        // "$steps.a".
        return if (hasBraces) "{${core}}" else core
    }
}
