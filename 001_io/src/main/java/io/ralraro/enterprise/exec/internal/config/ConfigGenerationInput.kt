/*
 * Bundles the system-under-test specification and URL, the dependencies, and the optional
 * dependency mock host and port.
 */
package io.ralraro.enterprise.exec.internal.config

import java.io.File

data class ConfigGenerationInput(
    val systemUnderTest: File,
    val systemUnderTestUrl: String,
    val dependencies: List<DependencyInput>,
    val dependencyHost: String?,
    val dependencyPort: Int?
)
