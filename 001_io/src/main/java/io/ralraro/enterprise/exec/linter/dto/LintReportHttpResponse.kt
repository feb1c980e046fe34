/*
 * Carries the outcome of linting one specification: its id and path, a result string, an optional
 * maturity, and the SARIF report.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

/**
 * sarifReport is a JsonNode, so the report's JSON passes through as a tree with no typed model;
 * maturity is nullable but has no default, unlike the optional request fields.
 */
data class LintReportHttpResponse @JsonCreator constructor(
    @param:JsonProperty("specId")
    @field:JsonProperty("specId")
    val specId: String,
    @param:JsonProperty("specPath")
    @field:JsonProperty("specPath")
    val specPath: String,
    @param:JsonProperty("result")
    @field:JsonProperty("result")
    val result: String,
    @param:JsonProperty("maturity")
    @field:JsonProperty("maturity")
    val maturity: String?,
    @param:JsonProperty("sarifReport")
    @field:JsonProperty("sarifReport")
    val sarifReport: JsonNode
)
