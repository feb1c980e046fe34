/*
 * Wraps a JSON object pattern so that, when the resolver carries a GraphQLContext, generation and
 * matching follow the GraphQL selection set instead of the whole object. generate keeps only the
 * selected fields and recurses into each one with that field's own sub-selections placed in the
 * context. matches first checks the sample against the request's query through
 * GraphQLFieldMatcher, then checks it against the wrapped object pattern. Without a GraphQL
 * context, both fall back to the wrapped pattern. Visitors and toObjectPattern rebuild the wrapper
 * by copying it with a new JSONObjectPattern.
 */
package io.ralraro.graphql.response

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.noContext
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.fold.DelegatedPatternCase
import io.ralraro.core.pattern.fold.PatternVisitor
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.enterprise.runtime.delegation.DeferredPattern2
import io.ralraro.graphql.field.GraphQLFieldPattern
import io.ralraro.graphql.fieldmatch.GraphQLFieldMatcher

data class GraphQLResponseObjectPattern(override val pattern: JSONObjectPattern) : Pattern by pattern, DeferredPattern2 {
    override fun getDelegate(): Pattern {
        return pattern
    }

    override fun isDeferred(): Boolean {
        return true
    }

    /**
     * The rebuild lambda casts whatever the visitor returns to JSONObjectPattern, so a pattern of
     * any other type fails the cast.
     */
    override fun <C : Any?, R : Any?> accept(
        visitor: PatternVisitor<C, R>,
        context: C
    ): R = visitor.delegated(
        DelegatedPatternCase(
            wrapper = this,
            context = context,
            delegate = pattern,
            delegateType = JSONObjectPattern::class.java
        ) { given -> copy(pattern = given as JSONObjectPattern) }
    )

    /**
     * Unlike the visitor path, a non-object pattern here is rejected with a clear
     * IllegalArgumentException instead of a failed cast.
     */
    override fun toObjectPattern(p: Pattern): GraphQLResponseObjectPattern =
        if (p is JSONObjectPattern)
            copy(pattern = p)
        else
            throw IllegalArgumentException("A GraphQL response object must delegate to a JSONObjectPattern")

    override fun generate(resolver: Resolver): Value {
        val context = resolver.context
        if (context !is GraphQLContext) return pattern.generate(resolver)

        val selectedKeys = context.selections.map(GraphQLField::name).toSet()
        // Optional keys end in "?", so the suffix is stripped before comparing with selection
        // names; for example, the key "age?" is selectable as "age".
        val selectableFields = pattern.pattern.entries.associate { (key, value) -> key.removeSuffix("?") to value }
        val selectedFieldPatterns = selectableFields.filterKeys(selectedKeys::contains)
        val selectedFields = context.selections.associateBy { it.name }

        // Any selected name with no matching key makes the two sets differ: selecting {name,
        // email} on keys {name, age?} leaves {name}, so this throws.
        if (selectedFieldPatterns.keys != selectedKeys) {
            val availableKeys = pattern.pattern.keys.map { it.removeSuffix("?") }
            throw ContractException("Fields requested were ${selectedFields.keys} but fields available are $availableKeys")
        }

        // With no selections both key sets are empty and equal, so the check above passes and this
        // one catches the empty selection.
        if (selectedFields.isEmpty()) {
            throw ContractException("Fields must be selected on an object")
        }

        // Each field is generated with the context narrowed to its own sub-selections, so nested
        // objects apply the same checks one level down.
        return selectedFieldPatterns.mapValues { (key, pattern) ->
            val field = selectedFields.getValue(key)
            val resolvedPattern = pattern.resolvePattern(resolver)

            // Sub-selections on a scalar type and no sub-selections on an object type are both
            // rejected, with the field key as breadcrumb; lists fall to the else branch.
            when {
                field.selections.isNotEmpty() && resolvedPattern.isScalarPattern(resolver) -> throw ContractException("Fields selected are ${selectedFields.keys} but the type on which they are selected (${resolvedPattern.typeName}) is not an object", breadCrumb = key)
                field.selections.isEmpty() && resolvedPattern is JSONObjectPattern -> throw ContractException("Fields must be selected on an object", breadCrumb = key)
                else -> pattern.generate(resolver.copy(context = context.copy(selections = field.selections)))
            }
        }.let(::JSONObjectValue)
    }

    // A type is scalar unless it is an object or a list; a union is scalar only if every non-null option is.
    private fun Pattern.isScalarPattern(resolver: Resolver): Boolean {
        return when (this) {
            is AnyPattern -> pattern.filterNot { it is NullPattern }.all { option ->
                val resolvedOption = option.resolvePattern(resolver)
                // An AnyPattern whose options are all NullPattern leaves an empty list, and all()
                // on it returns true, so it counts as scalar.
                resolvedOption.isScalarPattern(resolver)
            }
            is JSONObjectPattern -> false
            is ListPattern -> false
            else -> true
        }
    }

    // Unwraps field and response-object wrappers down to the underlying pattern.
    private fun Pattern.resolvePattern(resolver: Resolver): Pattern = when (val resolved = resolvedHop(this, resolver)) {
        is GraphQLFieldPattern -> resolved.innerPattern().let { it.resolvePattern(resolver) }
        is GraphQLResponseObjectPattern -> resolved.pattern.let { it.resolvePattern(resolver) }
        else -> resolved
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData == null)
            return Result.Failure("Expected data to match but got null")

        // Without a GraphQL context, or when no operation can be built from the request, only the
        // wrapped object pattern is checked.
        val context = resolver.context as? GraphQLContext ?: return pattern.matches(sampleData, resolver)
        val request = context.request
        val contractedQuery = GraphQLOperationFactory.fromRequest(request) ?: return pattern.matches(sampleData, resolver)

        // The body is assumed to be a JSON object, and a missing "query" child throws instead of
        // returning a Failure.
        val requestBody = request.body as JSONObjectValue
        val query = requestBody.findFirstChildByName("query") ?: throw ContractException("Could not find query in ${requestBody.toStringLiteral()}")

        return GraphQLFieldMatcher.matchValue(
            value = sampleData,
            fields = contractedQuery.fieldPattern,
            resolver = resolver,
            responseName = query.toStringLiteral()
        ).ifSuccess {
            pattern.matches(sampleData, resolver.copy(context = noContext))
        }
    }
}
