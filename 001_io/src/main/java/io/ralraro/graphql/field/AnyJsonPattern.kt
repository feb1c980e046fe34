package io.ralraro.graphql.field

import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern

/**
 * The GraphQL JSON scalar: any JSON object. Matching and generation go to the object pattern it
 * wraps (by default an object with no declared keys that takes any key).
 */
data class AnyJsonPattern(
    val jsonObjectPattern: JSONObjectPattern = JSONObjectPattern(additionalProperties = AdditionalProperties.FreeForm, typeAlias = "(AnyJson)"),
) : Pattern by jsonObjectPattern {
    fun copyWith(jsonObjectPattern: JSONObjectPattern): AnyJsonPattern = copy(jsonObjectPattern = jsonObjectPattern)
}
