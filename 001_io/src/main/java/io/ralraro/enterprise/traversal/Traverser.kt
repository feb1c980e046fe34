/*
 * Recursively walks a JSON-like tree depth-first, calling visit on each node before its children
 * and passing the JsonPointer that leads to it.
 */
package io.ralraro.enterprise.traversal

import com.fasterxml.jackson.core.JsonPointer

import io.ralraro.enterprise.json.template.JsonLikeAdapter
import io.ralraro.enterprise.json.template.JsonLikeType

class Traverser<N>(
    private val adapter: JsonLikeAdapter<N>,
) {
    fun traverse(
        node: N,
        pointer: JsonPointer = JsonPointer.empty(),
        visit: (node: N, pointer: JsonPointer) -> Unit,
    ) {
        visit(node, pointer)
        when(adapter.kindOf(node)) {
            JsonLikeType.OBJECT -> {
                // Property keys and array indexes extend the pointer, so for the root {"a":[x]}
                // the visits run root with the empty pointer, then /a, then /a/0.
                adapter.propertiesOf(node).forEach { property ->
                    traverse(node = property.value, pointer = pointer.appendProperty(property.key), visit)
                }
            }
            JsonLikeType.ARRAY -> {
                adapter.elementsOf(node).forEach { element ->
                    traverse(node = element.value, pointer = pointer.appendIndex(element.index), visit)
                }
            }
            else -> { /* no children */ }
        }
    }
}
