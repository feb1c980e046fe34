/*
 * Assigns GraphQL variable names to operation arguments, so that arguments sharing a name but
 * differing in pattern, default value or binding each get a distinct variable. uniqueArguments
 * names requirements by their name, pattern and default value. resolveOperation first matches each
 * plan argument to a caller-supplied binding and then names the arguments by binding key. Both
 * paths keep the bare argument name when it is unambiguous and otherwise use numbered names, which
 * nextAvailableName suffixes further until a name is not yet taken. resolveOperation returns the
 * plan rewritten with those names plus one VARIABLE parameter mutation per distinct binding key.
 */
package io.ralraro.arazzo.internal.graphql2

import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.arazzo.internal.workflow.BindGraphQLArgument
import io.ralraro.arazzo.internal.workflow.Mutation
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

object GraphQlArgumentResolver {
    fun uniqueArguments(plan: GraphQLOperationPlan): List<GraphQLArgumentRequirement> {
        return disambiguateArguments(plan.arguments)
    }

    fun resolveOperation(stepName: String, plan: GraphQLOperationPlan, bindings: List<BindGraphQLArgument>): BoundGraphQLArguments {
        // If two bindings share a binding key, associateBy keeps the last one.
        val bindingsByKey = bindings.associateBy { it.requirement.bindingKey }
        val resolvedArguments = plan.arguments.map {
            // Every plan argument must have a binding; a missing one fails the step with
            // IllegalStateException naming the argument and its dotted field path.
            val binding = bindingsByKey[it.bindingKey]
                ?: error("No resolved value for GraphQL argument '${it.argumentName}' at '${it.fieldPath.joinToString(".")}'")

            BoundArgument(requirement = it.copy(inputKey = binding.requirement.inputKey), resolvedRequest = binding.resolvedRequest)
        }

        // Every argument name of the plan is reserved up front, so a numbered or preferred name
        // cannot reuse a bare argument name.
        val bindingKeyToName = assignInputNames(resolvedArguments, plan.arguments.map(GraphQLArgumentRequirement::argumentName).toSet())

        val bindingKeyToInputKey = resolvedArguments.associate { it.requirement.bindingKey to bindingKeyToName.getValue(it.bindingKey) }
        val planVariableNames = plan.arguments.associate { it.bindingKey to bindingKeyToInputKey.getValue(it.bindingKey) }
        // Arguments that share a binding key share one variable, so only one parameter is declared
        // per key.
        val variableDefinitions = resolvedArguments.distinctBy { it.bindingKey }.map {
            Mutation.AddParameter(
                stepId = stepName,
                parameterType = ParameterLocation.VARIABLE,
                name = bindingKeyToName.getValue(it.bindingKey),
                resolvedRequest = it.resolvedRequest,
            )
        }

        return BoundGraphQLArguments(plan = plan.withVariables(planVariableNames), parameterMutations = variableDefinitions)
    }

    private fun disambiguateArguments(requirements: List<GraphQLArgumentRequirement>): List<GraphQLArgumentRequirement> {
        // Requirements equal in name, pattern and default value collapse into one input and later
        // receive the same name.
        val requirementList = requirements.distinctBy { it.toInputKey() }

        // Example: two distinct 'id' inputs get the candidates id_1 and id_2, while a lone 'limit'
        // keeps 'limit'.
        val candidates: Map<GraphQLArgumentInputKey, String> = requirementList.groupBy(GraphQLArgumentRequirement::argumentName).flatMap {
            it.value.mapIndexed { index, argument ->
                argument.toInputKey() to (if (it.value.size > 1) "${it.key}_${index + 1}" else it.key)
            }
        }.toMap()

        val initialResolved = candidates.filter { (inputKey, inputName) -> inputKey.argumentName == inputName }
        val initialTaken = candidates.keys.map(GraphQLArgumentInputKey::argumentName).toSet() + initialResolved.values

        val remainingCandidates = candidates.filter { (inputKey, inputName) -> inputKey.argumentName != inputName }
        // Example: if an argument is literally named id_1, that name is taken, so the first
        // numbered id candidate becomes id_1_2 and the second stays id_2.
        val resolvedTailNames = generateUniqueNames(remainingCandidates.entries.toList(), initialTaken)

        val fullyResolved = initialResolved + resolvedTailNames

        // The original order and any duplicates are kept; each requirement gets the name of its
        // input key.
        return requirements.map { requirement -> requirement.copy(inputKey = fullyResolved.getValue(requirement.toInputKey())) }
    }

    private fun generateUniqueNames(entries: List<Map.Entry<GraphQLArgumentInputKey, String>>, taken: Set<String>): Map<GraphQLArgumentInputKey, String> {
        fun reduceToUniqueNames(
            acc: Pair<Set<String>, Map<GraphQLArgumentInputKey, String>>,
            entry: Map.Entry<GraphQLArgumentInputKey, String>
        ): Pair<Set<String>, Map<GraphQLArgumentInputKey, String>> {
            val (taken, resolved) = acc
            val name = nextAvailableName(baseName = entry.value, taken = taken)
            val nextTaken = taken + name
            val nextResolved = resolved + (entry.key to name)
            return nextTaken to nextResolved
        }

        // The taken set is threaded through the fold, so each entry also avoids the names chosen
        // for earlier entries; the result therefore depends on list order.
        return entries.fold(taken to emptyMap(), ::reduceToUniqueNames).second
    }

    private fun assignInputNames(bindings: List<BoundArgument>, taken: Set<String>): Map<GraphQLArgumentBindingKey, String> {
        val distinctBindings = bindings.distinctBy(BoundArgument::bindingKey)
        val bindingsByArgumentName = distinctBindings.groupBy { it.requirement.argumentName }

        // An argument name with exactly one binding keeps the bare name without any check against
        // taken.
        val defaultNames = bindingsByArgumentName.mapNotNull { (argumentName, bindingsForArgument) ->
            bindingsForArgument.singleOrNull()?.let { it.bindingKey to argumentName }
        }.toMap()

        val afterDefaults = taken + defaultNames.values
        val candidates = bindingsByArgumentName.filterValues { it.size > 1 }.flatMap { (argumentName, bs) ->
            bs.mapIndexed { index, binding -> Triple(binding.bindingKey, binding.requirement.inputKey, "${argumentName}_${index + 1}") }
        }

        fun reduceInitialInputNames(
            acc: Pair<Set<String>, Map<GraphQLArgumentBindingKey, String>>,
            candidate: Triple<GraphQLArgumentBindingKey, String, String>,
        ): Pair<Set<String>, Map<GraphQLArgumentBindingKey, String>> {
            val (taken, accumulated) = acc
            val (bindingKey, inputKey, arrestingName) = candidate
            // Prefers the requirement's existing input key, such as id_2 from uniqueArguments; if
            // that is taken, for example because it is a bare argument name, the positional name
            // such as id_1 is used instead, and nextAvailableName suffixes it further if needed.
            val candidate = inputKey.takeIf { it !in taken } ?: arrestingName
            val next = nextAvailableName(baseName = candidate, taken = taken)
            val nextUsed = taken + next
            val nextAccumulated = accumulated + (bindingKey to next)
            return nextUsed to nextAccumulated
        }

        val afterCandidates = candidates.fold(afterDefaults to emptyMap(), ::reduceInitialInputNames).second

        return defaultNames + afterCandidates
    }

    private fun nextAvailableName(baseName: String, taken: Set<String>): String {
        // Tries baseName, then baseName_2, baseName_3 and so on; the search ends because taken is
        // finite.
        return generateSequence(0, ::nextSuffix)
            .map { suffixedName(baseName, it) }
            .first { candidate -> candidate !in taken }
    }

    // The bare name comes first, then numbering starts at 2.
    private fun nextSuffix(suffix: Int): Int {
        return when (suffix) {
            0 -> 2
            else -> suffix + 1
        }
    }

    private fun suffixedName(baseName: String, suffix: Int): String {
        return when (suffix) {
            0 -> baseName
            else -> "${baseName}_$suffix"
        }
    }

    /**
     * Data-class equality over these three fields decides which requirements count as the same
     * input, both in distinctBy and in map lookups.
     */
    private data class GraphQLArgumentInputKey(val argumentName: String, val pattern: Pattern, val defaultValue: Value?)

    private fun GraphQLArgumentRequirement.toInputKey(): GraphQLArgumentInputKey {
        return GraphQLArgumentInputKey(argumentName = argumentName, pattern = pattern, defaultValue = defaultValue)
    }
}
