/*
 * Maps a protocol key to its enum entry by exact key match, throwing IllegalArgumentException when
 * none matches.
 */
package io.ralraro.async.internal.execution.operation

import io.ralraro.license.core.RalraroProtocol

internal fun findProtocol(protocolKey: String): RalraroProtocol {
    return RalraroProtocol.entries.find { it.key == protocolKey }
        ?: throw IllegalArgumentException("Unknown ralraro protocol: $protocolKey")
}
