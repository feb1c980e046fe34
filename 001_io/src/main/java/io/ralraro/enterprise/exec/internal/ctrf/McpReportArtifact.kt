/*
 * Holds one report's summary for JSON exchange: its role and protocol, the CTRF and HTML paths as
 * plain strings, the specifications, pass, fail and skip counts, and per-operation evidence.
 */
package io.ralraro.enterprise.exec.internal.ctrf

import com.fasterxml.jackson.annotation.JsonProperty

import io.ralraro.enterprise.exec.mcp.dto.TestOperationEvidence

/**
 * Each property carries JsonProperty on both the constructor parameter and the backing field, so
 * Jackson uses one key for a property when it builds the object through the constructor and when
 * it writes the field out.
 */
data class McpReportArtifact(
    @param:JsonProperty("role")
    @field:JsonProperty("role")
    val role: String,
    @param:JsonProperty("protocol")
    @field:JsonProperty("protocol")
    val protocol: String,
    @param:JsonProperty("ctrfPath")
    @field:JsonProperty("ctrfPath")
    val ctrfPath: String,
    @param:JsonProperty("htmlPath")
    @field:JsonProperty("htmlPath")
    val htmlPath: String,
    @param:JsonProperty("specifications")
    @field:JsonProperty("specifications")
    val specifications: List<String>,
    @param:JsonProperty("specificationTypes")
    @field:JsonProperty("specificationTypes")
    val specificationTypes: List<String> = emptyList(),
    @param:JsonProperty("tests")
    @field:JsonProperty("tests")
    val tests: Int,
    @param:JsonProperty("passed")
    @field:JsonProperty("passed")
    val passed: Int,
    @param:JsonProperty("failed")
    @field:JsonProperty("failed")
    val failed: Int,
    @param:JsonProperty("skipped")
    @field:JsonProperty("skipped")
    val skipped: Int,
    @param:JsonProperty("operations")
    @field:JsonProperty("operations")
    val operations: List<TestOperationEvidence> = emptyList(),
)
