/*
 * Helpers that decide whether a step parameter carries authentication for an OpenAPI security
 * scheme. Composite schemes are flattened into their leaf schemes. A parameter is tested by
 * building a probe request holding only that parameter with the marker value. Parameters are keyed
 * by location and name. AuthSchemeUtils forwards to the extension functions.
 */
package io.ralraro.arazzo.internal.auth

import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.step.StepParameter
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.conversions.CompositeSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.HttpRequest

/**
 * Recurses depth-first, so nested composites are fully expanded and leaves keep their declaration
 * order; an empty composite yields an empty list.
 */
internal fun OpenAPISecurityScheme.flattenSchemes(): List<OpenAPISecurityScheme> = when (this) {
    is CompositeSecurityScheme -> schemes.flatMap { it.flattenSchemes() }
    else -> listOf(this)
}

// Builds a probe request carrying only this parameter and asks the scheme whether it recognises it.
internal fun StepParameter.isAuthInRequest(scheme: OpenAPISecurityScheme): Boolean {
    val request = when (type) {
        ParameterLocation.HEADER -> HttpRequest(headers = mapOf(name to RALRARO_AUTH_VALUE))
        ParameterLocation.QUERY -> HttpRequest(queryParams = mapOf(name to RALRARO_AUTH_VALUE))
        else -> return false
    }

    return scheme.isInRequest(request, true)
}

/**
 * Header names are lowercased because HTTP header names are case-insensitive, so X-Api-Key gives
 * header:x-api-key, while a query parameter Token gives query:Token.
 */
internal fun StepParameter.toKey(): String = if (type == ParameterLocation.HEADER) {
    "header:${name.lowercase()}"
} else {
    "${type.name.lowercase()}:${name}"
}

/**
 * True only for a literal string equal to RALRARO_AUTH_VALUE. Expressions and any other value
 * type give false.
 */
internal fun StepParameter.isAuthValue(): Boolean =
    (value as? ArazzoResolvableValue.LiteralOrExpression)
        ?.value
        ?.let { it as? ArazzoValue.StringValue }
        ?.value == RALRARO_AUTH_VALUE

/**
 * The backslash escapes the dollar sign so Kotlin does not read it as a string template.
 */
const val RALRARO_AUTH_VALUE = "\$ralraro.auth"

internal object AuthSchemeUtils {
    fun flattenSchemes(scheme: OpenAPISecurityScheme): List<OpenAPISecurityScheme> = scheme.flattenSchemes()

    fun isAuthInRequest(parameter: StepParameter, scheme: OpenAPISecurityScheme): Boolean = parameter.isAuthInRequest(scheme)

    fun toKey(parameter: StepParameter): String = parameter.toKey()

    fun isAuthValue(parameter: StepParameter): Boolean = parameter.isAuthValue()
}
