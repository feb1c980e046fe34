/*
 * Rebuilds a document tree through its adapter, depth first, handing each string node and its JSON
 * pointer to a caller-supplied transform. Every object and array is rebuilt via fromProperties or
 * fromElements, even when all children are kept, while nulls, numbers, booleans and unknown nodes
 * are returned unchanged. The result is a copy that keeps the adapter and file path and swaps only
 * the root.
 */
package io.ralraro.enterprise.json.template

import com.fasterxml.jackson.core.JsonPointer

data class TemplateableDocument<N>(val root: N, val adapter: JsonLikeAdapter<N>, val filePath: String) {
    // Walks the whole tree and lets the transform keep or replace each string node, given its JSON pointer.
    fun apply(transform: (JsonLikeStringNode<N>) -> TemplateAction<N>): TemplateableDocument<N> {
        // The walk starts at the empty pointer, so a top-level key a yields pointer /a, and index
        // 2 of an array under it yields /a/2.
        val pointer = JsonPointer.empty()
        return copy(root = transformNode(root, pointer, transform))
    }

    private fun transformNode(node: N, pointer: JsonPointer, transform: (JsonLikeStringNode<N>) -> TemplateAction<N>): N {
        return when (adapter.kindOf(node)) {
            JsonLikeType.STRING -> transformString(node, pointer, transform)
            JsonLikeType.OBJECT -> transformObject(node, pointer, transform)
            JsonLikeType.ARRAY -> transformArray(node, pointer, transform)
            else -> node
        }
    }

    private fun transformString(node: N, pointer: JsonPointer, transform: (JsonLikeStringNode<N>) -> TemplateAction<N>): N {
        // A node reported as STRING whose asString returns null is returned as is, without calling
        // the transform.
        val text = adapter.asString(node) ?: return node
        val action = transform(JsonLikeStringNode(node, text, pointer))
        return when (action) {
            is TemplateAction.Keep -> node
            is TemplateAction.Replace -> action.value
        }
    }

    private fun transformObject(node: N, pointer: JsonPointer, transform: (JsonLikeStringNode<N>) -> TemplateAction<N>): N {
        // toList forces the lazy sequence, so every child is transformed, in the order the adapter
        // yields them, before the object is rebuilt.
        val properties = adapter.propertiesOf(node).map { property -> transformProperty(pointer, property, transform) }.toList()
        return adapter.fromProperties(properties)
    }

    private fun transformArray(node: N, pointer: JsonPointer, transform: (JsonLikeStringNode<N>) -> TemplateAction<N>): N {
        val elements = adapter.elementsOf(node).map { element -> transformElement(pointer, element, transform) }.toList()
        return adapter.fromElements(elements)
    }

    private fun transformProperty(
        pointer: JsonPointer,
        property: JsonLikeProperty<N>,
        transform: (JsonLikeStringNode<N>) -> TemplateAction<N>
    ): JsonLikeProperty<N> {
        val childPointer = pointer.appendProperty(property.key)
        val child = transformNode(property.value, childPointer, transform)
        return JsonLikeProperty(child, property.key)
    }

    private fun transformElement(
        pointer: JsonPointer,
        element: JsonLikeElement<N>,
        transform: (JsonLikeStringNode<N>) -> TemplateAction<N>
    ): N {
        // The pointer uses the index carried by the element, not a counter over the sequence.
        val childPointer = pointer.appendIndex(element.index)
        return transformNode(element.value, childPointer, transform)
    }
}
