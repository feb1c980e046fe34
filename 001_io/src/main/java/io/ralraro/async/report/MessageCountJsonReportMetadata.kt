/*
 * Carries one topic's actual and expected message counts as strings, mapped by Jackson to fixed
 * JSON names.
 */
package io.ralraro.async.report

import com.fasterxml.jackson.annotation.JsonProperty

data class MessageCountJsonReportMetadata(
    @JsonProperty("topic")
    val topic: String,

    @JsonProperty("actualMessageCount")
    val actualMessageCount: String,

    @JsonProperty("expectedMessageCount")
    val expectedMessageCount: String,
)
