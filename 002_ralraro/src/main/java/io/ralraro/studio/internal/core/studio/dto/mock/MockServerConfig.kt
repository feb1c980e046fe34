/*
 * Checks a serializable mock-server setup before use and returns a copy with a resolved port.
 * Validation runs in a fixed order (port, spec file, server URIs), and the first failure stops it.
 * Port checks and free-port selection go through PortUtils.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import io.ralraro.studio.internal.core.studio.ports.PortUtils
import kotlinx.serialization.Serializable
import java.io.File
import java.net.URI

@Serializable
data class MockServerConfig(
    val specPath: String,
    val port: Int = 0,
    val servers: Map<String, String>? = null,
    val inMemoryBroker: Boolean = false,
    val brokerType: String? = null
) {
    /**
     * runCatching turns each getOrThrow failure, and any exception thrown inside, into a failed
     * Result. A successful Result holds a copy, and the receiver is left unchanged.
     */
    fun validate(portRange: String?): Result<MockServerConfig> {
        return runCatching {
            // A port of 0 means a free port is picked instead
            val validPort = getValidFreePort(port.takeIf { it != 0 }, portRange).getOrThrow()
            val validSpecPath = getValidSpecFilePath().getOrThrow()
            val validServers = validateServers().getOrThrow()

            copy(
                specPath = validSpecPath,
                port = validPort,
                servers = validServers
            )
        }
    }

    /**
     * A null port means none was given, so a free one is picked within portRange. For example, -1
     * is not null, so it reaches the range check and fails.
     */
    private fun getValidFreePort(givenPort: Int?, portRange: String?): Result<Int> {
        if (givenPort == null) {
            return Result.success(PortUtils.findFreePort(portRange))
        }

        if (givenPort !in 0..65535) {
            return Result.failure(IllegalArgumentException("Invalid port number: $givenPort"))
        }

        if (!PortUtils.isPortFree(givenPort)) {
            return Result.failure(IllegalArgumentException("Port $givenPort is already in use. Leave the port blank to get a random free port."))
        }

        return Result.success(givenPort)
    }

    /**
     * On success this returns the path unchanged; it only confirms the file exists and is
     * readable.
     */
    private fun getValidSpecFilePath(): Result<String> {
        val file = File(specPath)
        if (!file.exists()) {
            return Result.failure(IllegalArgumentException("File does not exist: $specPath"))
        }

        if (!file.canRead()) {
            return Result.failure(IllegalArgumentException("Cannot read file: $specPath"))
        }

        return Result.success(specPath)
    }

    /**
     * Because the lambda is inline, the return exits this method at the first bad entry. A URI
     * with no explicit port reports -1, so it fails the range check. A malformed URI throws, and
     * validate's runCatching catches it.
     */
    private fun validateServers(): Result<Map<String, String>?> {
        if (servers == null) {
            return Result.success(servers)
        }

        servers.values.forEach {
            val port = URI(it).port

            if (port !in 0..65535) {
                return Result.failure(IllegalArgumentException("Invalid port number: $port"))
            }

            if (!PortUtils.isPortFree(port)) {
                return Result.failure(IllegalArgumentException("Port $port is already in use"))
            }
        }
        return Result.success(servers)
    }

}
