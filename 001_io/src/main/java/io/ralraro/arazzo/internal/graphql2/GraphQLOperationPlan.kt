package io.ralraro.arazzo.internal.graphql2

import graphql.language.AstPrinter
import graphql.language.Document
import graphql.language.Field
import graphql.language.OperationDefinition
import graphql.language.SelectionSet
import graphql.language.VariableDefinition
import graphql.language.VariableReference

data class GraphQLOperationPlan(
    val operationDefinition: OperationDefinition,
    val arguments: List<GraphQLArgumentRequirement>,
) {
    fun withVariables(variables: Map<GraphQLArgumentUse, String>): GraphQLOperationPlan {
        // getValue throws NoSuchElementException when a requirement's path and name are absent, so
        // the map must cover every argument in the plan.
        val updatedArguments = arguments.map { requirement ->
            requirement.copy(variableName = variables.getValue(requirement.toArgumentUse()))
        }

        return copy(
            operationDefinition = operationDefinition.transform { builder ->
                builder.selectionSet(rewriteSelectionSet(operationDefinition.selectionSet, variables))
                // Definitions come from the renamed requirements, so each variable the rewritten
                // selections reference is declared once.
                builder.variableDefinitions(buildVariableDefinitions(updatedArguments))
            },
            arguments = updatedArguments,
        )
    }

    fun toDocumentString(): String =
        AstPrinter.printAst(Document.newDocument().definition(operationDefinition).build())

    // Replaces arguments whose field path and name are in the map with references to the mapped variables.
    private fun rewriteSelectionSet(
        selectionSet: SelectionSet,
        variables: Map<GraphQLArgumentUse, String>,
        fieldPath: List<String> = emptyList(),
    ): SelectionSet {
        // Only Field selections are rewritten; fragment spreads and inline fragments are returned
        // as they are.
        val updatedSelections = selectionSet.selections.map { selection ->
            when (selection) {
                is Field -> {
                    // The alias wins when present, so in "me: user(id: 1)" the argument is keyed
                    // by (["me"], "id").
                    val nextFieldPath = fieldPath + (selection.alias ?: selection.name)
                    val updatedArguments = selection.arguments.map { argument ->
                        val variableName = variables[GraphQLArgumentUse(nextFieldPath, argument.name)]
                            ?: return@map argument

                        argument.transform { argumentBuilder ->
                            argumentBuilder.value(
                                VariableReference.newVariableReference()
                                    .name(variableName).build(),
                            )
                        }
                    }

                    selection.transform { fieldBuilder ->
                        fieldBuilder.arguments(updatedArguments)
                        // Leaf fields have no selection set; nested fields extend the path, e.g.
                        // ["me", "friends"].
                        selection.selectionSet?.let {
                            fieldBuilder.selectionSet(rewriteSelectionSet(it, variables, nextFieldPath))
                        }
                    }
                }

                else -> selection
            }
        }
        return selectionSet.transform { builder -> builder.selections(updatedSelections) }
    }

    private fun buildVariableDefinitions(
        arguments: List<GraphQLArgumentRequirement>,
    ): List<VariableDefinition> {
        // Arguments may share a variable name only if their types print identically, so Int and
        // Int! under one name fail with IllegalStateException.
        val typesByVariable = arguments.groupBy { it.variableName }
        val conflicts = typesByVariable.filterValues { requirements ->
            requirements.map { it.printType() }.distinct().size > 1
        }
        check(conflicts.isEmpty()) {
            "GraphQL variables have incompatible argument types: ${conflicts.keys.joinToString()}"
        }

        return typesByVariable.values.map { requirements ->
            val first = requirements.first()
            // The first requirement's type stands for its group, whose types the check made equal.
            VariableDefinition.newVariableDefinition()
                .name(first.variableName)
                .type(first.type)
                .build()
        }
    }
}
