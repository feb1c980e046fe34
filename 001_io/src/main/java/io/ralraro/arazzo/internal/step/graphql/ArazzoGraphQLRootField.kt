/*
 * Pairs a GraphQL root field with its scenario and exposes the alias, falling back to the field
 * name, under which results appear.
 */
package io.ralraro.arazzo.internal.step.graphql

import graphql.language.Field
import io.ralraro.core.Scenario

data class ArazzoGraphQLRootField(
    val field: Field,
    val scenario: Scenario
) {
    val fieldName: String
        get() = this.field.name

    val aliasOrName: String
        get() = this.field.alias ?: fieldName
}

typealias GraphQLRootField = ArazzoGraphQLRootField
