// Stand-in for the missing shared library: io.ralraro.core.RalraroConfig and the config model it holds
// (RalraroConfigV1V2Common, ResiliencyTestSuite, ProxyConfig, TestConfiguration, ResiliencyTestsConfig, ReportConfiguration,
// ReportConfigurationDetails, ReportFormatter, ReportFormatterType, VirtualServiceConfiguration, SourceProvider,
// Source, SpecificationSource, SpecificationSourceEntry, SuccessCriteria). Written from its callers.
package io.ralraro.core

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.core.config.HttpsConfiguration
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.RalraroSpecConfig
import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.Flags
import io.ralraro.core.utilities.contractSourcesFrom
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.model.SpecType
import java.io.File

enum class SourceProvider {
    git,
    filesystem,
    web
}

/** One contract source: where the specifications live, which are tested and which are mocked. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class Source(
    val provider: SourceProvider = SourceProvider.filesystem,
    val repository: String? = null,
    val branch: String? = null,
    val test: List<SpecExecutionConfig>? = null,
    val stub: List<SpecExecutionConfig>? = null,
    val directory: String? = null,
    val matchBranch: Boolean? = null
) {
    @JsonIgnore
    fun specsFor(list: List<SpecExecutionConfig>?): List<String> = list.orEmpty().flatMap { it.specs() }
}

/** A specification named in the config, with the file it stands for in the source's directory. */
data class SpecificationSourceEntry(
    val specPathInConfig: String,
    val specFile: File,
    val baseUrl: String? = null,
    val port: Int? = null,
    val config: Map<String, Any?> = emptyMap()
) {
    /** The same entry as the contract-source form: the spec file's path with its base URL and port. */
    fun toContractSourceEntry(): io.ralraro.core.utilities.ContractSourceEntry =
        io.ralraro.core.utilities.ContractSourceEntry(specFile.path, baseUrl, port)

    /** The suite named by the entry's `resiliencyTests.enable`; null when the entry names none. */
    val resiliencyTestSuite: ResiliencyTestSuite?
        get() = (config["resiliencyTests"] as? Map<*, *>)?.get("enable")
            ?.let { value -> ResiliencyTestSuite.entries.firstOrNull { it.name.equals(value.toString(), ignoreCase = true) } }
}

/** The specifications of one [Source], resolved to files. */
data class SpecificationSource(
    val type: SourceProvider,
    val repository: String?,
    val branch: String?,
    val directory: String?,
    val test: List<SpecificationSourceEntry>,
    val mock: List<SpecificationSourceEntry>
)

/** Which resiliency (generative) tests run: all, only the positive ones, or none. */
enum class ResiliencyTestSuite {
    all,
    positiveOnly,
    none
}

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ResiliencyTestsConfig(val enable: ResiliencyTestSuite? = null)

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class TestConfiguration(
    val resiliencyTests: ResiliencyTestsConfig? = null,
    val validateResponseValues: Boolean? = null,
    val allowExtensibleSchema: Boolean? = null,
    val timeoutInMilliseconds: Long? = null,
    val strictMode: Boolean? = null,
    val filter: String? = null,
    val maxTestRequestCombinations: Int? = null
)

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class StubConfiguration(
    val generative: Boolean? = null,
    val delayInMilliseconds: Long? = null,
    val dictionary: String? = null,
    val includeMandatoryAndRequestedKeysInResponse: Boolean? = null,
    val startTimeoutInMilliseconds: Long? = null,
    val strictMode: Boolean? = null
)

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class VirtualServiceConfiguration(
    val nonPatchableKeys: Set<String> = emptySet(),
    val logMode: VSLogMode? = null,
    val host: String? = null,
    val port: Int? = null,
    val specs: List<String>? = null,
    val specsDirPath: String? = null,
    val logsDirPath: String? = null,
) {
    enum class VSLogMode {
        ALL,
        REQUEST_RESPONSE
    }
}

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ProxyConfig(
    val port: Int? = null,
    val targetUrl: String = "",
    val host: String? = null,
    val baseUrl: String? = null,
    val timeoutInMilliseconds: Long? = null,
    val adapters: Map<String, Any?>? = null,
    val consumes: List<String>? = null,
    val https: HttpsConfiguration? = null,
    val outputDirectory: String? = null
) {
    /** The specifications the live proxy mocks (its consumes list), as files. */
    fun mockSpecifications(): List<File> = consumes.orEmpty().map { File(it) }
}

enum class ReportFormatterType {
    TEXT,
    HTML,
    CTRF
}

enum class ReportFormatterLayout {
    TABLE
}

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ReportFormatter(
    val type: ReportFormatterType? = null,
    val layout: ReportFormatterLayout? = null,
    val lite: Boolean? = null,
    val title: String? = null,
    val logo: String? = null,
    val logoAltText: String? = null,
    val heading: String? = null,
    val outputDirectory: String? = null
)

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SuccessCriteria(
    val minThresholdPercentage: Int? = null,
    val maxMissedEndpointsInSpec: Int? = null,
    val enforce: Boolean? = null
) {
    val minThresholdPercentageOrDefault: Int get() = minThresholdPercentage ?: default.minThresholdPercentage!!
    val maxMissedEndpointsInSpecOrDefault: Int get() = maxMissedEndpointsInSpec ?: default.maxMissedEndpointsInSpec!!
    val enforceOrDefault: Boolean get() = enforce ?: default.enforce!!

    companion object {
        val default = SuccessCriteria(0, 0, false)
    }
}

interface ReportConfiguration {
    val formatters: List<ReportFormatter>?
    val types: Map<String, Any?>?

    val successCriteria: SuccessCriteria

    fun withDefaultFormattersIfMissing(): ReportConfiguration

    companion object {
        val default: ReportConfiguration
            get() = ReportConfigurationDetails(
                formatters = listOf(ReportFormatter(ReportFormatterType.TEXT), ReportFormatter(ReportFormatterType.HTML)),
                types = null
            )
    }
}

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ReportConfigurationDetails(
    override val formatters: List<ReportFormatter>? = null,
    override val types: Map<String, Any?>? = null,
    @get:JsonProperty("successCriteria") @param:JsonProperty("successCriteria") val successCriteriaValue: SuccessCriteria? = null
) : ReportConfiguration {
    override val successCriteria: SuccessCriteria
        @JsonIgnore get() = successCriteriaValue ?: types?.let(::criteriaFromTypes) ?: SuccessCriteria.default

    /** The success criteria written under types.APICoverage.OpenAPI.successCriteria (the version 1/2 layout). */
    private fun criteriaFromTypes(types: Map<String, Any?>): SuccessCriteria? {
        val openApi = ((types["APICoverage"] as? Map<*, *>)?.get("OpenAPI") as? Map<*, *>)?.get("successCriteria") as? Map<*, *> ?: return null
        return SuccessCriteria(
            minThresholdPercentage = (openApi["minThresholdPercentage"] as? Number)?.toInt(),
            maxMissedEndpointsInSpec = (openApi["maxMissedEndpointsInSpec"] as? Number)?.toInt(),
            enforce = openApi["enforce"] as? Boolean
        )
    }

    override fun withDefaultFormattersIfMissing(): ReportConfigurationDetails {
        val present = formatters.orEmpty().mapNotNull { it.type }.toSet()
        val missing = listOf(ReportFormatterType.TEXT, ReportFormatterType.HTML).filter { it !in present }
        return copy(formatters = formatters.orEmpty() + missing.map { ReportFormatter(it) })
    }
}

/**
 * The settings of the config file (ralraro.yaml/yml/json, versions 1 and 2 read directly, version 3 mapped
 * onto the same model), with the defaults the program uses when a setting is absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
open class RalraroConfig(
    val sources: List<Source> = emptyList(),
    val version: RalraroConfigVersion? = null,
    @get:JvmName("reportValue")
    val report: ReportConfigurationDetails? = null,
    val examples: List<String> = emptyList(),
    val test: TestConfiguration? = null,
    val stub: StubConfiguration? = null,
    val virtualService: VirtualServiceConfiguration? = null,
    val proxy: ProxyConfig? = null,
    val attributeSelectionPattern: AttributeSelectionPattern? = null,
    val matchBranch: Boolean? = null,
    @JsonIgnore
    val specConfigs: List<SpecConfigEntry> = emptyList(),
    @JsonIgnore
    val baseDirectory: File? = null
) {
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class AttributeSelectionPattern(val queryParamKey: String? = null)

    /** Per-specification settings of a v3 config (or of a v2 "config" entry). */
    data class SpecConfigEntry(val specPath: String, val type: String?, val test: Boolean, val config: Map<String, Any?>)

    val matchBranchEnabled: Boolean
        @JsonIgnore @JvmName("matchBranchEnabledValue") get() = matchBranch ?: System.getenv("MATCH_BRANCH")?.toBoolean() ?: System.getProperty("MATCH_BRANCH")?.toBoolean() ?: false

    val testStrictMode: Boolean?
        @JsonIgnore get() = test?.strictMode

    /** The v2 test filter, else the filter of the system under test's OpenAPI run options (v3). */
    val testFilter: String?
        @JsonIgnore get() = test?.filter ?: specConfigs.firstNotNullOfOrNull { entry -> (entry.config["filter"] as? String).takeIf { entry.test && entry.type == "openapi" } }

    val testTimeoutInMilliseconds: Long?
        @JsonIgnore @JvmName("testTimeoutInMillisecondsValue") get() = test?.timeoutInMilliseconds

    val stubStartTimeoutInMilliseconds: Long
        @JsonIgnore @JvmName("stubStartTimeoutInMillisecondsValue") get() = stub?.startTimeoutInMilliseconds ?: 20_000L

    val stubIncludeMandatoryAndRequestedKeysInResponse: Boolean
        @JsonIgnore get() = stub?.includeMandatoryAndRequestedKeysInResponse ?: true

    val virtualServiceNonPatchableKeys: Set<String>
        @JsonIgnore get() = virtualService?.nonPatchableKeys.orEmpty()

    val virtualServiceHost: String? @JsonIgnore get() = virtualService?.host
    val virtualServicePort: Int? @JsonIgnore get() = virtualService?.port
    val virtualServiceLogMode: VirtualServiceConfiguration.VSLogMode? @JsonIgnore get() = virtualService?.logMode
    val virtualServiceSpecs: List<String>? @JsonIgnore get() = virtualService?.specs
    val virtualServiceSpecsDirPath: String? @JsonIgnore get() = virtualService?.specsDirPath
    val virtualServiceLogsDirPath: String? @JsonIgnore get() = virtualService?.logsDirPath

    val proxyConfig: ProxyConfig?
        @JsonIgnore get() = proxy

    /** The logging settings of this config; this model has no logging section, so the defaults. */
    val logConfigurationOrDefault: io.ralraro.core.config.LoggingConfiguration
        @JsonIgnore get() = io.ralraro.core.config.LoggingConfiguration()

    val specificationSources: List<SpecificationSource>
        @JsonIgnore get() = sources.map { source ->
            val directory = sourceDirectory(source)
            SpecificationSource(
                type = source.provider,
                repository = source.repository,
                branch = source.branch,
                directory = source.directory,
                // A version 3 config's resiliency tests (see V3ConfigReader.test) hold for each tested specification.
                test = source.test.orEmpty().flatMap { entriesOf(it, directory, test?.resiliencyTests.takeIf { version == RalraroConfigVersion.VERSION_3 }) },
                mock = source.stub.orEmpty().flatMap { entriesOf(it, directory) }
            )
        }

    fun getMatchBranchEnabled(): Boolean = matchBranchEnabled

    /** Inline examples of the specifications are not used when the IGNORE_INLINE_EXAMPLES flag is on. */
    val ignoreInlineExamples: Boolean get() = Flags.getBooleanValue("IGNORE_INLINE_EXAMPLES")

    /** Resiliency (generative) tests are on when the config or the RALRARO_GENERATIVE_TESTS flag asks for them. */
    fun isResiliencyTestingEnabled(): Boolean {
        val enable = test?.resiliencyTests?.enable
        if (enable != null) return enable != ResiliencyTestSuite.none
        return Flags.getBooleanValue("RALRARO_GENERATIVE_TESTS")
    }

    /** Only positive generative tests run when the config asks for positiveOnly. */
    fun isOnlyPositiveTestingEnabled(): Boolean = test?.resiliencyTests?.enable == ResiliencyTestSuite.positiveOnly

    /** The report directory of one protocol under the config's report output directory, by default e.g. build/reports/ralraro/grpc. */
    fun getReportDirPath(protocolDirectory: String): java.nio.file.Path =
        (report?.formatters?.firstNotNullOfOrNull { it.outputDirectory }?.let { java.nio.file.Paths.get(it) }
            ?: defaultReportDirPath).resolve(protocolDirectory)

    /** The sources of this config, ready to load their specifications. */
    fun loadSources(useCurrentBranchForCentralRepo: Boolean = false): List<ContractSource> =
        contractSourcesFrom(this, useCurrentBranchForCentralRepo)
    fun getTestTimeoutInMilliseconds(): Long? = testTimeoutInMilliseconds
    fun getStubStartTimeoutInMilliseconds(): Long = stubStartTimeoutInMilliseconds
    fun getReport(): ReportConfigurationDetails? = report
    fun getStubStrictMode(specFile: File?): Boolean? = stub?.strictMode
    fun attributeSelectionQueryParamKey(): String = attributeSelectionPattern?.queryParamKey ?: "columns"

    fun updateReportConfiguration(reportConfiguration: ReportConfiguration): RalraroConfig =
        copy(report = reportConfiguration as? ReportConfigurationDetails ?: ReportConfigurationDetails(reportConfiguration.formatters, reportConfiguration.types))

    fun plusExamples(exampleDirectories: List<String>): RalraroConfig = copy(examples = (examples + exampleDirectories).distinct())

    fun getFirstTestSourceMatching(predicate: (SpecificationSourceEntry) -> Boolean): SpecificationSourceEntry? =
        specificationSources.asSequence().flatMap { it.test.asSequence() }.firstOrNull(predicate)

    fun getFirstMockSourceMatching(predicate: (SpecificationSourceEntry) -> Boolean): SpecificationSourceEntry? =
        specificationSources.asSequence().flatMap { it.mock.asSequence() }.firstOrNull(predicate)

    /** The settings this config gives the specification [file] when it is tested. */
    fun testConfigFor(file: File, specType: SpecType): RalraroSpecConfig? = specConfigFor(file, specType, test = true)

    /** The settings this config gives the specification [file] when it is mocked. */
    fun stubConfigFor(file: File, specType: SpecType): RalraroSpecConfig? = specConfigFor(file, specType, test = false)

    /** The overlay file set for a specification in the test (or mock) part of the config, if any. */
    fun getTestOverlayFilePath(file: File, specType: SpecType): String? =
        testConfigFor(file, specType)?.resolvedConfig()?.get("overlayFilePath") as? String

    fun getStubOverlayFilePath(file: File, specType: SpecType): String? =
        stubConfigFor(file, specType)?.resolvedConfig()?.get("overlayFilePath") as? String

    fun getTestExampleDirs(specFile: File): List<String> = exampleDirsFor(specFile, test = true)
    fun getStubExampleDirs(specFile: File): List<String> = exampleDirsFor(specFile, test = false)

    fun getCtrfSpecConfig(sourceSpecPath: File, testType: String, protocol: String, specType: String): CtrfSpecConfig {
        val entry = specificationSources.flatMap { source -> (source.test + source.mock).map { source to it } }
            .firstOrNull { (_, it) -> it.specFile.canonicalPath == sourceSpecPath.canonicalPath }
        return CtrfSpecConfig(
            protocol = protocol,
            specType = specType,
            specification = entry?.second?.specPathInConfig ?: sourceSpecPath.path,
            sourceProvider = entry?.first?.type?.name,
            repository = entry?.first?.repository,
            branch = entry?.first?.branch ?: "main",
            testType = testType
        )
    }

    open fun copy(
        sources: List<Source> = this.sources,
        version: RalraroConfigVersion? = this.version,
        report: ReportConfigurationDetails? = this.report,
        examples: List<String> = this.examples,
        test: TestConfiguration? = this.test,
        stub: StubConfiguration? = this.stub,
        virtualService: VirtualServiceConfiguration? = this.virtualService,
        proxy: ProxyConfig? = this.proxy,
        attributeSelectionPattern: AttributeSelectionPattern? = this.attributeSelectionPattern,
        matchBranch: Boolean? = this.matchBranch,
        specConfigs: List<SpecConfigEntry> = this.specConfigs,
        baseDirectory: File? = this.baseDirectory
    ): RalraroConfig = RalraroConfig(sources, version, report, examples, test, stub, virtualService, proxy, attributeSelectionPattern, matchBranch, specConfigs, baseDirectory)

    override fun equals(other: Any?): Boolean =
        other is RalraroConfig && other.sources == sources && other.version == version && other.report == report &&
            other.examples == examples && other.test == test && other.stub == stub && other.virtualService == virtualService &&
            other.proxy == proxy && other.matchBranch == matchBranch && other.specConfigs == specConfigs

    override fun hashCode(): Int = listOf(sources, version, report, examples, test, stub, virtualService, proxy, matchBranch, specConfigs).hashCode()

    override fun toString(): String = "RalraroConfig(version=$version, sources=$sources, report=$report, test=$test, stub=$stub)"

    private fun sourceDirectory(source: Source): File {
        val base = baseDirectory ?: File(".")
        return when (source.provider) {
            SourceProvider.filesystem -> source.directory?.let { File(it).takeIf(File::isAbsolute) ?: File(base, it) } ?: base
            SourceProvider.git -> File(File(base, WorkingDirectory.DEFAULT_WORKING_DIRECTORY), "repos/" + repositoryName(source.repository))
            SourceProvider.web -> File(base, WorkingDirectory.DEFAULT_WORKING_DIRECTORY + "/web")
        }
    }

    private fun repositoryName(repository: String?): String =
        repository.orEmpty().trimEnd('/').substringAfterLast('/').removeSuffix(".git")

    private fun entriesOf(config: SpecExecutionConfig, directory: File, resiliencyTests: ResiliencyTestsConfig? = null): List<SpecificationSourceEntry> {
        val (baseUrl, port) = when (config) {
            is SpecExecutionConfig.ObjectValue.FullUrl -> config.baseUrl to null
            is SpecExecutionConfig.ObjectValue.PartialUrl -> null to config.port
            is SpecExecutionConfig.ConfigValue -> config.config["baseUrl"]?.toString() to config.config["port"]?.toString()?.toIntOrNull()
            else -> null to null
        }
        val settings = (config as? SpecExecutionConfig.ConfigValue)?.config.orEmpty() +
            listOfNotNull((config as? SpecExecutionConfig.ObjectValue.PartialUrl)?.host?.let { "host" to it }, resiliencyTests?.enable?.let { "resiliencyTests" to mapOf("enable" to it.name) })
        return config.specs().map { spec ->
            val file = File(spec).takeIf(File::isAbsolute) ?: File(directory, spec)
            SpecificationSourceEntry(spec, file.normalize(), baseUrl, port, settings)
        }
    }

    private fun specConfigFor(file: File, specType: SpecType?, test: Boolean): RalraroSpecConfig? {
        val canonical = file.canonicalFile
        specConfigs.firstOrNull { it.test == test && (it.type == null || specType == null || it.type.equals(specType.value, ignoreCase = true)) && sameFile(it.specPath, canonical) }
            ?.let { return RalraroSpecConfig(RalraroSpecConfig.Spec(null, it.specPath), it.config) }
        val entries = specificationSources.flatMap { if (test) it.test else it.mock }
        val entry = entries.firstOrNull { it.specFile.canonicalFile == canonical } ?: return null
        if (entry.config.isEmpty() && entry.baseUrl == null && entry.port == null) return null
        val settings = entry.config + listOfNotNull(entry.baseUrl?.let { "baseUrl" to it }, entry.port?.let { "port" to it })
        return RalraroSpecConfig(RalraroSpecConfig.Spec(null, entry.specPathInConfig), settings)
    }

    private fun sameFile(specPath: String, canonical: File): Boolean {
        val file = File(specPath).takeIf(File::isAbsolute) ?: File(baseDirectory ?: File("."), specPath)
        return file.canonicalFile == canonical
    }

    @Suppress("UNCHECKED_CAST")
    private fun exampleDirsFor(specFile: File, test: Boolean): List<String> {
        val settings = specConfigFor(specFile, null, test)?.resolvedConfig().orEmpty()
        val fromSettings = when (val examples = settings["examples"]) {
            is String -> listOf(examples)
            is List<*> -> examples.filterIsInstance<String>()
            else -> emptyList()
        }
        return fromSettings + examples
    }

    companion object {
        /** The sources of [config]. */
        fun getSources(config: RalraroConfig): List<Source> = config.sources
    }
}

/** A config built from v1/v2 style sources. */
class RalraroConfigV1V2Common(sources: List<Source>) : RalraroConfig(sources = sources, version = RalraroConfigVersion.VERSION_2)
