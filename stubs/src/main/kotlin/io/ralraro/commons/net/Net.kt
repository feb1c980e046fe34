// Stand-in for the missing shared library: io.ralraro.commons.net (createHttpClient, proxySelector)
// (written from its callers).
package io.ralraro.commons.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.http.Url
import java.net.ProxySelector

/** The JVM's proxy selector (honours -Dhttp(s).proxyHost, -Dhttp.nonProxyHosts and -Djava.net.useSystemProxies). */
fun proxySelector(): ProxySelector = ProxySelector.getDefault() ?: ProxySelector.of(null)

/**
 * A Ktor client (CIO engine) that allows per-request timeouts and goes through the proxy named by the
 * https.proxyHost/https.proxyPort (else http.proxyHost/http.proxyPort) system properties, if any.
 */
fun createHttpClient(): HttpClient = HttpClient(CIO) {
    install(HttpTimeout)
    expectSuccess = false
    engine {
        configuredProxyUrl()?.let { proxy = ProxyBuilder.http(Url(it)) }
    }
}

private fun configuredProxyUrl(): String? {
    for (scheme in listOf("https", "http")) {
        val host = System.getProperty("$scheme.proxyHost")?.takeIf { it.isNotBlank() } ?: continue
        val port = System.getProperty("$scheme.proxyPort")?.toIntOrNull() ?: if (scheme == "https") 443 else 80
        return "http://$host:$port"
    }
    return null
}
