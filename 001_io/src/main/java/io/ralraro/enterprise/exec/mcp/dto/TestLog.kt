/*
 * Summarizes a test log with an optional path and a flag that marks it as truncated.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The path is written as an explicit null when absent, because field-level ALWAYS inclusion
 * overrides a mapper that drops nulls.
 */
data class TestLog(
    @param:JsonProperty("summary") @field:JsonProperty("summary") val summary: String,
    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @param:JsonProperty("path") @field:JsonProperty("path") val path: String?,
    @param:JsonProperty("truncated") @field:JsonProperty("truncated") val truncated: Boolean,
)
