/*
 * Describes where contracts come from and flattens the description into a nested map, with the
 * provider reduced to its name.
 */
package io.ralraro.arazzo.internal.report2

import io.ralraro.core.SourceProvider

data class ContractSource(
    val testSpecFiles: List<String>,
    val stubSpecFiles: List<String>,
    val provider: SourceProvider,
    val uri: String,
    val branch: String? = null
) {
    fun toMap(): Map<String, Any?> {
        // The branch key is added only when branch is non-null, so a missing branch is left out
        // instead of being written as null.
        return mapOf(
            "testSpecFiles" to testSpecFiles,
            "stubSpecFiles" to stubSpecFiles,
            "provider" to mapOf("name" to provider.name),
            "uri" to uri
        ) + (branch?.let { mapOf("branch" to it) } ?: emptyMap())
    }
}
