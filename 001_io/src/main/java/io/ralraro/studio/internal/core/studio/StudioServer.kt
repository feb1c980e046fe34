/*
 * Starts an embedded Netty server for Studio when constructed and tears it down in close. The
 * engine is built when the field is initialised but only started at the end of init. A busy port
 * therefore throws before any listener or import path is registered. Init then registers the
 * license listener, adds the studio directory as a gRPC import path, starts the engine without
 * blocking and prints the URL. Close removes the listener, shuts down StudioServices, drops the
 * import path and stops the engine.
 */
package io.ralraro.studio.internal.core.studio

import io.ktor.server.application.Application
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ralraro.grpc.support.GrpcUtils
import io.ralraro.license.core.LicenseResolver
import io.ralraro.studio.internal.settings.StudioSettings
import io.ralraro.studio.internal.core.studio.license.LicenseUsageListener
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.core.studio.util.getServerHost
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

class StudioServer(
    private val studioDir: File,
    settings: StudioSettings,
    host: String = DEFAULT_HOST,
    port: Int = DEFAULT_PORT,
    proxyUrl: String? = null,
) : Closeable {
    /**
     * Not started here; its application block delegates to setupStudio with the studio directory,
     * settings and proxy URL.
     */
    private val engine: NettyApplicationEngine =
        embeddedServer(Netty, port = port, host = host) {
            configureApplication(settings, proxyUrl, this)
        }

    private val licenseListener = LicenseUsageListener()

    init {
        // Must stay first: if it throws, nothing has been registered or started yet.
        checkPortAvailable(host, port)
        LicenseResolver.registerUtilizationListener(licenseListener)
        GrpcUtils.addImportPath(studioDir)
        engine.start(wait = false)
        val displayHost = if (host == DEFAULT_HOST) DEFAULT_DISPLAY_HOST else host
        println()
        println("Ralraro Studio is running on http://${getServerHost(displayHost)}:$port/_ralraro/studio, press Ctrl+C to stop")
    }

    override fun close() {
        LicenseResolver.deregisterUtilizationListener(licenseListener)
        println("Stopping Studio Services...")
        StudioServices.shutdown()
        GrpcUtils.removeImportPath(studioDir)
        println("Stopping Ralraro Studio...")
        // Allows up to five seconds for requests to finish before forcing the stop.
        engine.stop(gracePeriodMillis = 5000, timeoutMillis = 5000)
    }

    // Binds a throwaway socket so an occupied port is reported before the server starts
    private fun checkPortAvailable(host: String, port: Int) {
        try {
            val addr = InetAddress.getByName(host)
            ServerSocket().use { s ->
                s.reuseAddress = true
                s.bind(InetSocketAddress(addr, port))
            }
        } catch (e: IOException) {
            // Any IOException, including an unresolvable host from getByName, is reported as the
            // port being in use.
            throw Exception("Port $port is already in use on host $host", e)
        }
    }

    private fun configureApplication(
        settings: StudioSettings,
        proxyUrl: String?,
        application: Application
    ) {
        application.setupStudio(studioDir, settings, proxyUrl)
    }

    companion object {
        const val DEFAULT_PORT = 9000
        const val DEFAULT_HOST = "0.0.0.0"
        const val DEFAULT_DISPLAY_HOST = "localhost"
    }
}
