/*
 * Holds the root node after an edit and a changed flag that defaults to true.
 */
package io.ralraro.studio.internal.core.studio.yamledit

import org.yaml.snakeyaml.nodes.Node

internal data class DocumentEditResult(
    val root: Node,
    val changed: Boolean = true,
)
