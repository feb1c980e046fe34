/*
 * Groups a spec's diagrams with a lookup of nodes by string key, and converts the whole tree into
 * nested maps.
 */
package io.ralraro.arazzo.internal.report2

data class ArazzoHtmlDiagramSection(
    val specId: String,
    val specTitle: String,
    val specKey: String,
    val diagrams: List<ArazzoHtmlDiagram>,
    val nodeLookup: Map<String, ArazzoHtmlDiagramNode>
) {
    /**
     * Each diagram and each lookup value goes through its own toMap, keeping list order and lookup
     * keys unchanged.
     */
    fun toMap(): Map<String, Any?> =
        mapOf(
            "specId" to specId,
            "specKey" to specKey,
            "specTitle" to specTitle,
            "diagrams" to diagrams.map { it.toMap() },
            "nodeLookup" to nodeLookup.mapValues { it.value.toMap() }
        )
}
