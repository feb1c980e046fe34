package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.graphql2.GraphQLArgumentRequirement
import io.ralraro.arazzo.internal.graphql.response.ResolvedRequest
import io.ralraro.core.value.Value

data class BindGraphQLArgument(
    override val stepId: String,
    val resolvedRequest: ResolvedRequest,
    val requirement: GraphQLArgumentRequirement
) : Mutation {

    /**
     * Input key and default value of the argument, present only when the resolved
     * value is made up entirely of `$inputs.` references.
     */
    val inputArgument: Pair<String, Value>?
        get() {
            // Only a resolution built entirely from `$inputs.` strings maps back to a workflow
            // input.
            if (!this.resolvedRequest.resolution.isInputReference()) return null
            // Without a default value there is nothing to pair with the input key.
            val defaultVal = this.requirement.defaultValue ?: return null
            return this.requirement.inputKey to defaultVal
        }

    /**
     * Empty lists or maps, null elements and non-string leaves give false; ["$inputs.a", 3] is
     * false, ["$inputs.a", "$inputs.b"] is true.
     */
    private fun Any.isInputReference(): Boolean = when (this) {
        is String -> startsWith("\$inputs.")
        is List<*> -> isNotEmpty() && all { it != null && it.isInputReference() }
        is Map<*, *> -> isNotEmpty() && values.all { it != null && it.isInputReference() }
        else -> false
    }
}
