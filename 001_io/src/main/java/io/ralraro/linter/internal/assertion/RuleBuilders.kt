/*
 * Shorthand constructors for the NodeSpec and TypeHint values that tell RuleNodeWalker how to
 * descend into each node type.
 */
package io.ralraro.linter.internal.assertion

/**
 * linkedMapOf keeps the pairs in order, and that order sets the walker's visiting order; a
 * repeated key keeps its first position but takes the later hint.
 */
internal fun objectNode(vararg pairs: Pair<String, TypeHint?>): NodeSpec {
    return NodeSpec(properties = linkedMapOf(*pairs))
}

internal fun literalType(type: String): TypeHint {
    return NamedType(type)
}

internal fun leafNode(): NodeSpec {
    return NodeSpec()
}

internal fun listNode(itemType: String): NodeSpec {
    return NodeSpec(kind = NodeKind.LIST, itemType = itemType)
}

internal fun mapNode(valueType: String): NodeSpec {
    return NodeSpec(kind = NodeKind.MAP, valueType = valueType)
}

internal fun pathsNode(): NodeSpec {
    return NodeSpec(kind = NodeKind.PATHS)
}

internal fun anySchema(): TypeHint {
    return SchemaOrBooleanDescriptor
}

internal fun schemaOrBooleanNode(): NodeSpec {
    return NodeSpec(kind = NodeKind.SCHEMA_OR_BOOLEAN)
}
