/*
 * Scopes bare steps, inputs and outputs references under a named workflow, and checks whether a
 * reference points at inputs. Both functions first drop one leading dollar sign.
 */
package io.ralraro.arazzo.internal.conversion

object ReferenceResolver {
    fun qualifyReference(reference: String, workflowId: String): String {
        val normalized = reference.stripDollarPrefix()
        val hashIndex = normalized.indexOf("#/")
        val fragment = if (hashIndex >= 0) normalized.substring(hashIndex) else ""
        val base = if (hashIndex >= 0) normalized.substring(0, hashIndex) else normalized

        // For example, "$steps.a.x#/id" with workflow "w" becomes "workflows.w.steps.a.x#/id",
        // while "stepsX" is returned unchanged.
        val qualified = base == "steps" || base.startsWith("steps.") ||
            base == "inputs" || base.startsWith("inputs.") ||
            base == "outputs" || base.startsWith("outputs.")

        return if (qualified) {
            "workflows.$workflowId.$base$fragment"
        } else {
            normalized
        }
    }

    fun String.stripDollarPrefix(): String = removePrefix("$")

    fun isInputsReference(reference: String): Boolean {
        val normalized = reference.stripDollarPrefix()
        // Matches "inputs", "inputs.x" and "workflows.w.inputs.x", but not "workflows.a.b.inputs".
        return Regex("^(?:inputs|workflows\\.[^.]+\\.inputs)(?:\\..+)?$").matches(normalized)
    }
}
