/*
 * Builds the dynamic tests for one Arazzo spec and publishes the coverage report once they have
 * all run. arazzoContractTests either takes the file and document already bound on the settings,
 * or it resolves a spec path and parses it. streamTests then finds the input file, binds the file,
 * document and spec on the shared settings, orders the workflows and hands them to InputFileTests.
 * Each executed test becomes a record that goes to the hooks and into results, which report()
 * reads after all tests. The companion reads the current thread's settings through a ThreadLocal.
 */
package io.ralraro.arazzo.internal.flow

import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.async.ArazzoDocument
import io.ralraro.arazzo.internal.report.ArazzoTestResultRecord
import io.ralraro.arazzo.internal.report.CoverageReporter
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigOrNull
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.exitWithMessage
import java.io.File
import java.util.stream.Stream
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
open class ArazzoContractTests {
    private val state: WorkflowSettings = WorkflowSettings(contextHolder)
    private val startedAt: Long = System.currentTimeMillis()
    private val results: MutableList<ArazzoTestResultRecord> = mutableListOf()
    /**
     * Must stay after state, because loadConfig reads state.workingDirectory and Kotlin runs
     * property initializers in declaration order.
     */
    private val config: RalraroConfig? = loadConfig()

    fun arazzoContractTests(): Stream<DynamicTest> {
        val bound = state.useProvidedDocument
        // A document already bound on the settings skips path resolution, parsing and the
        // existence check.
        if (bound) return streamTests(state.arazzoFile, state.document)
        val specFilePath = resolveSpecPath()
        val arazzoFile = File(specFilePath)
        if (!arazzoFile.exists()) throw RuntimeException("Spec file not found at ${arazzoFile.absolutePath}")
        return streamTests(arazzoFile, ArazzoDocument.SpecValidator.parse(arazzoFile))
    }

    private fun streamTests(arazzoFile: File, arazzoDocument: ArazzoDocument): Stream<DynamicTest> {
        // Without an explicit input file, "<spec name>_input.json" next to the spec is used
        val siblingPath = arazzoFile.canonicalFile.parentFile.resolve("${arazzoFile.nameWithoutExtension}_input.json").canonicalPath
        // ARAZZO_INPUT_FILE overrides the sibling path; e.g. /specs/order.arazzo.yaml gives
        // /specs/order.arazzo_input.json, since only the last extension is dropped.
        val inputFile = File(Flags.getStringValue(ARAZZO_INPUT_FILE) ?: siblingPath)
        if (!inputFile.exists()) throw ContractException("Input file not found at ${inputFile.absolutePath}")
        val spec = arazzoDocument.toSpec()
        // Bound before the tests are created so report() can read the document and spec from the
        // settings.
        state.bind(arazzoFile, arazzoDocument, spec)
        val orderedWorkflows = WorkflowOrderer(spec.workflows).sort()
        // The callback runs once per executed test, and the hooks see each record before it is
        // added to results.
        return InputFileTests(orderedWorkflows, inputFile).createTests { input: InputContext, execution: ExecutionResult, testName: String ->
            val record = ArazzoTestResultRecord(input, execution, testName)
            onEachListener(state.hooks) { it.onExecute(record.toHookTestRecord()) }
            results.add(record)
        }
    }

    @AfterAll
    fun report() {
        try {
            CoverageReporter(
                arazzoDocument = state.document,
                spec = state.spec,
                config = config ?: RalraroConfig(),
                results = results,
                startedAt = startedAt,
                finishedAt = System.currentTimeMillis(),
                hooks = state.hooks
            ).publishReports()
        } finally {
            // In finally so the hooks get onEnd even when publishing the reports throws.
            onEachListener(state.hooks) { it.onEnd() }
        }
    }

    private fun resolveSpecPath(): String {
        val specFilePaths = state.specFilePaths
        val isProvidedContractFilePath = specFilePaths != null

        // Explicit paths are comma-separated and the first Arazzo file wins, e.g.
        // "a.yaml,b.arazzo.yaml" gives "b.arazzo.yaml". No match throws instead of falling back to
        // .ralraro.
        if (isProvidedContractFilePath) return specFilePaths.orEmpty()
            .split(",")
            .firstOrNull { it.endsWith("arazzo.yaml") || it.endsWith("arazzo.json") || it.endsWith("arazzo.yml") }
            ?: throw ContractException("None of the contract paths contain *.arazzo.yaml, *.arazzo.json or *.arazzo.yml")

        // Without explicit paths, the first Arazzo file among the test contracts in .ralraro is
        // used.
        return contractFilePathsFrom(state.workingDirectory, ".ralraro") { source ->
            source.testContracts.filter { it.path.endsWith("arazzo.yaml") || it.path.endsWith("arazzo.json") || it.path.endsWith("arazzo.yml") }
        }
            .map { it.path }
            .firstOrNull()
            ?: throw ContractException("None of the tests contain *.arazzo.yaml, *.arazzo.json or *.arazzo.yml")
    }

    /**
     * A ContractException is logged and yields null, which report() replaces with a default
     * RalraroConfig; any other throwable goes to exitWithMessage.
     */
    private fun loadConfig(): RalraroConfig? {
        return try {
            loadRalraroConfigOrNull(state.workingDirectory)
        } catch (e: ContractException) {
            logger.log(exceptionCauseMessage(e)); null
        } catch (e: Throwable) {
            exitWithMessage(exceptionCauseMessage(e))
        }
    }

    companion object {
        const val ARAZZO_INPUT_FILE: String = "ARAZZO_INPUT_FILE"
        const val ARAZZO_VALIDATE: String = "ARAZZO_VALIDATE"
        internal const val ARAZZO_HOST: String = "ARAZZO_HOST"
        internal const val ARAZZO_PORT: String = "ARAZZO_PORT"
        internal const val ARAZZO_ASYNC_URL: String = "ARAZZO_ASYNC_URL"
        internal const val SERVER_URL_INDEX: String = "SERVER_URL_INDEX"
        internal const val SERVER_NAME: String = "SERVER_NAME"
        /**
         * Each thread gets its own WorkflowSettings, created on its first get, and the accessors
         * below read the current thread's instance.
         */
        internal val contextHolder: ThreadLocal<WorkflowSettings> = ThreadLocal.withInitial { WorkflowSettings() }

        fun lookup(key: String): String? = contextHolder.get()?.values?.get(key)
        val serverUrlIndex: Int?
            get() = contextHolder.get()?.serverUrlIndex
        val host: String?
            get() = contextHolder.get()?.host
        val asyncUrl: String?
            get() = contextHolder.get()?.asyncUrl
        val skippedSteps: Set<String>
            get() = contextHolder.get()?.skippedSteps.orEmpty()
        val serverName: String?
            get() = contextHolder.get()?.serverName
    }
}
