/*
 * Checks a GraphQL step's parameters against the variables its operation declares. validate runs
 * five checks in turn and merges all their results into one PARAMETER result, so every problem is
 * reported instead of stopping at the first. Variable definitions are indexed by name once and
 * shared by the later checks.
 */
package io.ralraro.arazzo.internal.validation.graphql

import graphql.language.NonNullType
import graphql.language.OperationDefinition
import graphql.language.VariableDefinition
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.StepParameter
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.arazzo.internal.validation.ValidationContext
import io.ralraro.core.Result
import io.ralraro.graphql.field.GraphQLSpecification.GraphQLSpecParser

class ParameterValidator(private val step: GraphQLStep, private val operation: OperationDefinition) {
    /**
     * Built on first use, so the index is made at most once per validator and reused by every
     * check.
     */
    private val variables = lazy { indexVariables() }

    fun validate(context: ValidationContext): Result {
        // Grouping by name lets the duplicate and required checks share one map; a name used twice
        // maps to a list of two.
        val parametersByName = step.parameters.groupBy { it.name }
        val allResults = buildList {
            addAll(checkParameterTypes())
            addAll(checkDuplicateVariables(parametersByName))
            addAll(checkUndeclaredVariables())
            addAll(checkRequiredVariables(parametersByName))
            addAll(resolveVariableParameters(context))
        }
        return Result.fromResults(allResults).breadCrumb("PARAMETER")
    }

    private fun checkParameterTypes(): List<Result> {
        return step.parameters.mapNotNull {
            if (it.type == ParameterLocation.VARIABLE) return@mapNotNull null
            Result.Failure("Parameter type '${it.type.name.lowercase()}' is invalid for GraphQL steps")
                .breadCrumb(it.name)
        }
    }

    private fun checkDuplicateVariables(parametersByName: Map<String, List<StepParameter>>): List<Result> {
        return parametersByName.mapNotNull { (name, parameters) ->
            if (parameters.size <= 1) return@mapNotNull null
            // Example: three parameters named id give one failure for id, not two or three.
            Result.Failure("GraphQL variable '\$${name}' is defined more than once").breadCrumb(name)
        }
    }

    private fun checkUndeclaredVariables(): List<Result> {
        return step.parameters.mapNotNull {
            // This runs for every parameter, whatever its kind, so a non-variable parameter with
            // an unknown name fails here as well as in the kind check.
            if (variables.value.containsKey(it.name)) return@mapNotNull null
            Result.Failure("GraphQL variable '\$${it.name}' is not declared by the operation")
                .breadCrumb(it.name)
        }
    }

    private fun checkRequiredVariables(parametersByName: Map<String, List<StepParameter>>): List<Result> {
        return variables.value.values.mapNotNull { variable ->
            if (variable.getType() !is NonNullType || variable.getDefaultValue() != null) return@mapNotNull null
            if (parametersByName.containsKey(variable.getName())) return@mapNotNull null
            Result.Failure("Required GraphQL variable '\$${variable.getName()}' has no matching parameter")
                .breadCrumb(variable.getName() ?: "")
        }
    }

    private fun resolveVariableParameters(context: ValidationContext): List<Result> {
        return buildList {
            for (parameter in step.parameters) {
                val name = parameter.name
                val value = parameter.value
                if (parameter.type != ParameterLocation.VARIABLE) continue
                // Undeclared names were already reported above, so they are skipped here instead
                // of failing twice.
                val variable = variables.value[name] ?: continue
                // A type the parser cannot turn into a pattern becomes a failure for this
                // parameter only, and the loop goes on.
                val pattern = try {
                    GraphQLSpecParser.toPattern(variable.getType())
                } catch (e: Exception) {
                    add(Result.Failure(e.message ?: "Could not resolve GraphQL variable type").breadCrumb(name))
                    continue
                }
                add(context.matchResolvable(value, pattern).breadCrumb(name))
            }
        }
    }

    private fun indexVariables(): Map<String, VariableDefinition> {
        // associateBy keeps the last definition when two share a name.
        return operation.getVariableDefinitions().associateBy { it.getName() }
    }
}
