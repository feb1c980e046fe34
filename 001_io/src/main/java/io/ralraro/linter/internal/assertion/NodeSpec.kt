/*
 * Describes a type's shape by kind, nullable property hints and item or value type names; the
 * defaults describe an object with no properties.
 */
package io.ralraro.linter.internal.assertion

internal data class NodeSpec(
    val kind: NodeKind = NodeKind.OBJECT,
    val properties: Map<String, TypeHint?> = emptyMap(),
    val itemType: String? = null,
    val valueType: String? = null
)
