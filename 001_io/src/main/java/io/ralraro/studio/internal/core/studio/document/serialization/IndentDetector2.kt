package io.ralraro.studio.internal.core.studio.document.serialization

// Returns the single most frequent value; falls back when the list is empty or the top count is tied.
internal fun modeOrDefault(values: List<Int>, fallback: Int): Int {
    if (values.isEmpty()) return fallback
    val counts = mutableMapOf<Int, Int>()
    values.forEach { value -> counts[value] = (counts[value] ?: 0) + 1 }
    val maxCount = counts.values.maxOrNull() ?: return fallback
    val modal = counts.filterValues { it == maxCount }
    // Example: [2, 2, 4] gives 2, while [2, 4] is a tie and gives the fallback.
    return if (modal.size == 1) modal.keys.single() else fallback
}
