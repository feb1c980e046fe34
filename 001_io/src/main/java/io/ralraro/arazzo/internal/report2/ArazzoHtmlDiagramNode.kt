/*
 * Describes a diagram node by level and workflow, with optional step and action.
 */
package io.ralraro.arazzo.internal.report2

data class ArazzoHtmlDiagramNode(
    val level: String,
    val workflow: String,
    val step: String? = null,
    val action: String? = null
) {
    /**
     * A null step or action stays in the map as a null value rather than being dropped.
     */
    fun toMap(): Map<String, Any?> =
        mapOf(
            "level" to level,
            "workflow" to workflow,
            "step" to step,
            "action" to action
        )
}
