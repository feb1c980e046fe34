/*
 * Builds a one-line message naming the step and workflow a source matched, adding the scenario
 * only when one is given. StepMatchMessages forwards to the same top-level function.
 */
package io.ralraro.arazzo.internal.handler

fun describeMatch(sourceLabel: String, workflowId: String, stepId: String, scenarioName: String?): String {
    return buildString {
        append("$sourceLabel matched step '$stepId' in workflow '$workflowId'")
        if (scenarioName != null) {
            append(" for scenario '$scenarioName'")
        }
    }
}

object StepMatchMessages {
    /**
     * The fully qualified call is needed because an unqualified describeMatch here would resolve
     * to this member and recurse forever.
     */
    fun describeMatch(messageType: String, workflowId: String, stepId: String, exampleName: String?): String =
        io.ralraro.arazzo.internal.handler.describeMatch(messageType, workflowId, stepId, exampleName)
}
