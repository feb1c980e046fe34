/*
 * Runs one Arazzo workflow test through the JUnit Platform launcher and keeps its per-run results
 * in a temporary file store. runWorkflowTest builds a WorkflowEventPublisher whose two callbacks
 * write hook records and context diagrams into the store under the run id, installs the workflow
 * settings, then executes WorkflowTest. getTestData and getContextDiagrams later read those
 * entries back, using the same keys the callbacks wrote.
 */
package io.ralraro.studio.internal.core.studio.asynctest

import io.ralraro.arazzo.WorkflowTest
import io.ralraro.arazzo.external.HookTestRecord
import io.ralraro.arazzo.external.parseArazzoFromFile
import io.ralraro.arazzo.external.setWorkflowTestSettings
import io.ralraro.core.RalraroConfig
import io.ralraro.core.configFilePath
import io.ralraro.studio.internal.settings.StudioSettings
import io.ralraro.studio.internal.core.studio.services.ProjectSessions
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.TempFileStore
import io.ralraro.studio.internal.core.studio.dto.ContextDiagram
import io.ralraro.studio.internal.core.studio.dto.SpecMetadata
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.WorkflowStepDTO
import io.ralraro.studio.internal.core.studio.dto.WorkflowTestDataRequest
import io.ralraro.studio.internal.core.studio.dto.WorkflowTestRequest

import java.io.Closeable
import java.io.File

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.Launcher
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory

/**
 * options is handed to every TestAbortListener this runner creates, and configPath is passed on to
 * the workflow test settings; close holds no resources and does nothing.
 */
class WorkflowTestRunner(
    private val context: EventPublisher,
    private val store: TempFileStore,
    private val projectPath: String,
    private val options: StopCondition,
    private val configPath: String = configFilePath
) : Closeable {

    fun runWorkflowTest(
        runId: String,
        request: WorkflowTestRequest
    ) {
        val workflowPath = File(request.path)
        // The two callbacks bind runId, so every record and diagram from this run lands under that
        // run's entries in store.
        val publisher = WorkflowEventPublisher(
            sourceName = runId,
            outputDirectory = workflowPath,
            eventWriter = context,
            streamName = projectPath,
            recordHandler = { record -> recordHookResult(runId, record) },
            contextHandler = { workflow, mermaid -> saveContextDiagram(runId, workflow, mermaid) }
        )

        val callUser = StudioSettings.currentUser()
        // Only the project session name is trimmed, so a current user with surrounding spaces
        // stays a separate label; with both names "dev" the set leaves one label.
        val archUser = ProjectSessions.forProject(projectPath).userName().trim()
        // Blank names and the local placeholder user are not passed on
        val users = listOf(callUser, archUser).filter { user -> user.isNotBlank() && user != "local-user" }.toSet()
        // The settings, including the publisher that feeds the store, are installed before the
        // launch, which is the order these calls run in.
        setWorkflowTestSettings(request.path, listOf(publisher), sourceNameToBaseUrl = request.servers, labels = users, configFilePath = configPath)
        runJUnitTests(runId)
    }

    private fun runJUnitTests(runId: String) {
        val launcher: Launcher = LauncherFactory.create()
        val request = LauncherDiscoveryRequestBuilder.request()
            .selectors(DiscoverySelectors.selectClass(WorkflowTest::class.java))
            .build()
        // A new listener is created for each run and carries the run id together with the stop
        // options.
        val listener: TestExecutionListener = TestAbortListener(runId, options)
        launcher.registerTestExecutionListeners(listener)
        launcher.discover(request)
        launcher.execute(request)
    }

    fun loadWorkflowSteps(file: File, config: RalraroConfig): SpecMetadata<WorkflowStepDTO> {
        // Each parsed Arazzo contributes one DTO per step, tagged with its workflowId, and the
        // results are flattened into one list in parse order.
        val steps = parseArazzoFromFile(file, config).flatMap { arazzo ->
            arazzo.steps.map { step -> WorkflowStepDTO(step.stepId, arazzo.workflowId, step.specificationType) }
        }
        return SpecMetadata(steps, "")
    }

    fun getTestData(runId: String, request: WorkflowTestDataRequest): List<TestData>? {
        // Workflow "login" with step "s1" gives the key "login-s1", the same key recordHookResult
        // builds from a hook record.
        val key = listOf(request.workflow, request.step).joinToString("-")
        return store.readEntry(runId, key, ::readTestData)
    }

    fun getContextDiagrams(runId: String): List<ContextDiagram>? {
        // Every diagram of a run is saved under this single fixed key, so a run has one diagram
        // entry rather than one per workflow.
        return store.readEntry(runId, "CONTEXT-DIAGRAMS", ::readContextDiagrams)
    }

    private fun recordHookResult(runId: String, record: HookTestRecord) {
        store.saveEntry(runId, listOf(record.workflow, record.step).joinToString("-"), TestData(record), ::encodeTestData)
    }

    private fun saveContextDiagram(runId: String, workflow: String, mermaid: String) {
        store.saveEntry(runId, "CONTEXT-DIAGRAMS", ContextDiagram(workflow, mermaid), ::encodeContextDiagram)
    }

    override fun close() = Unit

    /**
     * Entries are written one item at a time, but they are decoded here as a nullable list of
     * items.
     */
    private fun readTestData(file: File): List<TestData>? = Json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(TestData.serializer()).nullable, file.readText())

    private fun readContextDiagrams(file: File): List<ContextDiagram>? = Json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(ContextDiagram.serializer()).nullable, file.readText())

    private fun encodeTestData(data: TestData): String = Json.encodeToString(TestData.serializer(), data)

    private fun encodeContextDiagram(diagram: ContextDiagram): String = Json.encodeToString(ContextDiagram.serializer(), diagram)
}
