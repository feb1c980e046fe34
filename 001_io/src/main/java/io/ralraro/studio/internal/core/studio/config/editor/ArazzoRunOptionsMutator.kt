/*
 * Writes Arazzo settings into test or mock run options and marks the resulting config as TEST or
 * MOCK. Each path checks the spec-source variant and requires a spec id before doing anything
 * else. It then turns the settings into a string-keyed map through a mapper and hands that map to
 * applyWorkflowOverride. That step either replaces the config of the one specs entry with the same
 * id or appends a new entry.
 */
package io.ralraro.studio.internal.core.studio.config.editor

import com.fasterxml.jackson.core.type.TypeReference
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.core.config.v3.components.runOptions.ArazzoMockConfig
import io.ralraro.core.config.v3.components.runOptions.ArazzoTestConfig
import io.ralraro.core.config.v3.components.runOptions.MockRunOptions
import io.ralraro.core.config.v3.components.runOptions.RunOptionType
import io.ralraro.core.config.v3.components.runOptions.RunOptionsSpecifications
import io.ralraro.core.config.v3.components.runOptions.TestRunOptions
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.util.SpecType as SpecificationType
import io.ralraro.studio.internal.core.studio.config2.ProvidedSpecSource
import io.ralraro.studio.internal.core.studio.config2.SpecSource

internal data object ArazzoRunOptionsMutator : RunOptionsMutator<TestRunOptions, MockRunOptions> {
    override val specType: SpecificationType = SpecificationType.ARAZZO

    /**
     * When the options have no arazzo block, it starts from a default ArazzoTestConfig, so the
     * first call for a spec gives a specs list holding just that entry.
     */
    override fun mutateTest(options: TestRunOptions, spec: ProvidedSpecSource, specId: String?): TestRunOptions {
        if (spec !is ProvidedSpecSource.Arazzo) throw IllegalArgumentException("Arazzo specifications require Arazzo provided settings")
        // A wrong source variant raises IllegalArgumentException, but a missing id raises
        // ContractException, so callers can tell the two failures apart.
        if (specId == null) throw ContractException("Arazzo workflow is missing its V3 specification ID")
        val config = options.arazzo ?: ArazzoTestConfig()
        return options.copy(
            arazzo = config.copy(
                type = RunOptionType.TEST,
                specs = applyWorkflowOverride(config.specs, specId, spec.settings.toSpecMap())
            )
        )
    }

    override fun mutateMock(options: MockRunOptions, spec: SpecSource, specId: String?): MockRunOptions {
        if (spec !is SpecSource.Arazzo) throw IllegalArgumentException("Arazzo specifications require Arazzo consumed settings")
        if (specId == null) throw ContractException("Arazzo workflow is missing its V3 specification ID")
        val config = options.arazzo ?: ArazzoMockConfig()
        return options.copy(
            arazzo = config.copy(
                type = RunOptionType.MOCK,
                specs = applyWorkflowOverride(config.specs, specId, spec.settings.toSpecMap())
            )
        )
    }

    /**
     * Only the first mapper that withMappers supplies is used; the second lambda argument is
     * ignored.
     */
    private fun ArazzoSettings.toSpecMap(): Map<String, Any> =
        withMappers { mapper, _ -> mapper.convertValue(this, object : TypeReference<Map<String, Any>>() {}) }

    // Replaces the config of the single entry with the given id, or appends a new entry when none matches.
    private fun applyWorkflowOverride(
        specs: List<RunOptionsSpecifications>?,
        specId: String,
        config: Map<String, Any>
    ): List<RunOptionsSpecifications> {
        val entries = specs.orEmpty()
        val matchParams = "the Arazzo workflow override for spec with id '$specId'"
        val matchingIndices = entries.indices.filter { entries[it].spec.id == specId }
        // Example: two existing entries with id "a" make require throw IllegalArgumentException
        // with "Found 2 run-options entries…"; zero or one match passes.
        require(matchingIndices.size <= 1) { "Found ${matchingIndices.size} run-options entries matching $matchParams; only one match is allowed." }

        val existingIndex = matchingIndices.singleOrNull()
        return if (existingIndex == null) {
            // With no match, the new entry goes at the end and the existing entries keep their
            // order.
            entries + RunOptionsSpecifications(RunOptionsSpecifications.Value(specId).withConfig(config))
        } else {
            // Replacing inside a fresh mutable copy leaves the incoming list untouched and keeps
            // the entry at its original position.
            entries.toMutableList().also { list ->
                val existing = list[existingIndex]
                list[existingIndex] = existing.copy(spec = existing.spec.withConfig(config))
            }
        }
    }
}
