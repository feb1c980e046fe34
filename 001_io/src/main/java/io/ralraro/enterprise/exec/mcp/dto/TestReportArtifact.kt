/*
 * Describes one test report as a Jackson-mapped value. It records where the CTRF and HTML files
 * are, which specifications and specification types it covered, its test, passed, failed and
 * skipped counts, and the evidence for each operation as nested TestOperationEvidence records.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The class-level NON_NULL setting drops null properties of this class when it is written. It does
 * not reach into the nested TestOperationEvidence, whose nullable counts follow that class's own
 * inclusion settings.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class TestReportArtifact(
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
    val specificationTypes: List<String>,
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
    val operations: List<TestOperationEvidence>
)
