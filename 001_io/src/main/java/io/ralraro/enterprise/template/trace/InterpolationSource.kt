/*
 * Describes where an interpolated value comes from: a lookup in a named source or an inline
 * default. Both expose their raw text and the range holding the value.
 */
package io.ralraro.enterprise.template.trace

import io.ralraro.enterprise.template.TextRange

sealed interface InterpolationSource {
    val raw: String
    val valueRange: TextRange

    data class Source(val sourceId: String, val lookupName: String, override val raw: String, val valueOffset: TextRange) : InterpolationSource {
        override val valueRange: TextRange
            get() = valueOffset
    }

    data class Default(val range: TextRange, override val raw: String) : InterpolationSource {
        // A default value sits directly at its own range.
        override val valueRange: TextRange = range
    }
}
