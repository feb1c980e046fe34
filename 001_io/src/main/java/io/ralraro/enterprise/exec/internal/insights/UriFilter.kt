/*
 * Filters endpoint strings against either an allowlist of exact URIs or an allowlist of host
 * names. An empty list allows everything. Endpoints that cannot be parsed, are not http or https,
 * or lack a host are rejected.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.linter.internal.gitconfig.stripUserInfo
import java.net.URI

fun isUriAllowed(endpoint: String, allowed: List<URI>): Boolean {
    if (allowed.isEmpty()) return true
    // The URI constructor throws on bad syntax, and runCatching turns that into a rejection.
    val uri = runCatching { URI(endpoint) }.getOrNull() ?: return false
    if (!uri.isHttp() || uri.host == null) return false
    val normalized = uri.stripUserInfo() ?: return false
    // Matching is exact string equality, so any difference in case, port or trailing slash fails.
    return allowed.any { it.toString() == normalized.toString() }
}

fun isHostAllowed(endpoint: String, allowedHosts: List<String>): Boolean {
    if (allowedHosts.isEmpty()) return true
    val uri = runCatching { URI(endpoint) }.getOrNull() ?: return false
    if (!uri.isHttp()) return false
    val host = uri.host ?: return false
    // Host comparison is case-sensitive and ignores the port.
    return allowedHosts.any { it == host }
}

private fun URI.isHttp(): Boolean =
    scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)

// Returns null when the URI cannot be normalized.
fun configuredEndpoint(uri: URI, value: String): ConfiguredEndpoint? {
    val normalized = uri.stripUserInfo() ?: return null
    return ConfiguredEndpoint(normalized.toString(), value)
}
