/*
 * Describes a spec file and its sibling examples path in serializable form, derived from one File,
 * and records whether the spec file exists.
 */
package io.ralraro.studio.internal.core.studio.dto

import java.io.File

import kotlinx.serialization.Serializable

@Serializable
internal data class ProxyGenerated(
    val specName: String,
    val specPath: String,
    val examplesName: String,
    val examplesPath: String,
    val generated: Boolean
) {
    /**
     * For api.yaml, the examples sibling is api_examples in the same folder; generated is checked
     * once here and does not track later changes.
     */
    constructor(file: File): this(
        file.name,
        file.canonicalPath,
        file.resolveSibling("${file.nameWithoutExtension}_examples").name,
        file.resolveSibling("${file.nameWithoutExtension}_examples").canonicalPath,
        file.exists()
    )
}
