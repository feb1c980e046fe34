/*
 * One dependency's name, specification file, optional base URL, protocol and server overrides,
 * which default to none.
 */
package io.ralraro.enterprise.exec.internal.config

import java.io.File

data class DependencyInput(
    val name: String,
    val specification: File,
    val baseUrl: String?,
    val protocol: SpecificationProtocol,
    val serverOverrides: DependencyServerOverrides = DependencyServerOverrides()
)
