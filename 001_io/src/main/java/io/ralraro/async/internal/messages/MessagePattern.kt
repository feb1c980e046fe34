/*
 * Checks incoming messages against header, payload and optional key patterns, builds outgoing
 * messages from named examples or from the patterns, and compares two message contracts for
 * backward compatibility. Matching parses the payload through a lazily built value strategy,
 * checks headers, payload and key together, and compares against an example only when all three
 * pass. Generation resolves substitutions in the example's key, payload and headers, then binds a
 * correlation id. Avro and JSON schema payloads are matched and generated through their delegate
 * pattern, while compatibility checks and substitution use the declared payload pattern.
 */
package io.ralraro.async.internal.messages

import com.fasterxml.jackson.databind.ObjectMapper

import io.ralraro.async.internal.avro.AvroPattern
import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.async.internal.pattern.jsonschema.JsonSchemaPattern
import io.ralraro.core.MismatchMessages
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.matchers.MatcherEngine
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.core.substitution.SubstitutionImpl
import io.ralraro.core.utilities.toValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.enterprise.matching.ExactMatcherEngine

/**
 * As a data class, equality, hashCode and copy cover only the six constructor properties; the two
 * lazy fields below are rebuilt per instance and play no part in them.
 */
data class MessagePattern(val name: String, val headersPattern: Pattern, val payloadPattern: Pattern, val examples: List<MessageExample>, val correlationIdPattern: CorrelationIdPattern? = null, val keyPattern: Pattern? = null) {

    /**
     * Built on first use by matchResponse and then reused for the life of this instance.
     */
    private val matcherEngine: MatcherEngine by lazy {
        createMatcherEngine()
    }

    /**
     * Built from the declared payload pattern rather than the unwrapped delegate; it parses
     * incoming payloads and converts messages for generateValue and toMessageRecord.
     */
    private val messageHandler: ValueStrategy by lazy { createMessageHandler(this) }

    // Avro and JSON schema payloads are matched and generated through their delegate pattern
    private fun unwrapPayloadPattern(): Pattern = when (payloadPattern) {
        is AvroPattern -> payloadPattern.delegate
        is JsonSchemaPattern -> payloadPattern.delegate
        else -> payloadPattern
    }

    /**
     * Headers, payload and key are all checked before any result is returned, so one failure
     * report can list every part that failed; the example is consulted only when all three pass.
     */
    fun matchMessage(message: MessageValue, resolver: Resolver, example: MessageExample? = null): Result {
        val headers: JSONObjectValue = message.matchHeaders(headersPattern, resolver)

        val payload: Value = try {
            messageHandler.evaluate(message, resolver)
        } catch (f: Exception) {
            // A payload that cannot be parsed becomes a failed result instead of an exception, and
            // a null exception message gives an empty detail.
            return Result.Failure("Failed to parse payload: ${f.message.orEmpty()}")
        }

        val headersMatchResult = headersPattern.matches(headers, resolver).breadCrumb("headers")
        val payloadMatchResult = unwrapPayloadPattern().matches(payload, resolver).breadCrumb("payload")
        val correlationMatchResult: Result = matchKey(message, resolver)

        // For example, if headers fail but payload and key pass, fromFailures receives a list
        // holding only the header failure.
        if (headersMatchResult is Result.Failure || payloadMatchResult is Result.Failure || correlationMatchResult is Result.Failure) {
            return Result.Failure.fromFailures(listOf(headersMatchResult, payloadMatchResult, correlationMatchResult).filterIsInstance<Result.Failure>())
        }

        return if (example != null) {
            matchResponse(example, payload, headers, resolver)
        } else {
            Result.Success()
        }
    }

    /**
     * First runs the structural match with no example, then parses headers and payload again and
     * compares each to the example's values with exact-match-else-type, stopping at the first
     * failure.
     */
    fun matchExchange(message: MessageValue, resolver: Resolver, example: MessageExample): Result {
        val messageMatchResult = matchMessage(message, resolver)
        if (!messageMatchResult.isSuccess()) return messageMatchResult

        val headers: JSONObjectValue = message.matchHeaders(headersPattern, resolver)

        val payload: Value = try {
            messageHandler.evaluate(message, resolver)
        } catch (f: Exception) {
            return Result.Failure("Failed to parse payload: ${f.message.orEmpty()}")
        }

        // Headers are compared before payload, so a message wrong in both reports only the header
        // mismatch.
        val headersResult = matchValue(example.headersValue, headers, resolver)
        if (!headersResult.isSuccess()) return headersResult

        val payloadResult = matchValue(example.payloadTextValue, payload, resolver)
        if (!payloadResult.isSuccess()) return payloadResult

        return Result.Success()
    }

    /**
     * Both sides are wrapped in the same two-key object so the matcher engine compares payload and
     * headers in one pass with matching paths.
     */
    private fun matchResponse(example: MessageExample, payloadValue: Value, headers: JSONObjectValue, resolver: Resolver): Result {
        val incomingResponse = JSONObjectValue(mapOf("payload" to payloadValue, "headers" to headers))
        val expectedResponse =
            JSONObjectValue(mapOf("payload" to example.payloadTextValue, "headers" to example.headersValue))
        return matcherEngine.matchResponseValue(expectedResponse, incomingResponse, resolver)
    }

    /**
     * With no example, or when generateFromExample yields null, the message is built from the
     * patterns. Any exception, including one from correlation binding, is rethrown as a
     * ContractException that carries only the original message text.
     */
    fun generateMessage(resolver: Resolver, topic: String, example: MessageExample? = null, correlationId: Value? = null, substitution: Substitution = SubstitutionImpl.empty(), operationId: String = ""): MessageValue = try {
        val template = example?.let { message ->
            generateFromExample(resolver, topic, message, substitution, operationId) ?: generateFromPattern(resolver, topic)
        } ?: generateFromPattern(resolver, topic)

        // The correlation id is bound last, onto the finished template, so neither generation path
        // needs to know about it.
        bindCorrelationId(correlationId, template, resolver)
    } catch (exception: Exception) {
        throw ContractException(exception.message.orEmpty())
    }

    /**
     * Substitutions are resolved before parsing, so the payload text that gets parsed already
     * holds resolved values; the example's key is kept when present, else one is generated.
     */
    private fun generateFromExample(resolver: Resolver, topic: String, example: MessageExample, substitution: Substitution, operationId: String): MessageValue? {
        val resolvedMessage = resolveSubstitutions(example.message, substitution, resolver, operationId, topic)
        val parsedPayload = unwrapPayloadPattern().parse(resolvedMessage.payloadAsString(), resolver)
        return MessageValue.create(topic, resolvedMessage.headers, parsedPayload, key = generateKey(resolver, resolvedMessage.key))
    }

    private fun generateFromPattern(resolver: Resolver, topic: String): MessageValue {
        // The generated headers value is rendered to text and read back as JSON into a map; the
        // cast to string values is unchecked.
        val headers = ObjectMapper().readValue(headersPattern.generate(resolver).displayableValue(), Map::class.java) as Map<String, String>
        return MessageValue.create(topic, headers, unwrapPayloadPattern().generate(resolver), key = generateKey(resolver))
    }

    /**
     * The key is resolved only when the example has one. Each part is wrapped separately so a
     * failure names whether the key, payload or headers could not be resolved.
     */
    private fun resolveSubstitutions(message: MessageValue, substitution: Substitution, resolver: Resolver, operationId: String, topic: String): MessageValue {
        val resolvedKey = message.key?.let {
            resolveOrWrap("key", operationId, topic) { resolveKey(this@MessagePattern, it, substitution, resolver) }
        }
        val resolvedPayload = resolveOrWrap("payload", operationId, topic) {
            resolvePayload(this@MessagePattern, substitution, message, resolver)
        }
        return message.copyWith(
            headers = resolveHeaders(message, substitution, resolver, operationId, topic),
            payload = resolvedPayload,
            key = resolvedKey,
        )
    }

    /**
     * Headers must resolve to a JSON object whose values all convert to non-null native values.
     * Any failure, including the two thrown here, is rewrapped with the operation and topic.
     */
    private fun resolveHeaders(message: MessageValue, substitution: Substitution, resolver: Resolver, operationId: String, topic: String): Map<String, Any> {
        return try {
            when (val resolved = headersPattern.resolveSubstitutions(
                substitution,
                toValue(message.headers),
                resolver,
            ).unwrapOrContractException()) {
                is JSONObjectValue -> resolved.jsonObject.mapValues { (key, value) ->
                    value.toNativeValue() ?: throw ContractException("Resolved message header '$key' cannot be null")
                }
                else -> throw ContractException("Resolved message headers must be an object")
            }
        } catch (throwable: Throwable) {
            throw substitutionError("headers", operationId, topic, throwable)
        }
    }

    /**
     * Runs the resolution block and turns any throwable into a ContractException labelled with the
     * message part being resolved.
     */
    private fun resolveOrWrap(kind: String, operationId: String, topic: String, block: () -> Value): Value {
        return try {
            block()
        } catch (throwable: Throwable) {
            throw substitutionError(kind, operationId, topic, throwable)
        }
    }

    /**
     * For kind "payload", operationId "placeOrder" and topic "orders", the message reads "Failed
     * to resolve substitutions in message payload for operation 'placeOrder' on topic 'orders':"
     * followed by the detail; a blank operationId drops the suffix.
     */
    private fun substitutionError(kind: String, operationId: String, topic: String, throwable: Throwable): ContractException {
        val operationSuffix = if (operationId.isBlank()) "" else " for operation '$operationId' on topic '$topic'"
        // Contract exceptions contribute their full report; other throwables contribute only their
        // message, or an empty string.
        val message = when (throwable) {
            is ContractException -> throwable.report()
            else -> throwable.message.orEmpty()
        }
        return ContractException("Failed to resolve substitutions in message $kind$operationSuffix:\n$message", exceptionCause = throwable)
    }

    /**
     * Returns the first example in list order with this name, or null when none matches.
     */
    fun findExampleByName(name: String): MessageExample? {
        return examples.find { it.name == name }
    }

    /**
     * Matches the actual value against the exact-match-else-type pattern of the expected value.
     *
     * @param responseValue the expected response value
     * @param actual the provided response value
     * @param resolver the resolver to be used for comparison
     *
     * @return the result of the comparison
     */
    private fun matchValue(responseValue: Value, actual: Value, resolver: Resolver): Result {
        return responseValue.exactMatchElseType().matches(actual, resolver)
    }

    /**
     * Delegates to the payload-based value strategy, so the shape of the value depends on the
     * declared payload pattern.
     */
    fun generateValue(message: MessageValue): Value {
        return messageHandler.toValue(message)
    }

    fun toMessageRecord(message: MessageValue): MessageBody {
        return messageHandler.transform(message)
    }

    /**
     * Returns null when no correlation pattern is configured, which callers can tell apart from a
     * failed resolution.
     */
    fun resolveCorrelationId(message: MessageValue, resolver: Resolver): ReturnValue<Value>? {
        return correlationIdPattern?.resolveCorrelationValue(message, resolver)
    }

    /**
     * Null means correlation is not configured, not that the match failed.
     */
    fun matchCorrelationId(value: Value, message: MessageValue, resolver: Resolver): Result? {
        return correlationIdPattern?.matchCorrelationId(value, message, resolver)
    }

    private fun bindCorrelationId(correlationValue: Value?, message: MessageValue, resolver: Resolver): MessageValue {
        if (correlationIdPattern != null && correlationValue != null) {
            return correlationIdPattern.applyCorrelationId(correlationValue, message, resolver)
        }
        return message
    }

    /**
     * A message with no key passes when no key pattern is set, but fails once a key pattern
     * exists.
     */
    private fun matchKey(message: MessageValue, resolver: Resolver): Result {
        if (keyPattern == null) return Result.Success()
        val messageKey = message.key ?: return Result.Failure("Contract violation: message received on topic [${message.topic}] is missing a key. Expected key matching schema: [$keyPattern].").breadCrumb("key")
        // The key is turned into its string literal and reparsed, so it is matched as a parsed
        // value; the pattern's own failure detail is dropped in favour of the single message
        // below.
        return if (keyPattern.matches(ValueParser.parse(messageKey.toStringLiteral()), resolver).isSuccess()) {
            Result.Success()
        } else {
            Result.Failure("Contract violation: message key on topic [${message.topic}] does not match expected schema. Key: [${messageKey.toStringLiteral()}], Schema: [$keyPattern].").breadCrumb("key")
        }
    }

    /**
     * Payload and headers are always compared and the key pattern never is; the correlation check
     * is added only when this contract has a correlation pattern.
     */
    fun checkBackwardCompatibility(
        other: MessagePattern,
        path: String,
        thisResolver: Resolver,
        otherResolver: Resolver,
        actionToPerform: Action,
    ): List<Result> {
        val payloadCheckResult = checkCompatibility(payloadPattern, other.payloadPattern, thisResolver, otherResolver, "${name}.payload", actionToPerform)
        val headersCheckResult = checkCompatibility(headersPattern, other.headersPattern, thisResolver, otherResolver, "${name}.headers", actionToPerform)

        val compatibilityCheckResults = mutableListOf(payloadCheckResult, headersCheckResult)
        val correlationIdCheck = correlationIdPattern?.correlationConfig?.checkCompatibility(other.correlationIdPattern?.correlationConfig, actionToPerform)
        if (correlationIdCheck != null) compatibilityCheckResults.add(correlationIdCheck)

        // Each result gets the caller's path on top of its inner path, such as the message name
        // followed by ".payload".
        return compatibilityCheckResults.map { it.breadCrumb(path) }
    }

    /**
     * SEND requires this pattern to encompass the other one. RECEIVE generates every variant of
     * this pattern via newBasedOn and requires the other pattern to accept each of them; failures
     * in both branches drop their rule violation.
     */
    private fun checkCompatibility(thisPattern: Pattern, otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, path: String, actionToPerform: Action): Result {
        return when(actionToPerform) {
            Action.SEND -> thisPattern.encompasses(otherPattern, thisResolver.copy(mismatchMessages = SendMismatchMessages()), otherResolver).breadCrumb(path).let {
                if (it is Result.Failure) it.withoutRuleViolation()
                else it
            }
            Action.RECEIVE -> Result.fromResults(thisPattern.newBasedOn(thisResolver).map {
                checkExampleCompatibility(thisResolver, otherResolver, otherPattern, path, it)
            }.toList())
        }
    }

    /**
     * Unexpected keys are ignored, so extra fields in the generated example never fail the check,
     * and any success is replaced by a plain Success.
     */
    private fun checkExampleCompatibility(
        resolver: Resolver,
        otherResolver: Resolver,
        otherPattern: Pattern,
        path: String,
        example: Pattern
    ) = otherPattern.matches(
        example.generate(resolver),
        otherResolver.copy(findKeyErrorCheck = otherResolver.findKeyErrorCheck.withUnexpectedKeyCheck(
            IgnoreUnexpectedKeys
        ), mismatchMessages = ReceiveMismatchMessages())
    ).breadCrumb(path).let { if(it is Result.Failure) it.withoutRuleViolation() else Result.Success() }

    // Uses the given key if there is one, else generates one from the key pattern
    private fun generateKey(resolver: Resolver, key: Value? = null): Value? {
        // Returns null when there is no key pattern, even if a key was passed in.
        if (keyPattern == null) return null
        return key ?: keyPattern.generate(resolver)
    }

    companion object {
        private fun createMatcherEngine(): MatcherEngine {
            return ExactMatcherEngine()
        }

        private fun createMessageHandler(pattern: MessagePattern): ValueStrategy {
            return ValueStrategy.create(pattern.payloadPattern)
        }

        /**
         * Without a key pattern, an exact pattern built from the key itself is used, so
         * substitutions are still resolved against the key's own value.
         */
        private fun resolveKey(pattern: MessagePattern, key: Value, substitution: Substitution, resolver: Resolver): Value {
            val keyPattern = pattern.keyPattern ?: ExactValuePattern(key)
            return keyPattern.resolveSubstitutions(substitution, key, resolver).unwrapOrContractException()
        }

        /**
         * Uses the declared payload pattern, not the Avro or JSON schema delegate used for
         * matching and generation.
         */
        private fun resolvePayload(pattern: MessagePattern, substitution: Substitution, message: MessageValue, resolver: Resolver): Value {
            return pattern.payloadPattern.resolveSubstitutions(substitution, message.payload, resolver).unwrapOrContractException()
        }
    }

    /**
     * Used by RECEIVE checks: value mismatches and unexpected keys yield empty text, so only a
     * newly required key or a type change is described.
     */
    private class ReceiveMismatchMessages : MismatchMessages {
        override fun mismatchMessage(expected: String, actual: String) = ""

        override fun unexpectedKey(keyLabel: String, keyName: String) = ""

        override fun expectedKeyWasMissing(keyLabel: String, keyName: String) =
            "Adding a required key '$keyName' to the received message is not backwards compatible"

        /**
         * The actual type is reported as the old type and the expected type as the new one,
         * matching the direction of the receive check.
         */
        override fun typeMismatch(expectedType: String, actualValue: String?, actualType: String?) =
            "Changing the type from '$actualType' to '$expectedType' is not backwards compatible"
    }

    /**
     * Used by SEND checks through encompasses: a removed required key or a changed pattern is
     * described, and other mismatches yield empty text.
     */
    private class SendMismatchMessages : MismatchMessages {
        override fun mismatchMessage(expected: String, actual: String) = ""

        override fun unexpectedKey(keyLabel: String, keyName: String) = ""

        override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String =
            "Removing the required key '$keyName' from the sent message is not backwards compatible"

        override fun patternMismatch(expected: String, actual: String): String =
            "Changing the type from '$expected' to '$actual' is not backwards compatible"
    }
}
