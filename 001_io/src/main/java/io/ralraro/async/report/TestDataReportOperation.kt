/*
 * Records one named operation's result, timing and channel for a JSON test-data report, with
 * Jackson binding each field to a fixed property name.
 */
package io.ralraro.async.report

import com.fasterxml.jackson.annotation.JsonProperty

data class TestDataReportOperation(
    @JsonProperty("name")
    val name: String,

    @JsonProperty("duration")
    val duration: Long,

    @JsonProperty("testResult")
    val testResult: String,

    @JsonProperty("channel")
    val channel: String,

    @JsonProperty("replyChannel")
    val replyChannel: String? = null,

    @JsonProperty("message")
    val message: String? = null,

    @JsonProperty("replyMessage")
    val replyMessage: String? = null,

    @JsonProperty("action")
    val action: String,

    @JsonProperty("specFileName")
    val specFileName: String,
)
