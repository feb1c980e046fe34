/*
 * Builds structured lint-server log records as JSON objects. Each record has a fixed header of
 * timestamp, level, service, component and event, plus extra fields drawn from a fixed list of
 * allowed keys. create is the only way to get an instance: it rejects unknown components, blank
 * events and unknown field keys, then copies the fields in the order of the allowed list. As a
 * result, key order in the output does not depend on the caller's map. toLogString renders the
 * same object as single-line JSON.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import io.ralraro.core.log.LogMessage
import io.ralraro.core.utilities.toValue
import io.ralraro.core.value.JSONObjectValue
import java.time.Instant

class LogMessages private constructor(
    private val value: JSONObjectValue,
) : LogMessage {
    override fun toJSONObject(): JSONObjectValue = value

    override fun toLogString(): String =
        objectWriter.writeValueAsString(value.toNativeValue())

    companion object {
        // Indentation is turned off so that each record stays on a single log line.
        private val objectWriter = ObjectMapper()
            .writer()
            .without(SerializationFeature.INDENT_OUTPUT)

        // The order of this list sets the order of the extra keys in every record.
        private val allowedFields = listOf(
            "requestId",
            "specId",
            "method",
            "route",
            "status",
            "code",
            "outcome",
            "durationMs",
            "stage",
            "reportCount",
            "attempt",
            "retryDelayMs",
            "configHost",
            "port",
            "scheme",
            "exceptionType",
            "stackTrace",
            "errorMessage",
        )

        private val allowedComponents = setOf("server", "http", "config", "insights")

        fun create(
            level: LogLevel,
            component: String,
            event: String,
            fields: Map<String, Any?> = emptyMap(),
            timestamp: Instant = Instant.now(),
        ): LogMessages {
            require(component in allowedComponents) { "Unsupported lint-server log component." }
            require(event.isNotBlank()) { "Lint-server log event must not be blank." }
            // A map with any key not in the list is rejected as a whole rather than filtered.
            require(fields.keys.all(allowedFields::contains)) { "Unsupported lint-server log field." }

            val jsonObject = linkedMapOf<String, Any?>(
                "timestamp" to timestamp.toString(),
                "level" to level.name,
                "service" to "lint-server",
                "component" to component,
                "event" to event,
            )
            // Fields whose value is null are skipped, so passing a key with null leaves it out
            // instead of writing a JSON null.
            allowedFields.forEach { key -> fields[key]?.let { jsonObject[key] = it } }

            return LogMessages(toValue(jsonObject)!! as JSONObjectValue)
        }
    }
}
