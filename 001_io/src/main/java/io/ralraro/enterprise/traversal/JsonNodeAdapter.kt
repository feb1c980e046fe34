/*
 * Adapts Jackson JsonNode trees to JsonLikeAdapter so that traversal and template code can read
 * and build them without knowing Jackson. kindOf maps node predicates to JsonLikeType, and
 * propertiesOf and elementsOf expose children as lazy sequences. The from methods and parseString
 * build new nodes through the shared JsonNodeFactory instance.
 */
package io.ralraro.enterprise.traversal

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory

import io.ralraro.enterprise.json.template.JsonLikeAdapter
import io.ralraro.enterprise.json.template.JsonLikeElement
import io.ralraro.enterprise.json.template.JsonLikeProperty
import io.ralraro.enterprise.json.template.JsonLikeType

class JsonNodeAdapter: JsonLikeAdapter<JsonNode> {
    /**
     * Nodes matching none of the checks, such as binary or missing nodes, map to UNKNOWN, which
     * Traverser treats as having no children.
     */
    override fun kindOf(node: JsonNode): JsonLikeType =
        when {
            node.isNull -> JsonLikeType.NULL
            node.isArray -> JsonLikeType.ARRAY
            node.isObject -> JsonLikeType.OBJECT
            node.isTextual -> JsonLikeType.STRING
            node.isNumber -> JsonLikeType.NUMBER
            node.isBoolean -> JsonLikeType.BOOLEAN
            else -> JsonLikeType.UNKNOWN
        }

    /**
     * Jackson's textValue returns text only for textual nodes and null for all others, so numbers
     * and booleans are never scanned as strings.
     */
    override fun asString(node: JsonNode): String? = node.textValue()

    override fun propertiesOf(node: JsonNode): Sequence<JsonLikeProperty<JsonNode>> {
        // Non-objects give an empty sequence rather than failing, so callers need not check the
        // kind first.
        if(!node.isObject) return emptySequence()

        val fieldEntries: Set<Map.Entry<String, JsonNode>> = node.properties()
        return fieldEntries.asSequence().map { (key, value) -> JsonLikeProperty(value = value, key = key) }
    }

    override fun elementsOf(node: JsonNode): Sequence<JsonLikeElement<JsonNode>> {
        if(!node.isArray) return emptySequence()

        val elementsIterator: MutableIterator<JsonNode> = node.elements()
        // Indexes count from zero in iteration order, and Traverser uses them as array pointer
        // segments.
        return elementsIterator.asSequence().mapIndexed { index, elementNode -> JsonLikeElement(value = elementNode, index = index) }
    }

    /**
     * The text is wrapped as a textual node as it stands, with no JSON parsing.
     */
    override fun parseString(value: String): JsonNode = JsonNodeFactory.instance.textNode(value)

    override fun fromProperties(properties: List<JsonLikeProperty<JsonNode>>): JsonNode {
        val objectNode = JsonNodeFactory.instance.objectNode()
        // set replaces an existing key, so with duplicate keys the last property wins.
        properties.forEach { property -> objectNode.set<JsonNode>(property.key, property.value) }
        return objectNode
    }

    override fun fromElements(elements: List<JsonNode>): JsonNode {
        val arrayNode = JsonNodeFactory.instance.arrayNode()
        elements.forEach(arrayNode::add)
        return arrayNode
    }
}
