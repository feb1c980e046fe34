package io.ralraro.enterprise.matching

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.fold.ValueCase

/**
 * Group 1 keeps the "data." prefix and stops before any parenthesis, so "$(data.user.id)" captures
 * "data.user.id" and nested parentheses never match.
 */
private val DATA_REFERENCE_PATTERN = Regex("\\$\\((data\\.[^()]+)\\)")

internal object DataReferenceResolver {
    fun toValueCase(value: Value): ValueCase<Value, Unit> {
        return value.accept(UnitContextValueVisitor)
    }
}

// Replaces each $(data.…) reference with the value found at that path; unresolved references are kept as written.
internal fun StringValue.substituteData(data: JSONObjectValue): String {
    return DATA_REFERENCE_PATTERN.replace(this.string) { matchResult ->
        val reference = matchResult.groupValues[1]
        data.findFirstChildByPath(reference)?.toUnformattedString() ?: matchResult.value
    }
}
