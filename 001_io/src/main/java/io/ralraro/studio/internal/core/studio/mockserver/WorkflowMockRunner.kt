package io.ralraro.studio.internal.core.studio.mockserver

import io.ralraro.arazzo.external.WorkflowMock
import io.ralraro.arazzo.external.setWorkflowMockSettings
import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.runtime.FileWatcher
import io.ralraro.studio.internal.core.studio.events.TempFileStore
import io.ralraro.studio.internal.core.studio.config.RestApiConfig
import io.ralraro.studio.internal.core.studio.config.coverage.ApiCoverageListener
import io.ralraro.studio.internal.core.studio.config.coverage.WorkflowMockSettings
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.settings.StudioSettings

class WorkflowMockRunner(
    name: String,
    config: RestApiConfig,
    settings: WorkflowMockSettings,
    coverage: ApiCoverageListener,
    eventPublisher: EventPublisher,
    tempFileStore: TempFileStore,
    fileWatcher: FileWatcher,
    basePath: String,
    label: String,
) : AbstractMockRunner(name, config, settings, basePath, eventPublisher, coverage, tempFileStore, fileWatcher, label = label) {

    override fun configure() {
        // Binds on all interfaces at the configured port. Coverage client labels drop blank names
        // and "local-user", and the set collapses duplicates.
        setWorkflowMockSettings(
            host = "0.0.0.0",
            port = (config() as RestApiConfig).port,
            ralraroConfigFile = (config() as RestApiConfig).ralraroConfigFile(),
            // Blank labels and the placeholder local user are not reported
            apiCoverageClientLabels = listOf(
                StudioSettings.defaultHost(),
                StudioServices.forWorkspace(workspace()).userName().trim()
            ).filter { it.isNotBlank() && it != "local-user" }.toSet()
        )
    }

    /**
     * Started before being returned, so callers always receive a running mock. No overlay is ever
     * applied.
     */
    override fun createMock(): WorkflowMock = WorkflowMock(
        arazzoSpecPath = (config() as RestApiConfig).specFile(),
        arazzoSpecOverlayPath = null,
        specConfigs = listOf(contractFile()),
        shutdownRegistrar = NoOpShutdownRegistrar
    ).also { it.start() }

    override fun stopMock(mock: WorkflowMock) {
        mock.close()
    }

    /**
     * No port is included.
     */
    override val baseUrl: String
        get() = "http://0.0.0.0"
}
