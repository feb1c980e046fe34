package io.ralraro.async.internal.messages

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.internal.pathing.PatternPathResolver
import io.ralraro.async.internal.pathing.ValueLookup
import io.ralraro.async.internal.pathing.ValueUpdater
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

/**
 * Bundles where the correlation ID lives with the header and payload patterns used to read, write
 * and check optionality at that location.
 */
data class CorrelationIdPattern(
    private val correlationId: CorrelationId,
    private val headersPattern: Pattern,
    private val payloadPattern: Pattern
) {
    val correlationConfig: CorrelationId
        get() = this.correlationId
    val headersMatcher: Pattern
        get() = headersPattern
    val payloadMatcher: Pattern
        get() = payloadPattern

    /**
     * Match the given value against the correlation ID resolved from the message.
     * If the correlation ID cannot be resolved and it is optional, the match succeeds.
     */
    fun matchCorrelationId(value: Value, message: MessageValue, resolver: Resolver): Result {
        val returnValue = resolveCorrelationValue(message, resolver)
        // foldFailure is inline, so this return exits matchCorrelationId directly. A failed lookup
        // passes only when isCorrelationPresent reports the location as optional; otherwise the
        // wrapped failure is returned.
        val resolvedValue = returnValue.foldFailure { matchFailure ->
            return if (isCorrelationPresent(resolver)) Result.Success() else matchFailure
        }
        // Compared with Value equality. The message's resolved ID is reported as the expected
        // side.
        return if (resolvedValue == value) {
            Result.Success()
        } else {
            Result.Failure("Expected ${resolvedValue.displayableValue()} to be equal to ${value.displayableValue()}")
        }
    }

    /**
     * Set the given value as the correlation ID at the configured location of the message.
     */
    fun applyCorrelationId(value: Value, message: MessageValue, resolver: Resolver): MessageValue {
        return when (correlationId.locationType) {
            CorrelationSource.HEADER -> {
                // Headers are read through matchHeaders, as in resolveCorrelationValue, so the
                // write path sees the same header view as the read path.
                val headers: JSONObjectValue = message.matchHeaders(headersPattern, resolver)
                val finalHeaders = valueUpdater.update(
                    headers,
                    correlationId.locationName,
                    value,
                )
                // copyWith takes headers as a plain map, so the updated object goes through
                // parseJsonObject, which throws if the update did not yield a JSON object.
                return message.copyWith(headers = parseJsonObject(finalHeaders))
            }

            CorrelationSource.PAYLOAD -> {
                val values: Value = message.payload
                val finalValue = valueUpdater.update(
                    value = values,
                    path = correlationId.locationName,
                    newValue = value,
                )
                return message.copyWith(payload = finalValue)
            }
        }
    }

    /**
     * Resolve the correlation ID value from the message.
     */
    fun resolveCorrelationValue(message: MessageValue, resolver: Resolver): ReturnValue<Value> {
        // Any exception from header matching or the lookup becomes HasException instead of
        // propagating.
        return runCatching {
            val locationName: String = correlationId.locationName
            val values: Value = when (correlationId.locationType) {
                CorrelationSource.HEADER -> message.matchHeaders(headersPattern, resolver)
                CorrelationSource.PAYLOAD -> message.payload
            }
            valueLookup.lookup(values, locationName)
        }.map { HasValue(it) }.getOrElse { HasException(it) }
    }

    /**
     * Check if the correlation ID location is optional in the pattern
     * @param resolver The resolver to use for pattern resolution
     * @return `true` if the correlation ID is optional, `false` otherwise.
     */
    fun isCorrelationPresent(resolver: Resolver): Boolean {
        // Header paths resolve against the headers pattern and payload paths against the payload
        // pattern.
        val resolution = when (correlationId.locationType) {
            CorrelationSource.HEADER -> {
                patternPathResolver.resolve(headersPattern, correlationId.locationName, resolver)
            }
            CorrelationSource.PAYLOAD -> {
                patternPathResolver.resolve(payloadPattern, correlationId.locationName, resolver)
            }
        }

        // Returns the optional flag, so true means the ID may be absent.
        return resolution.isOptional
    }

    /**
     * Parse the specified `Value` as a json object literal
     * @throws IllegalArgumentException if the value is not a JSONObjectValue
     */
    private fun parseJsonObject(value: Value): Map<String, Any> {
        require(value is JSONObjectValue) { "Expected JSON object, got ${value.displayableType()}" }
        // Round-trips through JSON text, with a new ObjectMapper on every call.
        val javaObject: Map<*, *>  = ObjectMapper().readValue(value.toStringLiteral(), MutableMap::class.java)!!
        val result = mutableMapOf<String, Any>()
        // Keys are stringified. A JSON null field value fails the !! with NullPointerException.
        javaObject.forEach { (key, value) ->
            result["$key"] = value!!
        }
        return result
    }

    companion object {
        /**
         * These helpers are shared by all instances.
         */
        private val valueLookup = ValueLookup()
        private val valueUpdater = ValueUpdater()
        private val patternPathResolver = PatternPathResolver()

        /**
         * Unwrap the value from a ReturnValue or execute [onFailure] if it is a failure
         */
        private inline fun <T> ReturnValue<T>.foldFailure(
            onFailure: (Result.Failure) -> T
        ): T {
            return when (this) {
                is ReturnFailure -> {
                    val matchFailure = toFailure()
                    val cause = matchFailure.cause
                    // Replaces any existing causes with a single one whose text is prefixed,
                    // keeping the original cause.
                    val failure = matchFailure.copy(
                        causes = listOf(Result.FailureCause("Failed to check for correlationId: ${matchFailure.message}", cause)),
                    )
                    onFailure(failure)
                }

                else -> this.value
            }
        }
    }
}
