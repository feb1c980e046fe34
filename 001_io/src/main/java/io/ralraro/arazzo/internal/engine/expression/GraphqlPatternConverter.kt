/*
 * Turns an AnyJsonPattern into a JSONObjectPattern that accepts any extra key; a wrapped object
 * equal to the one a default AnyJsonPattern carries is first replaced by JSONObjectPattern() built
 * with its defaults.
 */
package io.ralraro.arazzo.internal.engine.expression

import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.graphql.field.AnyJsonPattern

internal fun AnyJsonPattern.toFreeForm(): JSONObjectPattern =
    (jsonObjectPattern.takeIf { it != AnyJsonPattern().jsonObjectPattern } ?: JSONObjectPattern())
        .copy(additionalProperties = AdditionalProperties.FreeForm)

internal object GraphqlPatternConverter {
    fun toFreeForm(pattern: AnyJsonPattern): JSONObjectPattern = pattern.toFreeForm()
}
