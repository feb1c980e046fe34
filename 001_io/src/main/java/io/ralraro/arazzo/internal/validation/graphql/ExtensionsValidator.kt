/*
 * Validates the extensions of a GraphQL operation, which come either as an inline map or as a
 * selector expression but never both. An inline map is matched through the validation context
 * against a free-form JSON object pattern. A selector is reduced to an expression name, and the
 * pattern the context holds for that name must resolve to an object. Failures are tagged
 * EXTENSIONS or EXTENSIONS-SELECTOR.
 */
package io.ralraro.arazzo.internal.validation.graphql

import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ExpressionSelector
import io.ralraro.arazzo.internal.parser.models.step.graphql.GraphQLOperationObject
import io.ralraro.arazzo.internal.step.ArazzoWorkflowUtils
import io.ralraro.arazzo.internal.validation.ValidationContext
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.toFailure
import io.ralraro.core.value.JSONObjectValue

class ExtensionsValidator(private val resolver: Resolver) {
    fun validate(operation: GraphQLOperationObject, context: ValidationContext): Result {
        val selector = operation.extensionsSelector
        val extensionsMap = operation.requestExtensions
        // When both are set, this failure is returned before either form is checked, so neither
        // form's own errors are reported.
        if (extensionsMap != null && selector != null) {
            return Result.Failure("GraphQL operation cannot define both 'extensions' and 'extensionsSelector'")
                .breadCrumb("EXTENSIONS")
        }

        if (extensionsMap != null) return validateExtensionsMap(extensionsMap, context)
        if (selector != null) return validateExtensionsSelector(selector, context)
        // Having neither form is accepted.
        return Result.Success()
    }

    private fun validateExtensionsMap(extensions: Map<String, ArazzoValue>, context: ValidationContext): Result {
        // Any keys are accepted; only the map as a whole must match an object pattern.
        return context.matchValue(
            value = ArazzoValue.AnythingMapValue(extensions),
            pattern = JSONObjectPattern(additionalProperties = AdditionalProperties.FreeForm)
        ).breadCrumb("EXTENSIONS")
    }

    private fun validateExtensionsSelector(selector: ExpressionSelector, context: ValidationContext): Result {
        // Any exception from reading the selector or looking up its pattern becomes a failure
        // instead of being thrown.
        return runCatching {
            val expression = selector.asArazzoExpression().expression
            val expressionName = ArazzoWorkflowUtils.toExpressionName(expression)
            val pattern = context.patternFor(expressionName)

            if (isJsonObjectPattern(pattern)) {
                return@runCatching Result.Success()
            }

            Result.Failure("GraphQL extensionsSelector must resolve to an object")
        }.getOrElse(Throwable::toFailure).breadCrumb("EXTENSIONS-SELECTOR")
    }

    // A union only counts as an object when it has alternatives and every one of them is an object
    private fun isJsonObjectPattern(pattern: Pattern): Boolean {
        // resolvedHop first resolves the pattern through the resolver, so a reference to an object
        // pattern counts as one; an exact value counts only when that value is a JSON object.
        // Example: a union of two object patterns gives true, while a union of an object and a
        // string gives false.
        return when (val resolved = pattern.resolvedHop(resolver)) {
            is JSONObjectPattern -> true
            is ExactValuePattern -> resolved.pattern is JSONObjectValue
            is AnyPattern -> resolved.pattern.isNotEmpty() && resolved.pattern.all(::isJsonObjectPattern)
            else -> false
        }
    }
}
