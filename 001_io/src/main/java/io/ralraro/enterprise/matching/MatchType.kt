package io.ralraro.enterprise.matching

/**
 * Lists two match modes and finds one by label, returning null for unknown labels.
 */
enum class MatchType(val label: String) {
    EXACT(label = "exact"),
    ANY(label = "any");

    companion object {
        fun fromLabel(label: String): MatchType? {
            return entries.firstOrNull { matchType -> matchType.label == label }
        }
    }
}
