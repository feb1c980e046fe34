/*
 * Runs the lint HTTP server and blocks until the engine stops. A refresh scheduler over the
 * working-directory config store is started first, and an insights delivery lane is built for the
 * engine module. When start returns or fails, the scheduler is stopped and the lane shut down. A
 * startup failure is logged twice and then rethrown.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.auth0.jwk.JwkProvider
import io.ralraro.license.core.LicenseV3
import java.nio.file.Path

internal class LintServer(
    private val port: Int,
    val config: LintServerStartupSettings,
    private val license: LicenseV3,
) {
    private val outcomes = ServerInstance()
    /**
     * JWK providers are built from the issuer JWKS URLs only when JWT settings exist. Otherwise
     * the map is empty.
     */
    val jwkProviders: Map<String, JwkProvider> =
        config.jwt?.let { JwksProviders.createJwkProviders(it.issuerJwksUrls) }.orEmpty()

    private val authRegistry = ConfigStore()
    /**
     * The repository directory is the absolute form of the process working directory.
     */
    private val fileSource = RepoConfigRefresher(store = authRegistry, repoDir = Path.of("").toAbsolutePath())
    private val lifecycle = RefreshScheduler(fileSource)

    fun start() {
        EventLog.logInfo("server", "server.starting", mapOf("port" to port))

        // The lane is created outside the try block, so the finally block can always shut it down.
        val deliveryLane = InsightsPublisher(
            readinessProbe = LintBatchPublisher(),
            license = license,
            retryPolicy = config.insightsRetryPolicy,
            capacityBytes = config.maxPendingReportBytes,
        )

        try {
            lifecycle.start()

            // wait = true keeps start blocked until the engine stops, so the finally block runs
            // only at shutdown.
            createEngine(
                port = port,
                tls = config.tls,
                module = {
                    val transportScheme = if (config.tls == null) "http" else "https"
                    it.configure(
                        port = port,
                        scheme = transportScheme,
                        refresher = fileSource,
                        settings = config.jwt,
                        jwkProviders = jwkProviders,
                        specUris = config.allowedConfigRepoUrls,
                        specNames = config.allowedSpecDownloadHosts,
                        license = license,
                        insights = deliveryLane,
                        server = outcomes,
                        lintService = LintBatchService(config.maxSpecSizeCodePoints)
                    )
                },
            ).start(wait = true)
        } catch (error: Throwable) {
            // An info entry records the exception type, and a separate error entry carries the
            // throwable itself.
            EventLog.logInfo(
                "server",
                "server.start_failed",
                mapOf("port" to port, "outcome" to "failure", "exceptionType" to error::class.java.name),
            )
            EventLog.logError(
                "server",
                "server.start_failed",
                mapOf("port" to port, "outcome" to "failure"),
                error,
            )
            // The original error is rethrown after logging, so callers still see the failure.
            throw error
        } finally {
            // Cleanup runs after both normal exit and failure, and the scheduler stops before the
            // delivery lane shuts down.
            lifecycle.stop()
            deliveryLane.shutdown()
        }
    }
}
