/*
 * Builds a Ralraro v3 configuration from a ConfigGenerationInput and writes it out as YAML text.
 * Every service, run option and source lives under components, and the top-level systemUnderTest
 * and dependencies entries only point at them through "#/components/..." references that override
 * runOptions. The internal node helpers build the same pieces as JsonNode trees rather than text.
 * Specification paths are written relative to the canonical config directory. One companion
 * mapper, configured once, does all serialization.
 */
package io.ralraro.enterprise.exec.internal.config

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.internal.client.config.BrokerType
import io.ralraro.core.ResiliencyTestSuite
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.v3.Components
import io.ralraro.core.config.v3.ConcreteSettings
import io.ralraro.core.config.v3.ContextDependentSettings
import io.ralraro.core.config.v3.RefOrValue
import io.ralraro.core.config.v3.Ralraro
import io.ralraro.core.config.v3.RalraroConfigV3
import io.ralraro.core.config.v3.components.runOptions.AsyncApiMockConfig
import io.ralraro.core.config.v3.components.runOptions.ContextDependentRunOptions
import io.ralraro.core.config.v3.components.runOptions.OpenApiMockConfig
import io.ralraro.core.config.v3.components.runOptions.OpenApiRunOptionsSpecifications
import io.ralraro.core.config.v3.components.runOptions.OpenApiTestConfig
import io.ralraro.core.config.v3.components.runOptions.RunOptionType
import io.ralraro.core.config.v3.components.runOptions.RunOptions
import io.ralraro.core.config.v3.components.services.CommonServiceConfig
import io.ralraro.core.config.v3.components.services.Definition
import io.ralraro.core.config.v3.components.services.MockServiceConfig
import io.ralraro.core.config.v3.components.services.SpecificationDefinition
import io.ralraro.core.config.v3.components.services.TestServiceConfig
import io.ralraro.core.config.v3.components.settings.TestSettings
import io.ralraro.core.config.v3.components.sources.SourceV3
import io.ralraro.core.config.v3.ralraro.Governance
import io.ralraro.core.config.v3.ralraro.Report
import io.ralraro.core.config.v3.ralraro.ReportFormat

import java.io.File

class RalraroConfigGenerator(
    configDirectory: File,
) {
    /**
     * canonicalFile resolves symlinks and "..", so relativePath measures from the real directory
     * and not from the spelling that was passed in.
     */
    private val configDirectory = configDirectory.canonicalFile

    /**
     * Null fields are dropped from the output because the shared mapper uses NON_NULL inclusion.
     */
    fun generate(
        input: ConfigGenerationInput,
    ): String = generatorYamlMapper.writeValueAsString(input.toRalraroConfig())

    /**
     * Produces the same component-service entry that generate writes under the dependency's name,
     * returned as a tree instead of text.
     */
    internal fun dependencyServiceNode(
        dependency: DependencyInput,
    ): JsonNode = generatorYamlMapper.valueToTree(componentService(listOf(dependency.toSpecificationDefinition(dependency.name))))

    /**
     * A null host or port is left out of the tree because of NON_NULL inclusion.
     */
    internal fun dependencyRunOptionsNode(
        dependency: DependencyInput,
        host: String?,
        port: Int?,
    ): JsonNode = generatorYamlMapper.valueToTree(dependencyRunOptions(dependency, host, port))

    /**
     * Matches the "local" source that generate puts under components.sources, which every
     * componentService definition references.
     */
    internal fun localSourceNode(): JsonNode = generatorYamlMapper.valueToTree(SourceV3.create(fileSystem = SourceV3.FileSystem(".")))

    private fun ConfigGenerationInput.toRalraroConfig(): RalraroConfigV3 {
        // Keeps the input order, so the top-level dependencies list follows the order of the
        // inputs.
        val dependencyNames = dependencies.map(DependencyInput::name)
        val components =
            Components(
                sources = mapOf("local" to SourceV3.create(fileSystem = SourceV3.FileSystem("."))),
                services =
                    buildMap {
                        // buildMap keeps the last put for a key, so a dependency named
                        // "systemUnderTest" replaces this entry, and a repeated dependency name
                        // keeps only its last definition.
                        put("systemUnderTest", componentService(listOf(SpecificationDefinition.StringValue(relativePath(systemUnderTest)))))
                        dependencies.forEach { dependency ->
                            put(dependency.name, componentService(listOf(dependency.toSpecificationDefinition(dependency.name))))
                        }
                    },
                runOptions =
                    buildMap {
                        // The run options key for the system under test is "systemUnderTest",
                        // while dependency keys get a "Mock" suffix, e.g. "payments" becomes
                        // "paymentsMock", which is what serviceReference(it, "${it}Mock") points
                        // to.
                        put(
                            "systemUnderTest",
                            RunOptions(
                                OpenApiTestConfig(
                                    RunOptionType.TEST,
                                    baseUrl = systemUnderTestUrl,
                                ),
                            ),
                        )
                        dependencies.forEach { dependency ->
                            put("${dependency.name}Mock", dependencyRunOptions(dependency, dependencyHost, dependencyPort))
                        }
                    },
            )

        // Reports are written as HTML and CTRF to ./build/reports/ralraro, and every resiliency
        // test is enabled. dependencies is null when there are none, so NON_NULL leaves the key
        // out entirely.
        return RalraroConfigV3(
            version = RalraroConfigVersion.VERSION_3,
            ralraro =
                Ralraro(
                    governance =
                        Governance(
                            report = Report(listOf(ReportFormat.HTML, ReportFormat.CTRF), "./build/reports/ralraro"),
                        ),
                    settings =
                        RefOrValue.Value(
                            ConcreteSettings(
                                test = TestSettings(resiliencyTests = ResiliencyTestSuite.all),
                            ),
                        ),
                ),
            systemUnderTest = TestServiceConfig(serviceReference("systemUnderTest")),
            dependencies = if (dependencyNames.isEmpty()) null else MockServiceConfig(dependencyNames.map { MockServiceConfig.Value(serviceReference(it, "${it}Mock")) }),
            components = components,
        )
    }

    /**
     * OpenAPI mocks take the given host and port. They add a spec entry that pairs the dependency
     * name with its base URL only when baseUrl is set, and that name matches the id given by
     * toSpecificationDefinition. AsyncAPI mocks ignore host and port and take their server from
     * the specification file.
     */
    private fun dependencyRunOptions(
        dependency: DependencyInput,
        host: String?,
        port: Int?,
    ): RunOptions =
        when (dependency.protocol) {
            SpecificationProtocol.OPENAPI ->
                RunOptions(
                    OpenApiMockConfig(
                        RunOptionType.MOCK,
                        host = host,
                        port = port,
                        specs = dependency.baseUrl?.let { listOf(OpenApiRunOptionsSpecifications(OpenApiRunOptionsSpecifications.Value(dependency.name, it))) },
                    ),
                )

            SpecificationProtocol.ASYNCAPI ->
                RunOptions(
                    asyncApi =
                        AsyncApiMockConfig(RunOptionType.MOCK)
                            .withConfig(asyncMockConfig(dependency.asyncApiEndpoint())),
                )
        }

    /**
     * Example: ("payments", "paymentsMock") gives ref "#/components/services/payments" with
     * runOptions overridden by "#/components/runOptions/paymentsMock".
     */
    private fun serviceReference(
        name: String,
        runOptionsName: String = name,
    ): RefOrValue.Reference<CommonServiceConfig<ContextDependentRunOptions, ContextDependentSettings>> =
        RefOrValue.Reference(
            ref = "#/components/services/$name",
            overrides = mapOf("runOptions" to RefOrValue.Reference("#/components/runOptions/$runOptionsName")),
        )

    /**
     * Each service gets exactly one definition, and its source always references the "local"
     * component source.
     */
    private fun componentService(
        specifications: List<SpecificationDefinition>,
    ): CommonServiceConfig<ContextDependentRunOptions, ContextDependentSettings> =
        CommonServiceConfig(
            definitions =
                listOf(
                    Definition(
                        Definition.Value(
                            source = RefOrValue.Reference("#/components/sources/local"),
                            specs = specifications,
                        ),
                    ),
                ),
        )

    /**
     * With a base URL, the spec is written as an object with an id so that run options can refer
     * to it. Without one, it is a plain path string.
     */
    private fun DependencyInput.toSpecificationDefinition(id: String): SpecificationDefinition =
        if (baseUrl == null) {
            SpecificationDefinition.StringValue(relativePath(specification))
        } else {
            SpecificationDefinition.ObjectValue(
                SpecificationDefinition.Specification(
                    id = id,
                    path = relativePath(specification),
                ),
            )
        }

    /**
     * The result is a single-element servers list, where type holds the broker type's string
     * value.
     */
    private fun asyncMockConfig(
        endpoint: AsyncApiEndpoint,
    ): Map<String, Any> =
        mapOf(
            "servers" to
                listOf(
                    mapOf(
                        "host" to endpoint.host,
                        "protocol" to endpoint.protocol,
                        "type" to endpoint.type.value,
                    ),
                ),
        )

    /**
     * Example: config dir /work/cfg and file /work/specs/a.yaml give "../specs/a.yaml".
     * Path.relativize throws when the two paths have different roots.
     */
    private fun relativePath(file: File): String =
        configDirectory.toPath().toAbsolutePath().normalize()
            .relativize(file.toPath().toAbsolutePath().normalize())
            .toString()

    /**
     * Overrides are first validated against the dependency's declared protocol. The candidate
     * servers are then the values of the spec's top-level "servers" map, read from the
     * specification file.
     */
    private fun DependencyInput.asyncApiEndpoint(): AsyncApiEndpoint {
        val validatedOverrides = serverOverrides.validatedFor(protocol)
        val servers = ObjectMapper(YAMLFactory()).readTree(specification).path("servers").fields().asSequence().map { it.value }.toList()
        // Passes either with exactly one server or with all three overrides supplied. For example,
        // two servers with only a server override fail here.
        require(servers.size == 1 || (validatedOverrides.server != null && validatedOverrides.protocol != null && validatedOverrides.serverType != null)) {
            "${specification.path} is not valid because config generate requires exactly one AsyncAPI server, but found ${servers.size}. " +
                "Supply server, protocol and server-type overrides together to configure this dependency."
        }
        // Is null when the spec has zero or several servers, and then host and protocol can come
        // only from the overrides.
        val server = servers.singleOrNull()
        val host = validatedOverrides.server ?: server?.path("host")?.asText()?.takeIf(String::isNotBlank)
        require(host != null) { "${specification.path} is not valid because its AsyncAPI server does not declare a host." }
        // This local protocol shadows the receiver's protocol property used on the validation line
        // above. Blank values count as missing.
        val protocol = validatedOverrides.protocol ?: server?.path("protocol")?.asText()?.takeIf(String::isNotBlank)
        requireNotNull(protocol) { "${specification.path} is not valid because its AsyncAPI server does not declare a protocol." }
        // The comparison ignores case, so "KAFKA" is accepted and "amqp" is rejected.
        require(protocol.equals(AsyncProtocol.KAFKA_PROTOCOL.value, ignoreCase = true)) {
            "${specification.path} is not valid because config generate currently supports Kafka AsyncAPI dependencies, but found protocol $protocol."
        }
        // An overridden protocol is replaced by the canonical Kafka value, while a protocol taken
        // from the spec is kept as written. The broker type defaults to IN_MEMORY when no
        // server-type override is given.
        return AsyncApiEndpoint(
            host = host,
            protocol = if (validatedOverrides.protocol != null) AsyncProtocol.KAFKA_PROTOCOL.value else protocol,
            type = validatedOverrides.serverType?.let(BrokerType::fromValue) ?: BrokerType.IN_MEMORY,
        )
    }

    /**
     * The mapper is shared by all generator instances.
     */
    private companion object {
        val generatorYamlMapper: ObjectMapper =
            run {
                val factory =
                    YAMLFactory().apply {
                        // With these disabled, type ids and object ids are written as ordinary
                        // properties instead of YAML tags and anchors.
                        disable(YAMLGenerator.Feature.USE_NATIVE_TYPE_ID)
                        disable(YAMLGenerator.Feature.USE_NATIVE_OBJECT_ID)
                    }

                ObjectMapper(factory).apply {
                    registerKotlinModule()
                    setSerializationInclusion(JsonInclude.Include.NON_NULL)
                    // The OpenAPI test and mock run options are serialized through the mixin, and
                    // AsyncApiMockConfig through its own YAML serializer.
                    addMixIn(OpenApiTestConfig::class.java, OpenApiRunOptionsSerializationMixin::class.java)
                    addMixIn(OpenApiMockConfig::class.java, OpenApiRunOptionsSerializationMixin::class.java)
                    registerModule(SimpleModule().addSerializer(AsyncApiMockConfig::class.java, AsyncApiMockConfigYamlSerializer))
                }
            }
    }
}
