/*
 * Points OpenAPI run options at one spec's address. Tests get the spec's base URL and a combined
 * filter, while mocks get the spec's port bound on host 0.0.0.0. Each mutate method checks the
 * source variant, returns null when the address is missing, and then calls an overloaded
 * overrideConfig. Without a spec id, the top-level config fields are rewritten. With a spec id,
 * the entry in specs that has that id is upserted instead.
 */
package io.ralraro.studio.internal.core.studio.config.editor

import io.ralraro.core.config.v3.components.runOptions.MockRunOptions
import io.ralraro.core.config.v3.components.runOptions.OpenApiMockConfig
import io.ralraro.core.config.v3.components.runOptions.OpenApiRunOptionsSpecifications
import io.ralraro.core.config.v3.components.runOptions.OpenApiTestConfig
import io.ralraro.core.config.v3.components.runOptions.TestRunOptions
import io.ralraro.studio.internal.core.studio.util.SpecType
import io.ralraro.studio.internal.core.studio.config2.SpecSource
import io.ralraro.studio.internal.core.studio.config2.ProvidedSpecSource
import io.ralraro.studio.internal.core.studio.dto.TestDataRequest

data object OpenApiTestRunOptionsMutator: RunOptionsMutator<TestRunOptions, MockRunOptions> {
    override val specType: SpecType = SpecType.OPENAPI

    override fun mutateTest(options: TestRunOptions, specSource: ProvidedSpecSource, name: String?): TestRunOptions? {
        // Only the Common variant is accepted; any other provided source throws instead of
        // returning null.
        val openApiSource = specSource as? ProvidedSpecSource.Common ?: throw IllegalArgumentException("OpenAPI specifications require common provided settings")
        val spec = openApiSource.spec
        val combinedFilter = TestDataRequest.combinedOpenApiFilter(options.openapi?.filter, spec.exclusions)
        // A missing base URL makes this return null, which the resolver reads as "leave the
        // original options unchanged".
        val baseUrl = spec.baseUrl ?: return null
        return options.copy(openapi = overrideConfig(options.openapi, baseUrl, name, combinedFilter))
    }

    override fun mutateMock(options: MockRunOptions, specSource: SpecSource, name: String?): MockRunOptions? {
        val openApiSource = specSource as? SpecSource.Common ?: throw IllegalArgumentException("OpenAPI specifications require common consumed settings")
        val port = openApiSource.spec.port ?: return null
        return options.copy(openapi = overrideConfig(options.openapi, port, name))
    }

    private fun overrideConfig(config: OpenApiTestConfig?, baseUrl: String, specId: String? = null, filter: String? = null): OpenApiTestConfig {
        // The filter passed in always replaces the existing filter, even when it is null.
        val baseConfig = config?.copy(filter = filter) ?: OpenApiTestConfig(filter = filter)
        if (specId == null) return baseConfig.copy(baseUrl = baseUrl, host = null, port = null)
        val specifications = baseConfig.specs.orEmpty()
        // A matching entry keeps its other fields and only its address changes. When no entry
        // matches, a new entry with only the id and base URL is appended.
        return baseConfig.copy(specs = specifications.upsert(
            predicate = { it.spec.id == specId },
            update = { it.copy(spec = it.spec.copy(baseUrl = baseUrl, host = null, port = null)) },
            create = { OpenApiRunOptionsSpecifications(spec = OpenApiRunOptionsSpecifications.Value(id = specId, baseUrl = baseUrl)) },
            name = "the OpenAPI test override for spec with id '$specId'"
        ))
    }

    private fun overrideConfig(config: OpenApiMockConfig?, port: Int, specId: String? = null): OpenApiMockConfig {
        val baseConfig = config ?: OpenApiMockConfig()
        if (specId == null) return baseConfig.copy(baseUrl = null, host = "0.0.0.0", port = port)
        val specifications = baseConfig.specs.orEmpty()
        // A new entry gets the id, host and port, with no base URL.
        return baseConfig.copy(specs = specifications.upsert(
            predicate = { it.spec.id == specId },
            update = { it.copy(spec = it.spec.copy(baseUrl = null, host = "0.0.0.0", port = port)) },
            create = { OpenApiRunOptionsSpecifications(spec = OpenApiRunOptionsSpecifications.Value(id = specId, host = "0.0.0.0", port = port)) },
            name = "the OpenAPI mock override for spec with id '$specId'"
        ))
    }
}
