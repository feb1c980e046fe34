/*
 * Describes the expected GraphQL response for one top-level field. Generation wraps a value from
 * the inner pattern as {"data": {fieldName: ...}}. Matching checks the value at data.fieldName
 * against the inner pattern and checks each entry in "errors" whose path can be followed through
 * that pattern's shape. Derived patterns are rebuilt with copy, so fieldName, responseType and the
 * concrete-type flag carry over. Most other Pattern operations pass straight to the inner pattern.
 */
package io.ralraro.graphql.response

import graphql.language.Document
import graphql.language.Field
import graphql.language.Type
import io.ktor.http.quote
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.EmptyStringPattern
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.attempt
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.extensions.FieldExtractor

data class GraphQLResponsePattern(
    override val pattern: Pattern = EmptyStringPattern,
    override val typeAlias: String? = null,
    override val typeName: String = "",
    private val fieldName: String,
    val responseType: Type<*>? = null,
    val returnsConcreteObjectType: Boolean = false,
) : Pattern {
    /**
     * A field with no selection set passes an empty field list to SelectionPatternBuilder.
     */
    fun patternForField(field: Field, document: Document, resolver: Resolver): Pattern {
        val selectedFields = field.selectionSet?.let { FieldExtractor.collectFieldsFromDocument(it, document) } ?: emptyList()
        return SelectionPatternBuilder.build(pattern, selectedFields, document, resolver)
    }

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>,
    ): Result {
        // Only the inner patterns are compared, so fieldName and responseType play no part in
        // compatibility.
        if(otherPattern !is GraphQLResponsePattern) return Result.Failure("Expected a GraphQLResponsePattern, got ${otherPattern.typeName}")
        return pattern.encompasses(otherPattern.pattern, thisResolver, otherResolver, typeStack)
    }

    override fun generate(resolver: Resolver): Value {
        // A request asking only for __typename is answered first and skips the normal generation
        // below.
        generateTypenameValue(resolver)?.let { return it }

        val resolvedPattern = resolvedHop(pattern, resolver)
        val generatedValue = when {
            // An object pattern is generated through GraphQLResponseObjectPattern, with the
            // request context applied and optional keys included.
            resolvedPattern is JSONObjectPattern -> GraphQLResponseObjectPattern(resolvedPattern).generate(resolver.applyRequestContext().addOptionalKeys())
            // Lists of objects use the same resolver setup but generate directly. Any other shape
            // uses the unresolved pattern with the original resolver.
            resolvedPattern is ListPattern && resolvedHop(resolvedPattern.pattern, resolver) is JSONObjectPattern -> resolvedPattern.generate(resolver.applyRequestContext().addOptionalKeys())
            else -> pattern.generate(resolver)
        }

        // For example, fieldName "user" and a generated {"id": 1} give {"data": {"user": {"id":
        // 1}}}.
        return parsedJSONObject("""{ "data": { ${fieldName.quote()}: ${generatedValue.displayableValue()} } }""")
    }

    // A request selecting only __typename on a concrete object type is answered from the declared response type.
    private fun generateTypenameValue(resolver: Resolver): Value? {
        val fields = (resolver.addOptionalKeys().context as? GraphQLContext)?.fields() ?: emptyList()
        // This is true only when exactly one field is selected, it is named __typename and it has
        // no arguments. Zero fields, or several, fall back to normal generation.
        val isTypenameRequest = fields.singleOrNull()?.let { it.name == "__typename" && it.arguments.isEmpty() } == true

        if (!isTypenameRequest) return null
        if (!returnsConcreteObjectType) return null

        // Without a declared responseType there is no value to return, so generation falls back to
        // the normal path.
        val responseValue = responseType?.let(ResolverTransforms::typeToValue) ?: return null
        return parsedJSONObject("""{ "data": { ${fieldName.quote()}: ${responseValue.displayableValue()} } }""")
    }

    override fun listOf(
        valueList: List<Value>,
        resolver: Resolver,
    ): Value {
        return pattern.listOf(valueList, resolver)
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue) {
            // A blank literal is reported as "empty string" and a missing value as "null".
            return Result.Failure(resolver.mismatchMessages.mismatchMessage("JSON GraphQL response", sampleData?.toStringLiteral()?.ifBlank { "empty string" } ?: "null"))
        }

        // A body without a "data" key fails here, so its error entries are never checked.
        if (isErrorResponse(sampleData)) {
            return Result.Failure("An error was returned. Check the API response to understand the cause of the error.")
        }

        val errorResult = errorResults(sampleData, resolver).breadCrumb("errors")
        // If the field is absent this lookup can return null, and the inner pattern decides
        // whether that is acceptable.
        val fieldValue = sampleData.findFirstChildByPath("data.$fieldName")
        // Error-path failures and data mismatches are combined, so both are reported together.
        return Result.fromResults(listOf(errorResult, pattern.matches(fieldValue, resolver.partialArguments().applyRequestContext().addOptionalKeys())))
    }

    private fun errorResults(sampleData: JSONObjectValue, resolver: Resolver): Result {
        // A missing "errors" key, or one that is not an array, counts as success.
        val errorsNode = sampleData.findFirstChildByPath("errors") as? JSONArrayValue ?: return Result.Success()

        // Errors without a "path" are skipped, and the rest keep their original index for the
        // messages.
        return Result.fromResults(errorsNode.list.map { it as JSONObjectValue }.mapIndexedNotNull { index, error ->
            error.findFirstChildByPath("path")?.let { path -> index to path as JSONArrayValue }
        }.map { (index, path) ->
            val stringPath = path.list.map { it.toStringLiteral() }
            val firstToken = stringPath.firstOrNull() ?: return@map Result.Failure("Error at index $index has empty path.")
            // For example, with fieldName "user", the path ["user","posts",0,"title"] goes on to
            // be checked as posts, 0, title.
            if(firstToken != fieldName) return@map Result.Failure("Error at index $index does not refer to field $fieldName.")
            matchErrorPath(index, FieldPath(stringPath.drop(1)), pattern, resolver, emptyList())
        })
    }

    /**
     * Walks the path one token at a time down the pattern tree. consumedPath keeps the tokens
     * already matched so a failure can report the full path.
     */
    private fun matchErrorPath(index: Int, remainingPath: FieldPath<String>,  pattern: Pattern, resolver: Resolver, consumedPath: List<String>): Result {
        // Once every token is used up, the path is valid.
        val (token, nextPath) = remainingPath.popHead() ?: return Result.Success()

        return when (val resolvedPattern = resolvedHop(pattern, resolver)) {
            is ListPattern -> matchErrorPath(index, nextPath, resolvedPattern.pattern, resolver, consumedPath + token)
            is JSONObjectPattern -> {
                // The token is looked up first as a required key, then in its optional "token?"
                // form.
                val tokenPattern = resolvedPattern.pattern[token] ?: resolvedPattern.pattern["$token?"] ?: return invalidPathFailure(index, consumedPath, remainingPath)
                matchErrorPath(index, nextPath, tokenPattern, resolver, consumedPath + token)
            }
            is AnyPattern -> {
                // For a union such as a nullable type, the first non-null option is followed and
                // the token is not used up.
                val nonNullPattern = resolvedPattern.pattern.find { it !is NullPattern } ?: return invalidPathFailure(index, consumedPath, remainingPath)
                matchErrorPath(index, remainingPath, nonNullPattern, resolver, consumedPath)
            }
            else -> invalidPathFailure(index, consumedPath, remainingPath)
        }
    }

    /**
     * Only the presence of the "data" key matters, not its value.
     */
    private fun isErrorResponse(sampleData: JSONObjectValue): Boolean = !sampleData.jsonObject.containsKey("data")

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration,
    ): Sequence<ReturnValue<Pattern>> {
        // The negative configuration is not passed to the inner pattern.
        return pattern.negativeBasedOn(row, resolver)
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        // Each derived inner pattern is wrapped again in a copy, so fieldName and responseType are
        // kept.
        return pattern.newBasedOn(resolver).map { this.copy(pattern = it) }
    }

    override fun newBasedOn(
        row: Row,
        resolver: Resolver,
    ): Sequence<ReturnValue<Pattern>> {
        // The row is ignored, giving the same results as the single-argument overload wrapped in
        // HasValue.
        return pattern.newBasedOn(resolver).map { this.copy(pattern = it) }.map { HasValue(it) }
    }

    override fun parse(value: String, resolver: Resolver): Value {
        // Parse failures are labelled with the RESPONSE.BODY breadcrumb.
        return attempt(breadCrumb = "RESPONSE.BODY") { this.pattern.parse(value, resolver) }
    }

    private fun invalidPathFailure(index: Int, prefixPath: List<String>, remainingPath: FieldPath<String>): Result.Failure {
        val fullPath = prefixPath + remainingPath.remaining()
        // The matched prefix and the unmatched rest are joined with dots, and the failure is
        // tagged with the error's index, such as "[2]".
        return Result.Failure("Error at index $index has invalid path '${fullPath.joinToString(".")}'.", breadCrumb = "[$index]")
    }
}
