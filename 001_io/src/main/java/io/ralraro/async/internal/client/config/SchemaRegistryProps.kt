/*
 * Holds schema registry connection settings read from JSON, where only kind is required. from
 * chooses the source by execution mode: TEST reads the test config, and any other mode reads the
 * mock config. Both are built from the same Ralraro config and specification, and the result may
 * be null.
 */
package io.ralraro.async.internal.client.config

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.async.ExecutionMode
import io.ralraro.async.constants.SchemaRegistryKind
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.core.RalraroConfig

data class SchemaRegistryProps(
    @JsonProperty("kind") val kind: SchemaRegistryKind,
    @JsonProperty("url") val url: String? = null,
    @JsonProperty("username") val username: String? = null,
    @JsonProperty("password") val password: String? = null,
) {
    companion object {
        fun from(
            ralraroConfig: RalraroConfig,
            specification: AsyncSpec,
            executionMode: ExecutionMode,
        ): SchemaRegistryProps? {
            return if (executionMode == ExecutionMode.TEST) {
                AsyncTestConfig.from(ralraroConfig, specification).schemaRegistryProps
            } else {
                AsyncMockConfig.from(ralraroConfig, specification).schemaRegistryProps
            }
        }
    }
}
