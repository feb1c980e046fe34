/*
 * Rewrites a Resolver for GraphQL responses, with each step returning a copy whose context or
 * newPatterns has changed. typeToValue builds a sample value from a GraphQL type. It unwraps
 * non-null wrappers and turns list wrappers into a one-item array around the inner value. The
 * public methods only forward to private helpers, and callers choose which steps to apply and in
 * what order.
 */
package io.ralraro.graphql.response

import graphql.language.ListType
import graphql.language.NonNullType
import graphql.language.Type
import graphql.language.TypeName
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.stub.RequestContext

internal object ResolverTransforms {

    // Builds a sample value carrying __typename for the type; null when the type name is rejected.
    fun typeToValue(type: Type<*>, possibleTypes: (String) -> Boolean = { true }): Value? = when (type) {
        is NonNullType -> typeToValue(type.type, possibleTypes)
        is ListType -> typeToValue(type.type, possibleTypes)?.let { JSONArrayValue(listOf(it)) }
        is TypeName -> type.name?.takeIf(possibleTypes)?.let { JSONObjectValue(mapOf("__typename" to StringValue(it))) }
        else -> null
    }

    /**
     * A RequestContext is replaced by a new one built from its HTTP request, and any other context
     * is kept.
     */
    fun applyRequestContext(resolver: Resolver): Resolver {
        return withRequestContext(resolver)
    }

    fun wrapObjectPatternsForResolver(resolver: Resolver): Resolver {
        return wrapObjectPatterns(resolver)
    }

    fun makeResolverKeysOptional(resolver: Resolver): Resolver {
        return makeKeysOptional(resolver)
    }

    private fun withRequestContext(resolver: Resolver): Resolver {
        val requestContext = resolver.context
        return resolver.copy(
            context = if (requestContext is RequestContext) {
                RequestContextFactory.fromHttpRequest(requestContext.httpRequest)
            } else {
                requestContext
            }
        )
    }

    // Marks every key of the object patterns as optional.
    private fun makeKeysOptional(resolver: Resolver): Resolver {
        return resolver.copy(
            newPatterns = resolver.newPatterns.mapValues { (_, pattern) ->
                (pattern as? JSONObjectPattern)?.let {
                    // Each key gets a trailing ? unless it already has one, so id and name? become
                    // id? and name?. Patterns that are not JSONObjectPattern instances pass
                    // through unchanged.
                    JSONObjectPattern(it.pattern.mapKeys { (name, _) -> if (name.endsWith("?")) name else "$name?" })
                } ?: pattern
            }
        )
    }

    private fun wrapObjectPatterns(resolver: Resolver): Resolver {
        return resolver.copy(
            newPatterns = resolver.newPatterns.mapValues { (_, pattern) ->
                when (pattern) {
                    is JSONObjectPattern -> GraphQLResponseObjectPattern(pattern)
                    else -> pattern
                }
            }
        )
    }
}
