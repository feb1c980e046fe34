/*
 * Builds dynamic Arazzo contract tests and reports on them: it finds Arazzo spec files, loads each
 * with its sibling input file and per-spec settings, and turns each into a stream of dynamic
 * tests. While those tests run, step and workflow callbacks append records to instance lists. The
 * @AfterAll report hands these lists to CoverageReportGenerator. PER_CLASS lifecycle keeps one
 * instance, so the lists filled by arazzoContractTests and the callbacks are still there when
 * report runs. The companion holds an inheritable thread-local TestRunContext, which supplies
 * connection details, tags and flags to any caller.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.report.ArazzoReportSpecSource
import io.ralraro.arazzo.internal.report.ArazzoTestResultRecord
import io.ralraro.arazzo.internal.report.ArazzoWorkflowOutput
import io.ralraro.arazzo.internal.report.CoverageReportGenerator
import io.ralraro.arazzo.internal.step.ArazzoSpecLoader
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigOrNull
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.Flags
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.license.core.Executor
import java.io.File
import java.util.stream.Stream
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
open class ArazzoContractTests {
    /**
     * Declared before config because loadConfig reads context.baseDirectory, and property
     * initializers run in declaration order.
     */
    private val context = TestRunContext(threadContext)
    private val startedAt: Long = System.currentTimeMillis()
    /**
     * Filled by recordStep as each step runs and handed to the report as its operations.
     */
    private val executedSteps: MutableList<ArazzoTestResultRecord> = mutableListOf()
    private val workflowResults: MutableList<ArazzoWorkflowOutput> = mutableListOf()
    private val config = loadConfig()
    /**
     * Replaced on each arazzoContractTests call; an empty list makes report skip generation.
     */
    private val specs: MutableList<ExecutedArazzoSpec> = mutableListOf()

    @BeforeAll
    fun setup() {
        RalraroLifecycle.initialize(Executor.PROGRAMMATIC)
    }

    @AfterAll
    fun report() {
        // The finally block runs onEnd for every listener, even after the early returns or a
        // failure while publishing.
        try {
            if (specs.isEmpty()) return
            // Steps that never ran (e.g. refused by the licence check) leave no rows to report.
            if (executedSteps.isEmpty()) return logger.log("No steps executed")

            if (specs.size > 1) {
                logger.log("Generating combined Arazzo workflow report for ${specs.size} specifications.")
            }

            // Each loaded spec becomes one report source; endedAt is read now, after all dynamic
            // tests have finished.
            CoverageReportGenerator(
                config = config,
                workflows = specs.map { spec ->
                    ArazzoReportSpecSource(
                        specId = spec.id,
                        feature = spec.feature,
                        specDisplayName = spec.displayName,
                        specification = spec.specification
                    )
                },
                startedAt = startedAt,
                endedAt = System.currentTimeMillis(),
                hooks = context.listeners,
                operations = executedSteps,
                outcomes = workflowResults
            ).publishReports()
        } finally {
            context.listeners.onEachListener { it.onEnd() }
        }
    }

    fun arazzoContractTests(): Stream<DynamicTest> {
        // Specs are loaded before anything is cleared, so a spec that fails to load throws and
        // leaves the previous specs and workflow results untouched.
        val loadedSpecs = getArazzoTestSpecPaths().map(::loadExecutedArazzoSpec)
        specs.clear()
        workflowResults.clear()
        specs.addAll(loadedSpecs)

        if (loadedSpecs.size > 1) {
            logger.log("Found ${loadedSpecs.size} Arazzo specifications.")
        }

        // Streams are joined in spec order, e.g. three specs give concat(concat(a, b), c); with no
        // specs reduceOrNull yields null and an empty stream is returned.
        return loadedSpecs.map(::buildTests).reduceOrNull { acc, stream -> Stream.concat(acc, stream) } ?: Stream.empty()
    }

    companion object {
        /**
         * Child threads inherit the parent's context; a thread with nothing set gets a fresh
         * default TestRunContext from initialValue.
         */
        private val threadContext = object : InheritableThreadLocal<TestRunContext>() {
            public override fun initialValue(): TestRunContext = createDefaultContext()

            protected fun createDefaultContext(): TestRunContext = TestRunContext()
        }

        /**
         * Exposes the same thread-local that instances and the static getters read, so other code
         * can set or replace the context.
         */
        val threadContextLocal: InheritableThreadLocal<TestRunContext> get() {
            return threadContext
        }

        fun getPort(): Int? {
            // The safe call covers a context explicitly set to null; an unset thread gets the
            // default context instead.
            return threadContext.get()?.port
        }

        fun getHost(): String? {
            return threadContext.get()?.host
        }

        fun getAuthToken(): String? {
            return threadContext.get()?.authToken
        }

        fun getBaseUrl(): String? {
            return threadContext.get()?.baseUrl
        }

        fun getTags(): Set<String> {
            return threadContext.get()?.tags ?: emptySet()
        }

        /**
         * A flag in the thread context wins; Flags is consulted only when the context has no value
         * for the key.
         */
        fun getFlagValue(key: String): String? {
            return threadContext.get()?.flags?.get(key) ?: Flags.getStringValue(key)
        }

        /**
         * Both sources are kept, blanks dropped and duplicates merged, e.g. context "a" and
         * property "a" give ["a"], context " " and property "b" give ["b"].
         */
        fun getFlagValues(key: String): List<String> {
            val threadContextFlag = threadContext.get()?.flags?.get(key)
            val systemPropertyFlag = Flags.getStringValue(key)

            return listOfNotNull(threadContextFlag, systemPropertyFlag)
                .filter { it.isNotBlank() }
                .distinct()
        }

        /**
         * Matching is by suffix, so "orders.arazzo.yaml" and plain "arazzo.json" both qualify.
         */
        private fun filterArazzoContracts(contractSource: ContractSource): List<ContractSourceEntry> {
            return contractSource.testContracts.filter {
                it.path.endsWith("arazzo.yaml") || it.path.endsWith("arazzo.json") || it.path.endsWith("arazzo.yml")
            }
        }
    }

    private fun loadConfig(): RalraroConfig {
        // A missing config file gives defaults, a ContractException is logged and also gives
        // defaults, and any other error ends the run through exitWithMessage.
        return try {
            loadRalraroConfigOrNull(context.baseDirectory) ?: RalraroConfig()
        } catch (e: ContractException) {
            logger.log(exceptionCauseMessage(e))
            RalraroConfig()
        } catch (e: Throwable) {
            exitWithMessage(exceptionCauseMessage(e))
        }
    }

    private fun buildTests(spec: ExecutedArazzoSpec): Stream<DynamicTest> {
        val specification = SpecificationLoader(spec.feature.steps).sortByDependencies()
        // The callbacks capture this spec, so every step and workflow record carries its id and
        // display name.
        return DynamicTestBuilder(specification, spec.inputFile, spec.settings).streamTests(
            stepCallback = { inputContext, executionResult, fileNameWithoutExtension ->
                recordStep(spec, inputContext, executionResult, fileNameWithoutExtension)
            },
            workflowCallback = { inputContext, workflow, resultMap ->
                recordWorkflowResult(spec, inputContext, workflow, resultMap)
            }
        )
    }

    private fun recordStep(
        spec: ExecutedArazzoSpec,
        inputContext: InputContext,
        executionResult: ExecutionResult,
        fileNameWithoutExtension: String
    ) {
        ArazzoTestResultRecord(
            inputContext = inputContext,
            executionResult = executionResult,
            testDescription = fileNameWithoutExtension,
            specId = spec.id,
            specDisplayName = spec.displayName
        ).also { result ->
            context.listeners.onEachListener { it.onExecute(result.toHookTestRecord(executionResult)) }
            executedSteps.add(result)
        }
    }

    private fun recordWorkflowResult(
        spec: ExecutedArazzoSpec,
        inputContext: InputContext,
        workflow: ArazzoWorkflow,
        resultMap: Map<String, Any?>
    ) {
        workflowResults.add(
            ArazzoWorkflowOutput(
                specPath = spec.id,
                workflowId = workflow.workflowId,
                inputContextName = inputContext.contextName,
                resultMap = resultMap
            )
        )
    }

    internal fun loadExecutedArazzoSpec(specPath: String): ExecutedArazzoSpec {
        // Canonicalising resolves relative paths and "..", so the input file and the spec id are
        // derived from one absolute location.
        val specFile = File(specPath).canonicalFile
        if (!specFile.exists()) {
            throw RuntimeException("Spec file not found at ${specFile.absolutePath}")
        }

        // A missing spec raises a RuntimeException, while a missing input file raises a
        // ContractException.
        val inputFile = resolveInputFile(specFile)
        if (!inputFile.exists()) {
            throw ContractException("Input file not found at ${inputFile.absolutePath}")
        }

        val settings = ArazzoSettings.forSpec(config, specFile)
        return createExecutedSpec(
            specFile = specFile,
            inputFile = inputFile,
            loader = ArazzoSpecLoader.loadValidated(specFile, settings, inputFile),
            settings = settings
        )
    }

    // Inputs for a spec live next to it in <spec name>_input.json
    private fun resolveInputFile(specFile: File): File {
        // nameWithoutExtension drops only the last extension, e.g. /x/orders.arazzo.yaml resolves
        // to /x/orders.arazzo_input.json.
        return specFile.parentFile.resolve("${specFile.nameWithoutExtension}_input.json")
    }

    private fun createExecutedSpec(
        specFile: File,
        inputFile: File,
        loader: ArazzoSpecLoader,
        settings: ArazzoSettings
    ): ExecutedArazzoSpec {
        val feature = loader.toSpecification()
        // Because the id is the canonical path, one file reached through different relative paths
        // gets one id; displayName for orders.arazzo.yaml is "orders.arazzo".
        return ExecutedArazzoSpec(
            id = specFile.canonicalPath,
            specFile = specFile,
            inputFile = inputFile.canonicalFile,
            displayName = specFile.nameWithoutExtension,
            feature = feature,
            specification = loader,
            settings = settings
        )
    }

    internal fun getArazzoTestSpecPaths(): List<String> {
        // Explicit contract paths are a comma-separated string with entries kept untrimmed, e.g.
        // "a.arazzo.yaml,b.yaml" keeps only "a.arazzo.yaml"; if paths are given but none match,
        // this throws rather than falling back.
        val testPathList = context.contractPaths?.let { contractPaths ->
            contractPaths.split(",")
                .filter { it.endsWith("arazzo.yaml") || it.endsWith("arazzo.json") || it.endsWith("arazzo.yml") }
                .let { arazzoFiles ->
                if (arazzoFiles.isEmpty()) {
                    throw ContractException("None of the contract paths contain *.arazzo.yaml, *.arazzo.json or *.arazzo.yml")
                } else {
                    arazzoFiles
                }
            }
        } ?: contractFilePathsFrom(context.baseDirectory, ".ralraro") { contractSource ->
            filterArazzoContracts(contractSource)
        }.map(ContractPathData::path).let { testPaths ->
            if (testPaths.isEmpty()) {
                // This check covers only the .ralraro fallback, which is used when no contract
                // paths were given.
                throw ContractException("None of the tests contain *.arazzo.yaml, *.arazzo.json or *.arazzo.yml")
            } else {
                testPaths
            }
        }
        return testPathList
    }
}
