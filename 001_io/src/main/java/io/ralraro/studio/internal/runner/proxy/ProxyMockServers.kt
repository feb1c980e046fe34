/*
 * Keeps the live proxy and its backing mock running together and rebuilds the mock on demand.
 * start brings up the mock before the proxy that forwards to it. reload and close replace or stop
 * the servers, and start, reload and close are synchronized so none of them interleave. startMock
 * parses the consumed specifications, reads their example files and binds an HttpStub to the host
 * and port of the proxy's target URL.
 */
package io.ralraro.studio.internal.runner.proxy

import io.ralraro.core.Feature
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.consoleLog
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.mock.ScenarioStub
import io.ralraro.proxy.Proxy
import io.ralraro.stub.HttpStub
import io.ralraro.stub.RalraroConfigSource
import io.ralraro.stub.implicitDirsForSpecifications
import io.ralraro.stub.stubDataFor
import java.io.Closeable
import java.io.File
import java.net.URI

/**
 * The live proxy's servers: the recording proxy of the config's proxy section, and one mock of the
 * specifications the proxy consumes, served at the proxy's target URL so that the proxy forwards
 * to it. [reload] restarts the mock with the specifications and examples as they are on disk.
 */
class ProxyMockServers(private val ralraroConfig: RalraroConfig, private val host: String) : Closeable {
    /**
     * Throws IllegalStateException at construction when the config has no proxy section.
     */
    private val proxyConfig = checkNotNull(ralraroConfig.proxyConfig) { "Missing proxy config" }
    private var proxy: Proxy? = null
    private var mock: HttpStub? = null

    @Synchronized
    fun start() {
        mock = startMock()
        val port = proxyConfig.port ?: DEFAULT_PROXY_PORT
        proxy = Proxy(
            host = proxyConfig.host ?: host,
            port = port,
            targetBaseURL = proxyConfig.targetUrl,
            outputDirectory = proxyConfig.outputDirectory,
            timeoutInMilliseconds = proxyConfig.timeoutInMilliseconds,
        )
        consoleLog("Proxy server is running on http://${proxyConfig.host ?: host}:$port, forwarding to ${proxyConfig.targetUrl}")
    }

    @Synchronized
    fun reload() {
        consoleLog("Change detected, reloading the mocks...")
        // The old mock is closed first, so the new one can bind the same target port.
        mock?.close()
        mock = startMock()
    }

    @Synchronized
    override fun close() {
        proxy?.close()
        proxy = null
        mock?.close()
        mock = null
    }

    private fun startMock(): HttpStub? {
        val specifications = proxyConfig.mockSpecifications()
        // With no consumed specifications no mock starts, and reload and close find mock null.
        if (specifications.isEmpty()) return null
        // A blank target URL falls back to the bound host on port 9001.
        val target = URI(proxyConfig.targetUrl.ifBlank { "http://$host:$DEFAULT_MOCK_PORT" })
        val features = specifications.map { parseContractFileToFeature(it, ralraroConfig) }
        // An example whose stub data cannot be built is logged and skipped rather than failing the
        // start or reload.
        val expectations = features.flatMap { feature -> examplesOf(feature).mapNotNull { stub ->
            runCatching { stubDataFor(feature, stub) }.onFailure { consoleLog("Skipping example ${stub.filePath}: ${it.message}") }.getOrNull()
        } }
        return HttpStub(
            features = features,
            rawHttpStubs = expectations,
            host = target.host ?: host,
            port = target.port.takeIf { it > 0 }
                ?: runCatching { target.toURL().defaultPort }.getOrNull()?.takeIf { it > 0 }
                ?: DEFAULT_MOCK_PORT,
            log = ::consoleLog,
            ralraroConfigSource = RalraroConfigSource.fromConfig(ralraroConfig),
        )
    }

    /**
     * Reads only .json files directly inside each implicit example directory, in name order; an
     * unreadable directory lists nothing, and a bad file is logged and skipped.
     */
    private fun examplesOf(feature: Feature): List<ScenarioStub> =
        implicitDirsForSpecifications(File(feature.path), ralraroConfig).flatMap { dir ->
            dir.listFiles().orEmpty().filter { it.extension == "json" }.sortedBy { it.name }.mapNotNull { file ->
                runCatching { ScenarioStub.readFromFile(file) }.onFailure { consoleLog("Skipping example ${file.path}: ${it.message}") }.getOrNull()
            }
        }

    companion object {
        private const val DEFAULT_PROXY_PORT = 9000
        private const val DEFAULT_MOCK_PORT = 9001
    }
}
