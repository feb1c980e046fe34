/*
 * Holds an argument's pattern together with a value that may be null and an optional GraphQL AST
 * type, which defaults to null.
 */
package io.ralraro.graphql.field

import graphql.language.Type
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

data class GraphQLArgumentWithDefaultValue(
    val pattern: Pattern,
    val value: Value?,
    val graphQLType: Type<*>? = null
)
