/*
 * Checks mock listener endpoints for pairs of different source types that would bind the same port
 * on overlapping addresses, and throws a ContractException listing every such pair.
 * reportConflicts removes duplicates and passes the list to findConflicts, which compares each
 * unordered pair once. isSameBindAddress decides overlap by normalizing both hosts and checking
 * the wildcard and loopback sets. With no conflicts the call returns without effect.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.core.pattern.ContractException

object ListenerConflictDetector {
    fun reportConflicts(endpoints: List<MockListenerEndpoint>) {
        // distinct relies on data class equality, so an endpoint listed twice cannot yield the
        // same conflicting pair twice.
        val conflicts = findConflicts(endpoints.distinct())
        if (conflicts.isEmpty()) return

        val lines = buildList {
            add("Mock listener conflicts detected:")
            conflicts.forEach { (first, second) ->
                add("- ${first.describeType()} and ${second.describeType()} overlap at ${first.host}:${first.port} and ${second.host}:${second.port}")
            }
            add("Configure distinct bind addresses or ports.")
        }
        throw ContractException(lines.joinToString("\n"))
    }

    private fun findConflicts(endpoints: List<MockListenerEndpoint>): List<Pair<MockListenerEndpoint, MockListenerEndpoint>> {
        val conflicts = mutableListOf<Pair<MockListenerEndpoint, MockListenerEndpoint>>()
        // Dropping the first index + 1 entries compares each pair once; endpoints of the same type
        // never conflict, even on an identical host and port.
        endpoints.forEachIndexed { index, endpoint ->
            endpoints.drop(index + 1).forEach { other ->
                if (endpoint.type != other.type &&
                    endpoint.port == other.port &&
                    isSameBindAddress(endpoint.host, other.host)
                ) {
                    conflicts.add(endpoint to other)
                }
            }
        }
        return conflicts
    }

    private fun isSameBindAddress(first: String, second: String): Boolean {
        val normalizedFirst = normalizeHost(first)
        val normalizedSecond = normalizeHost(second)
        // Exact matches after normalizing cover cases such as "[::1]" and "::1", or "LocalHost."
        // and "localhost".
        if (normalizedFirst == normalizedSecond) return true
        // A wildcard bind address overlaps with every other address
        if (normalizedFirst in WILDCARD_HOSTS || normalizedSecond in WILDCARD_HOSTS) return true
        return normalizedFirst in LOOPBACK_HOSTS && normalizedSecond in LOOPBACK_HOSTS
    }

    /**
     * Strips IPv6 brackets and trailing dots and lowercases, so differently written forms of one
     * host compare equal.
     */
    private fun normalizeHost(host: String): String {
        return host.trim()
            .removePrefix("[")
            .removeSuffix("]")
            .trimEnd('.')
            .lowercase()
    }

    private val WILDCARD_HOSTS = setOf("0.0.0.0", "::", "")
    private val LOOPBACK_HOSTS = setOf("localhost", "127.0.0.1", "::1")
}
