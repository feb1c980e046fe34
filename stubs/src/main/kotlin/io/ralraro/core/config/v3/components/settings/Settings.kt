// Stand-in for the missing shared library: io.ralraro.core.config.v3.components.settings.TestSettings,
// MockSettings (written from their callers).
package io.ralraro.core.config.v3.components.settings

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import io.ralraro.core.ResiliencyTestSuite

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class TestSettings(
    val resiliencyTests: ResiliencyTestSuite? = null,
    val validateResponseValues: Boolean? = null,
    val timeoutInMilliseconds: Long? = null,
    val strictMode: Boolean? = null
)

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class MockSettings(
    val generative: Boolean? = null,
    val delayInMilliseconds: Long? = null,
    val startTimeoutInMilliseconds: Long? = null,
    val strictMode: Boolean? = null
)
