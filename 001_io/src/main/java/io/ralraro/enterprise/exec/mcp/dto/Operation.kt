/*
 * Groups the operation kinds, each of which exposes a protocol name.
 */
package io.ralraro.enterprise.exec.mcp.dto

sealed interface Operation {
    val protocol: String
}
