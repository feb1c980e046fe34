/*
 * Jackson serializes these status values as their lowercase wire strings, so UNCHANGED becomes
 * "unchanged".
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonValue

enum class McpConfigDependencyStatus(private val wireValue: String) {
    ADDED("added"),
    UNCHANGED("unchanged"),
    ERROR("error");

    @JsonValue
    fun toWireValue(): String = wireValue
}
