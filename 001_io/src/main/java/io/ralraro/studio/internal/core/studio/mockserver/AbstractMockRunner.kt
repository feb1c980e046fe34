package io.ralraro.studio.internal.core.studio.mockserver

import io.ralraro.core.RalraroConfig
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.loadRalraroConfigOrDefault
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.config.SseService
import io.ralraro.studio.internal.core.studio.config.StudioApiConfig
import io.ralraro.studio.internal.core.studio.config.coverage.ApiCoverageListener
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.FileWatcher2
import io.ralraro.studio.internal.core.studio.events.TempFileStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardWatchEventKinds
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs one mock of a studio session. Subclasses build and stop the mock itself (of type M); this
 * class keeps its state, restarts it when its specification changes on disk, and counts a
 * request served (reset) as activity for idle checks.
 */
abstract class AbstractMockRunner<C : StudioApiConfig, M>(
    protected val name: String,
    protected val config: C,
    protected val service: SseService,
    protected val sessionId: String,
    protected val eventPublisher: EventPublisher,
    protected val coverageListener: ApiCoverageListener,
    protected val fileStore: TempFileStore,
    protected val fileWatcher: FileWatcher2,
    protected val configFilePath: String = getConfigFilePath(),
) : MockHandle {
    protected val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /** The ralraro config the mock runs with, read when the runner is built. */
    protected val ralraroConfig: RalraroConfig = loadRalraroConfigOrDefault(configFilePath)

    /** A working directory of this runner for data the mock writes. */
    protected val dataDirectory: String by lazy { Files.createTempDirectory("studio-mock-$name").toFile().canonicalPath }

    @Volatile
    private var mock: M? = null

    @Volatile
    private var running = false

    @Volatile
    private var startFailure: Throwable? = null

    @Volatile
    private var lastActivity: Long = System.currentTimeMillis()

    private val stopped = CountDownLatch(1)

    private val specFile: File = config.contractFile.canonicalFile

    abstract override val baseUrl: String

    /** Builds and starts the mock; it is running when this returns. */
    protected abstract fun createMock(): M

    protected abstract fun stopMock(mock: M)

    /** Settings the mock reads globally, set just before it is built. */
    protected open fun configure() {}

    /** Removes log files the mock wrote; nothing by default. */
    protected open fun deleteLogDirectory() {}

    fun config(): StudioApiConfig = config

    fun contractFile(): File = config.contractFile

    fun ralraroConfig(): RalraroConfig = ralraroConfig

    /** The session (workspace) the mock belongs to. */
    fun workspace(): String = sessionId

    override val isRunning: Boolean get() = running

    override val failure: Throwable? get() = startFailure

    override val lastActivityAt: Long get() = lastActivity

    override fun start() {
        try {
            configure()
            mock = createMock()
            running = true
            lastActivity = System.currentTimeMillis()
            watchSpecification()
        } catch (e: Throwable) {
            startFailure = e
            throw e
        }
    }

    @Synchronized
    override fun stop() {
        running = false
        runCatching { fileWatcher.unwatch(specFile) }
        try {
            mock?.let(::stopMock)
        } finally {
            mock = null
            deleteLogDirectory()
            stopped.countDown()
        }
    }

    override fun awaitStop(timeoutMs: Long): Boolean = stopped.await(timeoutMs, TimeUnit.MILLISECONDS)

    /** Counts a served request as activity, so the idle timer starts again. */
    fun reset() {
        lastActivity = System.currentTimeMillis()
    }

    private fun watchSpecification() {
        if (!specFile.isFile) return
        runCatching { fileWatcher.watchFiles(listOf(specFile)) }
            .onFailure { logger.debug(it, "Could not watch ${specFile.path}") }
        fileWatcher.addListener { file, kind ->
            if (!running || file.canonicalFile != specFile || kind == StandardWatchEventKinds.ENTRY_DELETE) return@addListener
            restart()
        }
    }

    /**
     * A changed specification is served by a new mock; coverage counts start again from the new
     * specification. A failing restart leaves the mock stopped and records the failure.
     */
    @Synchronized
    private fun restart() {
        if (!running) return
        try {
            mock?.let(::stopMock)
            mock = createMock()
            coverageListener.refresh()
        } catch (e: Throwable) {
            mock = null
            running = false
            startFailure = e
            logger.log(e, "Failed to restart mock server $name")
        }
    }
}
