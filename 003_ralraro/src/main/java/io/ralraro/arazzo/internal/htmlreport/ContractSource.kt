/*
 * Records where a contract's test and stub specs come from and turns them into a string-keyed map.
 */
package io.ralraro.arazzo.internal.htmlreport

import io.ralraro.core.SourceProvider

data class ContractSource(
    val testSpecFiles: List<String>,
    val stubSpecFiles: List<String>,
    val provider: SourceProvider,
    val uri: String,
    val branch: String? = null
) {
    fun toMap(): Map<String, Any> {
        // The branch key is added only when branch is non-null, since the map cannot hold null
        // values.
        return mapOf(
            "testSpecFiles" to testSpecFiles,
            "stubSpecFiles" to stubSpecFiles,
            "provider" to mapOf("name" to provider.name()),
            "uri" to uri,
        ) + ((branch?.let { mapOf("branch" to it) } ?: emptyMap()))
    }
}
