package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonValue

/** Status of a test run, serialized as its wire value. */
enum class McpTestStatus(private val wireValue: String) {
    PASSED("passed"),
    FAILED("failed"),
    INCOMPLETE("incomplete"),
    ERROR("error");

    /**
     * Jackson writes the wire value, so PASSED becomes "passed", not the constant name.
     */
    @JsonValue
    fun toWireValue(): String = wireValue
}
