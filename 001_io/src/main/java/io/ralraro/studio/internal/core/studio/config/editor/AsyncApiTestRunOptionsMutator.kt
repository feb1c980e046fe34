/*
 * Adjusts AsyncAPI mock run options from consumed settings; the test path only checks the source
 * variant and returns null. The mock path reads port, protocol and the in-memory-broker flag. It
 * updates the asyncapi mock config only when all three allow it, and returns null otherwise. With
 * no spec id, the port and protocol go into the shared top-level config. With an id, they go into
 * the one matching specs entry, or a new entry is appended, under the same single-match rule used
 * for Arazzo.
 */
package io.ralraro.studio.internal.core.studio.config.editor

import io.ralraro.async.internal.client.config.AsyncMockConfig
import io.ralraro.core.config.v3.components.runOptions.AsyncApiMockConfig
import io.ralraro.core.config.v3.components.runOptions.MockRunOptions
import io.ralraro.core.config.v3.components.runOptions.RunOptionsSpecifications
import io.ralraro.core.config.v3.components.runOptions.TestRunOptions
import io.ralraro.studio.internal.core.studio.util.SpecType as SpecificationType
import io.ralraro.studio.internal.core.studio.config2.ProvidedSpecSource
import io.ralraro.studio.internal.core.studio.config2.SpecSource

internal data object AsyncApiTestRunOptionsMutator : RunOptionsMutator<TestRunOptions, MockRunOptions> {
    override val specType: SpecificationType = SpecificationType.ASYNC_API

    override fun mutateTest(
        options: TestRunOptions,
        spec: ProvidedSpecSource,
        specId: String?
    ): TestRunOptions? {
        // It checks the source variant and then returns null no matter what the options contain.
        if (spec !is ProvidedSpecSource.Common) throw IllegalArgumentException("AsyncAPI specifications require common provided settings")
        return null
    }

    override fun mutateMock(
        options: MockRunOptions,
        spec: SpecSource,
        specId: String?
    ): MockRunOptions? {
        if (spec !is SpecSource.Common) throw IllegalArgumentException("AsyncAPI specifications require common consumed settings")
        val consumedSettings = spec.spec
        // A missing port, or a missing or blank protocol, returns null before the flag is read.
        // For example, port 9092 with protocol "  " gives null.
        val port = consumedSettings.port ?: return null
        val asyncProtocol = consumedSettings.asyncProtocol?.takeIf { it.isNotBlank() } ?: return null
        val shouldOverrideSettings = consumedSettings.asyncInMemoryBroker
        // When asyncInMemoryBroker is false, the result is also null, even with a valid port and
        // protocol.
        return if (shouldOverrideSettings) options.copy(asyncapi = options.asyncapi.updateMockConfig(port, asyncProtocol, specId)) else null
    }

    private fun AsyncApiMockConfig?.updateMockConfig(port: Int, protocol: String, specId: String? = null): AsyncApiMockConfig {
        val options = this ?: AsyncApiMockConfig()
        // With no spec id, only the shared config is rewritten and the specs list is left as it
        // is.
        if (specId == null) return options.withConfig(AsyncMockConfig.updateWithPort(options.config, port, protocol).withoutNulls())

        val entries = options.specs.orEmpty()
        val matchParams = "the AsyncAPI mock override for spec with id '$specId'"
        val matchingIndices = entries.indices.filter { entries[it].spec.id == specId }
        // More than one entry with the same id is rejected here with IllegalArgumentException.
        require(matchingIndices.size <= 1) { "Found ${matchingIndices.size} run-options entries matching $matchParams; only one match is allowed." }

        val existingIndex = matchingIndices.singleOrNull()
        val updatedSpecs = if (existingIndex == null) {
            // A new entry starts from an empty map, so its config holds only what updateWithPort
            // derives from port and protocol, with nulls dropped.
            val config = AsyncMockConfig.updateWithPort(emptyMap(), port, protocol).withoutNulls()
            entries + RunOptionsSpecifications(RunOptionsSpecifications.Value(specId).withConfig(config))
        } else {
            entries.toMutableList().also { list ->
                val existing = list[existingIndex]
                // The entry's current config is passed into updateWithPort, so the result builds
                // on that entry's existing settings instead of an empty map.
                val config = AsyncMockConfig.updateWithPort(existing.spec.config, port, protocol).withoutNulls()
                list[existingIndex] = existing.copy(spec = existing.spec.withConfig(config))
            }
        }

        // In the per-spec branch only specs is replaced; the top-level config stays as it was.
        return options.copy(specs = updatedSpecs)
    }

    /**
     * Run-option configs hold no nulls; a null setting is left out.
     */
    private fun Map<String, Any?>.withoutNulls(): Map<String, Any> =
        entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
}
