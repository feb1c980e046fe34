/*
 * Checks, extracts and writes correlation values in message entries, using the header or payload
 * location from a CorrelationId. Extraction reads the value from the entry's headers (shaped by
 * headersPattern) or its payload. Matching compares that value with a given one. Injection writes
 * a value back at the same key. When extraction fails, the pattern itself is checked to see
 * whether the key could exist there.
 */
package io.ralraro.async.core.correlation

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.lookup.HeaderExtractor
import io.ralraro.async.core.lookup.PathResolver
import io.ralraro.async.core.lookup.PayloadExtractor
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

data class CorrelationIdPattern(
    val correlationId: CorrelationId,
    val headersPattern: Pattern,
    val payloadPattern: Pattern,
) {
    companion object {
        /**
         * The extractors and resolver live in the companion, so one set is shared by every
         * instance.
         */
        private val headerExtractor = HeaderExtractor()
        private val payloadExtractor = PayloadExtractor()
        private val correlationChecker = PathResolver()

        // Returns the value, or passes the failure (with a correlationId cause added) to onFailure
        private inline fun <T> ReturnValue<T>.foldValue(onFailure: (Result.Failure) -> T): T {
            if (this is ReturnFailure) {
                val failure = this.toFailure()
                return onFailure(
                    failure.copy(
                        causes = listOf(
                            Result.FailureCause(
                                "Failed to check for correlationId: ${failure.message}",
                                failure.cause
                            )
                        )
                    )
                )
            }
            return this.value
        }
    }

    fun matchCorrelation(value: Value, entry: MessageEntry, resolver: Resolver): Result {
        // foldValue is inline, so this lambda's return exits matchCorrelation. If extraction fails
        // but the schema resolves the key, the match counts as a success; otherwise the failure is
        // returned with its added correlation cause.
        val expectedCorrelation = extractCorrelationValue(entry, resolver).foldValue { failure ->
            return if (isValid(resolver)) Result.Success() else failure
        }

        // Relies on Value equality, so values must match in type and content, not only in how they
        // display.
        return if (expectedCorrelation == value) Result.Success()
        else Result.Failure("Expected ${expectedCorrelation.displayableValue()} to be equal to ${value.displayableValue()}")
    }

    fun injectCorrelation(value: Value, entry: MessageEntry, resolver: Resolver): MessageEntry = when (correlationId.locationType) {
        // Headers are first extracted through headersPattern, then the value is injected at the
        // key. The result must come back as a JSON object to be turned into the entry's header
        // map.
        CorrelationLocation2.HEADER -> entry.copy(
            headers = entry.extractHeaders(headersPattern, resolver)
                .let { payloadExtractor.inject(it, correlationId.key, value) }
                .let(::parseJsonMap)
        )
        // Payload injection needs no conversion, because the injector's result replaces the
        // payload as is.
        CorrelationLocation2.PAYLOAD -> entry.copy(
            payload = payloadExtractor.inject(entry.payload, correlationId.key, value)
        )
    }

    fun extractCorrelationValue(entry: MessageEntry, resolver: Resolver): ReturnValue<Value> =
        runCatching {
            val correlationIdKey = correlationId.key
            when(correlationId.locationType) {
                CorrelationLocation2.HEADER -> headerExtractor.extract(entry.extractHeaders(headersPattern, resolver), correlationIdKey)
                CorrelationLocation2.PAYLOAD -> headerExtractor.extract(entry.payload, correlationIdKey)
            }
        }.map { HasValue(it) }.getOrElse { HasException(it) }

    /**
     * Resolves the key against the pattern for the location, not against message data, so it tells
     * whether the schema can hold the correlation field.
     */
    fun isValid(resolver: Resolver): Boolean = when (correlationId.locationType) {
        CorrelationLocation2.HEADER -> correlationChecker.resolve(headersPattern, correlationId.key, resolver)
        CorrelationLocation2.PAYLOAD -> correlationChecker.resolve(payloadPattern, correlationId.key, resolver)
    }.isSuccessful()

    private fun parseJsonMap(value: Value): Map<String, Any> {
        // A non-object value fails here with IllegalArgumentException before any parsing.
        require(value is JSONObjectValue) { "Expected JSON object, got ${value.displayableType()}" }
        // The !! on each value throws NullPointerException if the parsed JSON has a null field;
        // keys are turned into strings.
        return ObjectMapper().readValue(value.toStringLiteral(), Map::class.java)!!
            .mapKeys { (key, _) -> key.toString() }
            .mapValues { (_, v) -> v!! }
    }
}
