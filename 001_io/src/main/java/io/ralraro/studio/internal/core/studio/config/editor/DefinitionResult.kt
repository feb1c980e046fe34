/*
 * Pairs a list of service definitions with an optional spec id, and prints itself under the name
 * Result.
 */
package io.ralraro.studio.internal.core.studio.config.editor

import io.ralraro.core.config.v3.components.services.Definition

data class DefinitionResult(
    val definitions: List<Definition>,
    val specId: String?,
) {
    override fun toString(): String = "Result(definitions=$definitions, specId=$specId)"
}
