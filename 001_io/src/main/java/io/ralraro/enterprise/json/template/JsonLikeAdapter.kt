/*
 * Abstracts a JSON-like tree: it classifies nodes, reads string text, iterates object properties
 * and array elements, and builds new string, object and array nodes.
 */
package io.ralraro.enterprise.json.template

import kotlin.sequences.Sequence

interface JsonLikeAdapter<N> {
    fun kindOf(node: N): JsonLikeType
    fun asString(node: N): String?

    fun propertiesOf(node: N): Sequence<JsonLikeProperty<N>>
    fun elementsOf(node: N): Sequence<JsonLikeElement<N>>

    fun parseString(text: String): N
    fun fromProperties(properties: List<JsonLikeProperty<N>>): N
    fun fromElements(elements: List<N>): N
}
