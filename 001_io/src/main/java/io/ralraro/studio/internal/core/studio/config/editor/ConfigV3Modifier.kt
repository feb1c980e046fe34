/*
 * Edits an in-memory v3 configuration without mutating it: each edit returns a new
 * ConfigV3Modifier made by `copy` around an updated config. References in the config are resolved
 * through a resolver built from the config's components and file path. `DefinitionResolver`
 * matches spec files to service definitions. Provided specs and Arazzo workflows update the system
 * under test, `withSettings` updates or appends a mock dependency, and proxy edits put the given
 * proxy first. `describe` serializes the current config, and `reload` writes that text to the
 * config file.
 */
package io.ralraro.studio.internal.core.studio.config.editor

import io.ralraro.core.ProxyConfig
import io.ralraro.core.config.HttpsConfiguration
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.v3.Components
import io.ralraro.core.config.v3.Proxy
import io.ralraro.core.config.v3.ProxyConfigV3
import io.ralraro.core.config.v3.RefOrValue
import io.ralraro.core.config.v3.RalraroConfigV3
import io.ralraro.core.config.v3.RalraroConfigV3Resolver
import io.ralraro.core.config.v3.components.runOptions.MockRunOptions
import io.ralraro.core.config.v3.components.runOptions.TestRunOptions
import io.ralraro.core.config.v3.components.services.CommonServiceConfig
import io.ralraro.core.config.v3.components.services.Definition
import io.ralraro.core.config.v3.components.services.MockServiceConfig
import io.ralraro.core.config.v3.components.services.TestServiceConfig
import io.ralraro.core.config.v3.components.settings.MockSettings
import io.ralraro.core.config.v3.components.settings.TestSettings
import io.ralraro.core.config.v3.resolveElseThrow
import io.ralraro.studio.internal.core.studio.config2.ChangeCollector
import io.ralraro.studio.internal.core.studio.config2.ConfigChange
import io.ralraro.studio.internal.core.studio.config2.ConfigLoader
import io.ralraro.studio.internal.core.studio.config2.ConfigSubstitutor
import io.ralraro.studio.internal.core.studio.config2.ProvidedSpecSource
import io.ralraro.studio.internal.core.studio.config2.SpecSource
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.prepared.rename.RenamePathResolver
import java.io.File

internal data class ConfigV3Modifier(
    private val config: RalraroConfigV3,
    override val configFile: File,
    override val configSubstitution: ConfigSubstitutor = ConfigSubstitutor.Factory.empty()
) : ConfigLoader() {
    override val version: RalraroConfigVersion = config.version
    /**
     * A data class `copy` runs the constructor again, so every edited modifier gets a fresh
     * resolver over its own components. A missing components section falls back to an empty
     * `Components`.
     */
    private val resolver = RalraroConfigV3Resolver(config.components ?: Components(), configFile.toPath())
    private val definitionResolver = DefinitionResolver(resolver, configFile)

    /**
     * Any existing proxy equal to the new one is dropped before the new one is prepended, so it is
     * not listed twice. For example, proxies [A, B] with a new proxy equal to B become [B, A].
     * Null proxies are treated as an empty list, giving [new].
     */
    fun withProxyConfig(proxy: ProxyConfig): ConfigV3Modifier {
        val proxyConfigV3 = toProxyConfigV3(proxy)
        val currentProxy = Proxy(proxyConfigV3)
        val otherProxies = config.proxies.orEmpty().filterNot { it == currentProxy }
        return copy(config = config.copy(proxies = listOf(currentProxy) + otherProxies))
    }

    override fun applyEdit(source: ProvidedSpecSource): ConfigLoader {
        return when (source) {
            is ProvidedSpecSource.Common -> applyProvidedSpec(source.spec)
            is ProvidedSpecSource.Arazzo -> applyArazzoSpec(source)
        }
    }

    override fun withProxy(config: ProxyConfig): ConfigLoader {
        return withProxyConfig(config)
    }

    /**
     * The target file is the spec path for common sources and the workflow file for Arazzo
     * sources. There are three cases: a service matched by `findDefinition`, a service matched
     * only by `findAltDefinition`, or no match, which appends a new mock service.
     */
    override fun withSettings(source: SpecSource): ConfigLoader {
        val file = when (source) {
            is SpecSource.Common -> File(source.spec.specification)
            is SpecSource.Arazzo -> source.workflowFile
        }
        // Absent dependencies act as an empty service list, so the first edit creates the only
        // dependency.
        val dependencies = config.dependencies ?: MockServiceConfig(services = emptyList())
        // `services` keeps the same order as `dependencies.services`, so an index found in one is
        // used directly on the other.
        val services = dependencies.services.map {
            resolver.resolveElseThrow<CommonServiceConfig<MockRunOptions, MockSettings>>(it.service)
        }
        // Definitions from every dependency are collected so `resolve` can see all of them when
        // building new entries.
        val allDefinitions = services.flatMap { it.definitions }
        val currentDefIndex = services.findIndexByDefinition(file)
        // On a direct match, only the run options of that service are recomputed; its definitions
        // stay as they are.
        if (currentDefIndex >= 0) {
            val definition = definitionResolver.findDefinition(services[currentDefIndex].definitions, file)
            val updated = dependencies.services.updateMockServiceAt(currentDefIndex, file, definition?.specificationId, source)
            return copy(config = config.copy(dependencies = dependencies.copy(services = updated)))
        }

        // Service found only through the alternate definition lookup: rewrite its definitions first
        val legacyDefIndex = services.findIndexByAltDefinition(file)
        if (legacyDefIndex >= 0) {
            val updatedDeps = services[legacyDefIndex]
            val resolved = definitionResolver.resolve(updatedDeps.definitions, file, allDefinitions)
            val updated = updatedDeps.copy(definitions = resolved.definitions)
            // The matched entry's service becomes an inline value holding the rewritten
            // definitions, even if it was a reference before.
            val newServices = dependencies.services.mapIndexed { i, dep ->
                if (i == legacyDefIndex) dep.copy(service = RefOrValue.Value(updated)) else dep
            }
            // Run options are recomputed on `newServices`, so `updateMockServiceAt` resolves the
            // inline value placed just above rather than the old reference.
            val newDeps = newServices.updateMockServiceAt(legacyDefIndex, file, resolved.specId, source)
            return copy(config = config.copy(dependencies = dependencies.copy(services = newDeps)))
        }

        // With no match, definitions are resolved from an empty list, and the new service gets no
        // settings.
        val resolved = definitionResolver.resolve(emptyList(), file, allDefinitions)
        val runOptions = RunOptionsResolver.resolveMockOptions(file, null, source, resolved.specId)
        val newService = CommonServiceConfig<MockRunOptions, MockSettings>(
            definitions = resolved.definitions,
            runOptions = runOptions?.let { RefOrValue.Value(it) },
            settings = null
        )
        // The new mock service is appended after all existing dependencies.
        val newDeps = dependencies.copy(services = dependencies.services + MockServiceConfig.Value(RefOrValue.Value(newService)))
        return copy(config = config.copy(dependencies = newDeps))
    }

    override fun describe(): String {
        return serializeV3(config)
    }

    /**
     * Persists the current in-memory config by overwriting the config file with its serialized
     * form; nothing is read back.
     */
    override fun reload() {
        configFile.writeText(describe())
    }

    /**
     * `ChangeCollector` receives the path-mapping transform for the config and a way to wrap a
     * changed config back into a modifier through `copy`.
     */
    override fun rename(resolver: RenamePathResolver): ConfigChange {
        return ChangeCollector.collectChanges(
            transform = { v, mapper, file -> v.mapPaths(mapper, file) },
            toConfig = { v -> copy(config = v) },
            target = this.config,
            file = configFile,
            pathMapper = resolver
        )
    }

    /**
     * The new system under test has exactly one definition, named by `resolveSpecId`, and settings
     * that carry only the spec's resiliency-test flag.
     */
    private fun createTestService(specification: File, spec: ProvidedSpec): TestServiceConfig {
        val (specId, definitionName) = definitionResolver.resolveSpecId(specification)
        val testRunOptions = createTestRunOptions(specification, spec, specId)
        val testService = CommonServiceConfig(
            definitions = listOf(Definition(definitionName)),
            runOptions = testRunOptions?.let { RefOrValue.Value(it) },
            settings = RefOrValue.Value(TestSettings(resiliencyTests = spec.resiliencyTests))
        )
        return TestServiceConfig(RefOrValue.Value(testService))
    }

    private fun createTestRunOptions(specification: File, spec: ProvidedSpec, specId: String?): TestRunOptions? {
        return RunOptionsResolver.resolveTestOptions(
            file = specification,
            options = null,
            specSource = ProvidedSpecSource.Common(spec),
            name = specId
        )
    }

    private fun <T> List<T>.replaceAt(index: Int, transform: (T) -> T): List<T> {
        return mapIndexed { i, value -> if (i == index) transform(value) else value }
    }

    /**
     * Without a system under test, a new one is created from the spec. Otherwise the existing
     * service is resolved and its definitions, run options and settings are merged with the spec.
     */
    private fun applyProvidedSpec(spec: ProvidedSpec): ConfigLoader {
        val specification = File(spec.specification)
        val systemUnderTest = config.systemUnderTest ?: return copy(config = config.copy(
            systemUnderTest = createTestService(specification, spec)
        ))
        // The existing run options are passed to the options resolver so they can be merged rather
        // than replaced.
        val systemUnderTestService = resolver.resolveElseThrow<CommonServiceConfig<TestRunOptions, TestSettings>>(systemUnderTest.service)
        val resolved = definitionResolver.resolve(systemUnderTestService.definitions, specification)
        val currentOptions = systemUnderTestService.runOptions?.let { resolver.resolveElseThrow<TestRunOptions>(it) }
        val updatedOptions = RunOptionsResolver.resolveTestOptions(specification, currentOptions, ProvidedSpecSource.Common(spec), resolved.specId)
        // Existing settings are kept and only `resiliencyTests` is overwritten. Missing settings
        // start from the `TestSettings()` defaults.
        val updatedSettings = (systemUnderTestService.settings?.let { resolver.resolveElseThrow<TestSettings>(it) } ?: TestSettings())
            .copy(resiliencyTests = spec.resiliencyTests)

        val updatedService = systemUnderTestService.copy(
            definitions = resolved.definitions,
            runOptions = updatedOptions?.let { RefOrValue.Value(it) },
            settings = RefOrValue.Value(updatedSettings)
        )
        // The service is stored inline as a value, replacing any reference the system under test
        // held.
        val updatedTestService = systemUnderTest.copy(service = RefOrValue.Value(updatedService))
        return copy(config = config.copy(
            systemUnderTest = updatedTestService
        ))
    }

    /**
     * A missing system under test is treated as a service with no definitions. Unlike
     * `applyProvidedSpec`, settings are left untouched here.
     */
    private fun applyArazzoSpec(source: ProvidedSpecSource.Arazzo): ConfigLoader {
        val systemUnderTest = config.systemUnderTest
        val systemUnderTestService = systemUnderTest?.service?.let {
            resolver.resolveElseThrow<CommonServiceConfig<TestRunOptions, TestSettings>>(it)
        } ?: CommonServiceConfig<TestRunOptions, TestSettings>(definitions = emptyList())
        val specification = source.workflowFile
        val resolved = definitionResolver.resolve(systemUnderTestService.definitions, specification)
        val currentOptions = systemUnderTestService.runOptions?.let { resolver.resolveElseThrow<TestRunOptions>(it) }
        val updatedOptions = RunOptionsResolver.resolveTestOptions(specification, currentOptions, source, resolved.specId)
        val updatedService = systemUnderTestService.copy(
            definitions = resolved.definitions,
            runOptions = updatedOptions?.let { RefOrValue.Value(it) }
        )
        // The existing wrapper is reused when present; otherwise a new `TestServiceConfig` wraps
        // the updated service.
        val updatedTestService = systemUnderTest?.copy(service = RefOrValue.Value(updatedService))
            ?: TestServiceConfig(RefOrValue.Value(updatedService))
        return copy(config = config.copy(systemUnderTest = updatedTestService))
    }

    private fun toProxyConfigV3(proxy: ProxyConfig): ProxyConfigV3 =
        ProxyConfigV3(
            target = proxy.targetUrl,
            baseUrl = proxy.baseUrl ?: proxy.port?.let { "http://${proxy.host ?: "0.0.0.0"}:${it}" },
            timeoutInMilliseconds = proxy.timeoutInMilliseconds,
            adapters = proxy.adapters,
            consumes = proxy.consumes,
            https = proxy.https,
            outputDirectory = proxy.outputDirectory
        )

    /**
     * Only the entry at `index` is rebuilt. An index of -1 or one beyond the list leaves every
     * entry as it was. The existing run options are fed to `resolveMockOptions`, and the service
     * is stored back as an inline value.
     */
    private fun List<MockServiceConfig.Value>.updateMockServiceAt(
        index: Int,
        file: File,
        specId: String?,
        source: SpecSource
    ): List<MockServiceConfig.Value> {
        return mapIndexed { i, service ->
            if (i != index) return@mapIndexed service
            val existingMockService = resolver.resolveElseThrow<CommonServiceConfig<MockRunOptions, MockSettings>>(service.service)
            val existingRunOptions = existingMockService.runOptions?.let { resolver.resolveElseThrow<MockRunOptions>(it) }
            val updatedRunOptions = RunOptionsResolver.resolveMockOptions(file, existingRunOptions, source, specId)
            val updatedMockService = existingMockService.copy(runOptions = updatedRunOptions?.let { RefOrValue.Value(it) })
            service.copy(service = RefOrValue.Value(updatedMockService))
        }
    }

    /**
     * Returns the index of the first service whose definitions match the file through
     * `findDefinition`, or -1 if none match.
     */
    private fun List<CommonServiceConfig<MockRunOptions, MockSettings>>.findIndexByDefinition(
        file: File
    ): Int {
        return indexOfFirst { definitionResolver.findDefinition(it.definitions, file) != null }
    }

    /**
     * Like `findIndexByDefinition`, but matches with `findAltDefinition`, and is only consulted
     * after the direct lookup finds nothing.
     */
    private fun List<CommonServiceConfig<MockRunOptions, MockSettings>>.findIndexByAltDefinition(
        file: File
    ): Int {
        return indexOfFirst { definitionResolver.findAltDefinition(it.definitions, file) != null }
    }
}
