/*
 * Describes where contract spec files come from and turns that description into a map.
 */
package io.ralraro.arazzo.internal.report2

import io.ralraro.core.SourceProvider

data class ContractSource(
    val testSpecFiles: List<String>,
    val stubSpecFiles: List<String>,
    val provider: SourceProvider,
    val uri: String,
    val branch: String? = null,
) {
    /**
     * The branch key is added only when branch is set, so a null branch leaves no entry rather
     * than a null value; the provider becomes a map of its name.
     */
    fun toMap(): Map<String, Any?> =
        mapOf(
            "testSpecFiles" to testSpecFiles,
            "stubSpecFiles" to stubSpecFiles,
            "provider" to mapOf("name" to provider.name()),
            "uri" to uri
        ) + if (branch != null) mapOf("branch" to branch) else emptyMap()
}
