/*
 * Holds one diagram's Mermaid text along with its key, DOM id and display name.
 */
package io.ralraro.arazzo.internal.report2

data class ArazzoHtmlDiagram(
    val key: String,
    val domId: String,
    val mermaid: String,
    val displayName: String
) {
    /**
     * Flattens to a map keyed by the property names.
     */
    fun toMap(): Map<String, Any?> =
        mapOf(
            "key" to key,
            "displayName" to displayName,
            "domId" to domId,
            "mermaid" to mermaid
        )
}
