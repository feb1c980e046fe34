/*
 * Runs an Arazzo workflow mock inside the shared AbstractMockRunner lifecycle. configure writes
 * host, port, server URLs and user labels into global workflow mock settings through
 * setWorkflowMockSettings. createMock builds and starts a WorkflowMock from the config's spec
 * file, with settings as its listener. stopMock closes it. baseUrl always includes the configured
 * port, even 0, whereas AsyncMockRunner then returns an empty string.
 */
package io.ralraro.studio.internal.core.studio.mockserver

import io.ralraro.arazzo.external.WorkflowMock
import io.ralraro.arazzo.external.setWorkflowMockSettings
import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.FileWatcher2 as FileWatcher
import io.ralraro.studio.internal.core.studio.events.TempFileStore
import io.ralraro.studio.internal.core.studio.config.RestApiConfig
import io.ralraro.studio.internal.core.studio.config.coverage.ApiCoverageListener
import io.ralraro.studio.internal.core.studio.config.coverage.WorkflowMockSettings
import io.ralraro.studio.internal.core.studio.services.ProjectSessions
import io.ralraro.studio.internal.settings.StudioSettings

class WorkflowMockRunner(
    name: String,
    config: RestApiConfig,
    private val settings: WorkflowMockSettings,
    coverage: ApiCoverageListener,
    eventPublisher: EventPublisher,
    tempFileStore: TempFileStore,
    fileWatcher: FileWatcher,
    basePath: String,
    label: String,
) : AbstractMockRunner<RestApiConfig, WorkflowMock>(name, config, settings, basePath, eventPublisher, coverage, tempFileStore, fileWatcher, configFilePath = label) {

    override fun configure() {
        // Labels are the default host and the trimmed project user name collected into a set, so a
        // repeated value appears once; e.g. host "" and user " dev " give {"dev"}.
        setWorkflowMockSettings(
            host = ANY_ADDRESS,
            port = (config() as RestApiConfig).port,
            sourceNameToBaseUrl = (config() as RestApiConfig).servers,
            // Blank labels and the placeholder local user are not reported
            labels = listOf(
                StudioSettings.defaultHost(),
                ProjectSessions.forProject(workspace()).userName().trim()
            ).filter { it.isNotBlank() && it != "local-user" }.toSet()
        )
    }

    /**
     * No input file is passed, and NoOpShutdownRegistrar leaves ending the mock to stopMock.
     */
    override fun createMock(): WorkflowMock = WorkflowMock(
        specFile = (config() as RestApiConfig).specFile(),
        inputFile = null,
        listeners = listOf(settings),
        shutdownRegistrar = NoOpShutdownRegistrar
    ).also { it.start() }

    /**
     * Ends the mock with close rather than a stop call.
     */
    override fun stopMock(mock: WorkflowMock) {
        mock.close()
    }

    /**
     * Includes the configured port.
     */
    override val baseUrl: String
        get() = "http://0.0.0.0:${(config() as RestApiConfig).port}"
}
