/*
 * Lists the statuses of a config generation run as lowercase wire strings.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonValue

enum class McpConfigGenerationStatus(private val wireValue: String) {
    CREATED("created"),
    ERROR("error");

    /**
     * JsonValue makes Jackson emit the wire string instead of the enum constant name.
     */
    @JsonValue
    fun toWireValue(): String = wireValue
}
