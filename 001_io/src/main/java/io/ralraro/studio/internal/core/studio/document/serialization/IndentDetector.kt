package io.ralraro.studio.internal.core.studio.document.serialization

internal class IndentDetector(source: String) {
    /**
     * Only the mapping width is detected here; sequence indent is always 0.
     */
    val indent = SourceIndentation(detectIndent(source), 0)

    // Smallest leading indentation of any non-blank line; a tab counts as two columns.
    private fun detectIndent(source: String): Int {
        return source.lineSequence()
            .filter { it.isNotBlank() }
            .map { it.takeWhile { char -> char == ' ' || char == '\t' }.sumOf { char -> if (char == '\t') 2 else 1 } }
            .filter { it > 0 }
            .toList()
            .minOrNull()
            ?.coerceIn(1, 10)
            ?: 2
    }
}
