/*
 * Flattens a GraphQL selection set into its fields, descending into inline fragments and into
 * named spreads looked up in the name-to-definition map. The visited set grows along each spread
 * path and is never shared between branches, so a fragment that spreads itself ends instead of
 * recursing forever.
 */
package io.ralraro.graphql.extensions

import graphql.language.Field
import graphql.language.FragmentDefinition
import graphql.language.FragmentSpread
import graphql.language.InlineFragment
import graphql.language.SelectionSet

internal class FieldCollector(private val fragmentDefinitions: Map<String, FragmentDefinition>) {
    fun collectFields(selectionSet: SelectionSet, visited: Set<String>): List<Field> {
        return selectionSet.selections.flatMap {
            when (it) {
                is Field -> listOf(it)
                is InlineFragment -> collectFields(it.selectionSet, visited)
                is FragmentSpread -> collectFragmentFields(it, visited)
                else -> emptyList()
            }
        }
    }

    private fun collectFragmentFields(element: FragmentSpread, visited: Set<String>): List<Field> {
        if (visited.contains(element.name)) {
            return emptyList()
        }

        // A spread naming no known definition contributes no fields.
        val fragment = fragmentDefinitions[element.name] ?: return emptyList()
        return collectFields(fragment.selectionSet, visited + element.name)
    }
}
