/*
 * Lists the outcomes of config validation as lowercase wire strings.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonValue

enum class McpConfigValidationStatus(private val wireValue: String) {
    VALID("valid"),
    INVALID("invalid"),
    ERROR("error");

    /**
     * JsonValue makes Jackson write the wire string, not the constant name.
     */
    @JsonValue
    fun toWireValue(): String = wireValue
}
