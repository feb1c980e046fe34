/*
 * Binds one message section of an example, leaving out null fields when written. It also reports
 * whether the section may be imported.
 */
package io.ralraro.async.example

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.core.Result

@JsonInclude(JsonInclude.Include.NON_NULL)
data class ExternalisedExamplePayload(
    @JsonProperty("topic") val topic: String,
    @JsonProperty("payload") val payload: Any,
    @JsonProperty("headers") val headers: Map<String, Any> = emptyMap(),
    @JsonProperty("key") val key: Any? = null,
) {
    /**
     * Any non-null key fails, and the failure carries "key" as its last argument.
     */
    fun importability(): Result = when (key) {
        null -> Result.Success()
        else -> Result.Failure("Message key can only be used in external examples.", null, "key")
    }
}
