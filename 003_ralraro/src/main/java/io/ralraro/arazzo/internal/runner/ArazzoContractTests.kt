/*
 * Runs an Arazzo specification as JUnit dynamic tests. arazzoContractTests reuses an already
 * loaded specification or finds and loads one. runSpecFile then resolves the input file, builds
 * the workflow group and stores it in state. It orders the steps with DependencySorter and turns
 * each context into a dynamic test. Every executed test adds a record to executedSteps and is
 * passed to hook listeners. After all tests, report writes a diagram report from those records and
 * the run's timing, then tells listeners the run has ended.
 */
package io.ralraro.arazzo.internal.runner

import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.async.ArazzoSpecification
import io.ralraro.arazzo.internal.diagram.ArazzoDiagramReport
import io.ralraro.arazzo.internal.diagram.ArazzoTestResultRecord
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.core.loadRalraroConfigOrNull
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.license.core.Executor
import io.ralraro.license.core.LicenseResolver
import java.io.File
import java.util.stream.Stream
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestInstance

/**
 * PER_CLASS keeps one instance for the whole run, so the non-static setup and report can carry
 * JUnit lifecycle annotations. executedSteps filled during the tests is still present when report
 * runs.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
open class ArazzoContractTests {
    companion object {
        /**
         * Flag key read in runSpecFile; when set, its value replaces the default input file path.
         */
        const val ARAZZO_INPUT_FILE = "ARAZZO_INPUT_FILE"
        const val ARAZZO_VALIDATE = "ARAZZO_VALIDATE"
        const val ARAZZO_HOST = "ARAZZO_HOST"
        const val ARAZZO_PORT = "ARAZZO_PORT"
        const val ARAZZO_ASYNC_URL = "ARAZZO_ASYNC_URL"
        const val SERVER_URL_INDEX = "SERVER_URL_INDEX"
        const val SERVER_NAME = "SERVER_NAME"

        // Default state - used when no context is explicitly set
        val stateHolder: ThreadLocal<MockSettings> = ThreadLocal.withInitial { MockSettings() }

        /**
         * Returns null when the current thread's settings have no property for the key.
         */
        fun getStateProperty(key: String): String? {
            return stateHolder.get()?.properties?.get(key)
        }

        fun getServerUrlIndex(): Int? = stateHolder.get()?.serverUrlIndex

        fun getHost(): String? = stateHolder.get()?.host

        fun getAsyncUrl(): String? = stateHolder.get()?.asyncUrl

        fun getServerName(): String? = stateHolder.get()?.serverName

        /** Tags selected for this run. */
        fun getSelectedTags(): Set<String> = stateHolder.get()?.selectedTags ?: emptySet()
    }

    // Instance-level state for the JUnit tests
    private val state = MockSettings(stateHolder)
    /**
     * Taken when the instance is built and used as the report's start time.
     */
    private val startTime = System.currentTimeMillis()
    private val executedSteps: MutableList<ArazzoTestResultRecord> = mutableListOf()
    /**
     * Kotlin runs property initializers in declaration order, so state already exists when
     * loadConfig reads state.configFilePath.
     */
    private val config: RalraroConfig? = loadConfig()

    @BeforeAll
    fun setup() {
        // Leaves an executor that is already set unchanged.
        LicenseResolver.setCurrentExecutorIfNotSet(Executor.PROGRAMMATIC)
    }

    @AfterAll
    fun report() {
        // The finally block makes listeners receive onEnd even when building or writing the report
        // throws.
        try {
            // A null config, after a ContractException in loadConfig, falls back to a default
            // RalraroConfig.
            ArazzoDiagramReport(
                state.specification,
                state.resolverGroup,
                config ?: RalraroConfig(),
                executedSteps,
                startTime,
                System.currentTimeMillis(),
                state.hooks,
            ).write()
        } finally {
            state.hooks.onEachListener { it.onEnd() }
        }
    }

    fun arazzoContractTests(): Stream<DynamicTest> {
        // A specification already loaded into state is run as is; otherwise the file is located
        // and loaded with validation.
        if (state.isSpecificationLoaded) {
            return runSpecFile(state.specFile, state.specification)
        }
        val file = File(findArazzoFile())
        // A missing spec file raises a RuntimeException here, while a missing input file in
        // runSpecFile raises a ContractException.
        if (!file.exists()) throw RuntimeException("Spec file not found at ${file.absolutePath}")
        return runSpecFile(file, ArazzoSpecification.loadValidated(file))
    }

    private fun runSpecFile(specFile: File, spec: ArazzoSpecification): Stream<DynamicTest> {
        // nameWithoutExtension drops only the last extension, so /a/orders.arazzo.yaml gives
        // /a/orders.arazzo_input.json.
        val examplePath = specFile.canonicalFile.parentFile.resolve("${specFile.nameWithoutExtension}_input.json").canonicalPath
        val inputFileName = Flags.getStringValue(ARAZZO_INPUT_FILE) ?: examplePath
        val file = File(inputFileName)

        if (!file.exists()) throw ContractException("Input file not found at ${file.absolutePath}")

        val resolverGroup = spec.buildWorkflowGroup()
        // Stored before any test runs, so report can read the specification and resolver group
        // afterwards.
        state.storeSpecification(specFile, spec, resolverGroup)

        val sortedSteps = DependencySorter(resolverGroup.steps).sortWorkflows()
        // Runs once per executed test: listeners see the record before it is appended to
        // executedSteps.
        return ContextTestFactory(sortedSteps, file).dynamicTests { input, result, name ->
            val record = ArazzoTestResultRecord(input, result, name)
            state.hooks.onEachListener {
                it.onExecute(record.toHookTestRecord(result.request2, result.response2))
            }
            executedSteps.add(record)
        }
    }

    /**
     * With contractPaths "a.yaml,b.arazzo.json" the result is b.arazzo.json. If contractPaths is
     * set but nothing matches, it throws and does not fall back to the config file's test
     * contracts.
     */
    private fun findArazzoFile(): String {
        return state.contractPaths?.let {
            it.split(",")
                .firstOrNull { path -> path.endsWith("arazzo.yaml") || path.endsWith("arazzo.json") || path.endsWith("arazzo.yml") }
                ?: throw ContractException("None of the contract paths contain *.arazzo.yaml, *.arazzo.json or *.arazzo.yml")
        } ?: contractFilePathsFrom(state.configFilePath, ".ralraro") { source ->
            source.testContracts.filter {
                it.path.endsWith("arazzo.yaml") || it.path.endsWith("arazzo.json") || it.path.endsWith(
                        "arazzo.yml"
                    )
            }
        }
            .map { it.path }
            .firstOrNull()
            ?: throw ContractException("None of the tests contain *.arazzo.yaml, *.arazzo.json or *.arazzo.yml")
    }

    /**
     * A ContractException while loading config is logged and the run continues without config, so
     * the report uses a default RalraroConfig; any other failure exits.
     */
    private fun loadConfig(): RalraroConfig? {
        try {
            return loadRalraroConfigOrNull(state.configFilePath)
        } catch (exception: ContractException) {
            logger.log(exceptionCauseMessage(exception))
            return null
        } catch (throwable: Throwable) {
            // exitWithMessage never hands back a value, so this branch produces no config.
            exitWithMessage(exceptionCauseMessage(throwable))
        }
    }
}
