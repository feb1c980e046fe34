/*
 * Holds strict-mode settings for generating condition values: appliesTo says whether strictness
 * covers a key, with an empty strictFor meaning every key, and resolve asks onStrictFailure for a
 * fallback value for a FieldCondition, where the Ignored marker means no value.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Criterion

data class ConditionResolver(
    private val strictFor: Set<String> = emptySet(),
    private val onStrictFailure: (FieldCondition<*>) -> Any? = { Ignored },
    val strict: Boolean = false
) {
    // Marker returned by onStrictFailure when no value should be supplied
    object Ignored

    fun appliesTo(key: String): Boolean {
        return strict && (key in strictFor || strictFor.isEmpty())
    }

    fun resolve(criterion: Criterion): Map<String, Any?>? {
        if (criterion !is FieldCondition<*>) return null

        val value = onStrictFailure(criterion)
        return if (value is Ignored) {
            null
        } else {
            // A null from the callback is still returned as a mapping to null, unlike Ignored.
            mapOf(criterion.key to value)
        }
    }
}
