/*
 * Models one RPC as a request and a response message pattern sharing a resolver, and derives test
 * variants from them. Positive variants come from the request pattern's newBasedOn, fed with the
 * request example when there is one. Negative variants combine two sources: negativeBasedOn
 * results that the original request pattern rejects, and hand-built copies that drop required
 * fields at the top level, inside nested objects, or inside list item objects. Each negative
 * variant becomes a contract copy whose response expects an INVALID_ARGUMENT error. matchValue
 * parses request text and checks it against the request pattern.
 */
package io.ralraro.grpc.model

import com.squareup.wire.schema.internal.parser.RpcElement
import io.grpc.Status
import io.ralraro.core.MismatchMessages
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.UnexpectedKeyCheck
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.singleLineDescription
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.NumberValue
import io.ralraro.grpc.message.ExampleKind
import io.ralraro.grpc.message.MessagePattern
import io.ralraro.grpc.support.addOptionalSuffix
import io.ralraro.grpc.support.errorResponsePattern
import io.ralraro.grpc.support.hasOptionalKeys

data class RpcContract(
    val name: String,
    val requestType: MessagePattern,
    val responseType: MessagePattern,
    val resolver: Resolver,
    val requestStreaming: Boolean = false,
    val responseStreaming: Boolean = false,
) {
    /**
     * Both patterns are read once from the message types when the object is built. Because copy()
     * runs the primary constructor, each mutated copy gets fresh values here.
     */
    val responsePattern: Pattern = responseType.pattern
    val requestPattern: Pattern = requestType.pattern

    fun getRequestJsonPattern(): JSONObjectPattern {
        return requestPattern as? JSONObjectPattern
            ?: throw ContractException("Request pattern for RPC '$name' is not a JSON object pattern")
    }

    fun getResponseJsonPattern(): JSONObjectPattern {
        return responsePattern as? JSONObjectPattern
            ?: throw ContractException("Response pattern for RPC '$name' is not a JSON object pattern")
    }

    /**
     * Returns true when the response field is a list of deferred items, under either the plain key
     * or the key with addOptionalSuffix applied. Returns false whenever the response is not a JSON
     * object pattern.
     */
    fun isDeferredListField(key: String): Boolean {
        if (responsePattern !is JSONObjectPattern) return false
        val nonOptionalMatch =
            responsePattern.pattern[key] is ListPattern && (responsePattern.pattern[key] as ListPattern).pattern is DeferredPattern
        val optionalMatch =
            responsePattern.pattern[key.addOptionalSuffix()] is ListPattern && (responsePattern.pattern[key.addOptionalSuffix()] as ListPattern).pattern is DeferredPattern
        return nonOptionalMatch || optionalMatch
    }

    /**
     * Same two-key lookup as isDeferredListField, but for a field that is itself deferred rather
     * than a list of deferred items.
     */
    fun isDeferredField(key: String): Boolean {
        if (responsePattern !is JSONObjectPattern) return false
        val nonOptionalMatch =
            responsePattern.pattern[key] is DeferredPattern
        val optionalMatch =
            responsePattern.pattern[key.addOptionalSuffix()] is DeferredPattern
        return nonOptionalMatch || optionalMatch
    }

    /**
     * A value is always generated first. When generatedOnly is false, the request example text is
     * preferred, and the generated value is used only if exampleText() is null.
     */
    fun generateValueLiteral(generatedOnly: Boolean): String {
        val generated = requestPattern.generate(resolver).toStringLiteral()
        return if (generatedOnly) generated else requestType.exampleText() ?: generated
    }

    /**
     * newBasedOn receives the example row so variants can build on the example. Each result
     * becomes a contract copy labelled with its description.
     */
    fun generateRequestBodyVariants(): List<Mutated<RpcContract>> {
        return requestType.pattern
            .newBasedOn(buildRequestRow(), resolver)
            .map { mutateRequestType(it) }
            .toList()
    }

    fun generateNegativeScenarios(): List<Mutated<RpcContract>> {
        // Negative generation uses a copy of the resolver with isNegative set. The original
        // resolver is left unchanged.
        val negativeResolver = resolver.copy(isNegative = true)

        // Keeps only the variants whose generated value the original request pattern fails to
        // match. Any variant the original would still accept is dropped.
        val nonEmptyScalarFieldNullVariants =
            requestPattern
                .negativeBasedOn(Row(), negativeResolver, NegativePatternConfiguration(false))
                .filter { result -> isNonMatchingValue(negativeResolver, result) }

        // Nested variants are appended without the match filter. Every one of them already lacks a
        // field its own pattern marks as required.
        val allNegativeVariants = nonEmptyScalarFieldNullVariants + nestedNegativeVariants()

        // Results that are not HasValue are dropped. mapNotNull also removes variants whose
        // descriptions toInvalidArgumentVariant rejects.
        return allNegativeVariants
            .filterIsInstance<HasValue<*>>()
            .mapNotNull { toInvalidArgumentVariant(it) }
            .toList()
    }

    /**
     * A null unexpectedKeyCheck keeps the resolver's existing findKeyErrorCheck. Otherwise that
     * check is extended with the given one, and the mismatch messages are replaced in every case.
     */
    fun matchValue(value: String, mismatchMessages: MismatchMessages, unexpectedKeyCheck: UnexpectedKeyCheck?): Result {
        val result = resolver
            .copy(
                mismatchMessages = mismatchMessages,
                findKeyErrorCheck =
                    unexpectedKeyCheck?.let {
                        resolver.findKeyErrorCheck.withUnexpectedKeyCheck(unexpectedKeyCheck)
                    } ?: resolver.findKeyErrorCheck
            )
        val requestPattern = requestType.pattern
        return requestPattern.parse(value, result).let {
            requestPattern.matches(it, result)
        }
    }

    override fun toString(): String =
        "RPC(name=$name, requestType=$requestType, responseType=$responseType, resolver=$resolver, " +
            "requestStreaming=$requestStreaming, responseStreaming=$responseStreaming)"

    /**
     * The example is stored under the single column "(REQUEST-BODY)". With no example, an empty
     * Row is used.
     */
    private fun buildRequestRow(): Row = requestType.exampleText()?.let {
        Row(listOf("(REQUEST-BODY)"), listOf(it)).noteRequestBody()
    } ?: Row()

    /**
     * Assumes the variant's value is a Pattern. Only HasValue results carry a description, so
     * other results get an empty one.
     */
    private fun mutateRequestType(result: ReturnValue<*>): Mutated<RpcContract> {
        val mutatedRequestType =
            requestType.copy(pattern = result.value as Pattern)

        return Mutated(
            this.copy(requestType = mutatedRequestType),
            (result as? HasValue<*>)?.valueDetails?.singleLineDescription().orEmpty(),
        )
    }

    /**
     * Generates one sample from the variant with the negative resolver, then reports whether the
     * original request pattern rejects that sample.
     */
    private fun isNonMatchingValue(negativeResolver: Resolver, result: ReturnValue<*>): Boolean {
        if (result !is HasValue<*>) return false
        val generatedValue = (result.value as Pattern).generate(negativeResolver)
        return !requestPattern.matches(generatedValue, negativeResolver).isSuccess()
    }

    /**
     * Clears the examples of both messages, so the copy carries only the mutated request pattern
     * and an error response whose code is fixed to INVALID_ARGUMENT.
     */
    private fun toInvalidArgumentVariant(result: HasValue<*>): Mutated<RpcContract>? {
        val mutatedRpcContract =
            copy(
                requestType = requestType.copy(pattern = result.value as Pattern, example = null),
                responseType = responseType.copy(
                    pattern = errorResponsePattern(
                        ExactValuePattern(NumberValue(Status.INVALID_ARGUMENT.code.value())),
                    ),
                    example = null,
                ),
            )

        // A variant is discarded when its description is blank or contains "to null", even though
        // the copy has already been built.
        val description = result.valueDetails.singleLineDescription()
        if (description.isBlank()) return null
        if ("to null" in description) return null

        return Mutated(mutatedRpcContract, description)
    }

    /**
     * A request that is not a JSON object pattern yields no nested variants.
     */
    private fun nestedNegativeVariants(): Sequence<ReturnValue<JSONObjectPattern>> {
        if (requestPattern !is JSONObjectPattern) return emptySequence()

        return missingRequiredFieldVariants(requestPattern.pattern) +
            nestedObjectVariants(requestPattern.pattern) +
            nestedListObjectVariants(requestPattern.pattern)
    }

    /**
     * Builds one variant per key that does not end in "?". For example, keys {id, name?} give one
     * variant holding only name?, described as missing 'id'. An empty map gives none.
     */
    private fun missingRequiredFieldVariants(pattern: Map<String, Pattern>): Sequence<ReturnValue<JSONObjectPattern>> {
        return pattern.keys.mapNotNull { keyToDrop ->
            if (!keyToDrop.endsWith("?")) {
                val reducedPattern = pattern.filterKeys { it != keyToDrop }
                HasValue(
                    JSONObjectPattern(reducedPattern),
                    "does not contain the required field '$keyToDrop'",
                )
            } else {
                null
            }
        }.asSequence()
    }

    /**
     * Only object-valued fields for which hasOptionalKeys is true are expanded. Each required key
     * of such an object is dropped in turn, and only that field is replaced; the others stay as
     * they are. For example, {user: {id, nick?}} becomes {user: {nick?}}.
     */
    private fun nestedObjectVariants(pattern: Map<String, Pattern>): Sequence<ReturnValue<JSONObjectPattern>> {
        return pattern
            .filterValues { it is JSONObjectPattern && it.pattern.hasOptionalKeys() }
            .asSequence()
            .flatMap { (key, nestedPattern) ->
                missingRequiredFieldVariants((nestedPattern as JSONObjectPattern).pattern)
                    .filterIsInstance<HasValue<*>>()
                    .map { invalidNestedPattern ->
                        val updatedPattern = pattern.mapValues { (fieldKey, fieldValue) ->
                            if (fieldKey == key) {
                                invalidNestedPattern.value as Pattern
                            } else {
                                fieldValue
                            }
                        }
                        HasValue(
                            JSONObjectPattern(updatedPattern),
                            invalidNestedPattern.valueDetails.singleLineDescription(),
                        )
                    }
            }
    }

    /**
     * Works like nestedObjectVariants, but for list fields whose item pattern is an object. The
     * reduced item is wrapped in a new ListPattern. A field that is not a list yields a null item
     * here and is skipped.
     */
    private fun nestedListObjectVariants(pattern: Map<String, Pattern>): Sequence<ReturnValue<JSONObjectPattern>> {
        return pattern
            .filterValues { (it as? ListPattern)?.pattern.let { item -> item is JSONObjectPattern && item.pattern.hasOptionalKeys() } }
            .asSequence()
            .flatMap { (key, nestedPattern) ->
                missingRequiredFieldVariants((nestedPattern.pattern as JSONObjectPattern).pattern)
                    .filterIsInstance<HasValue<*>>()
                    .map { invalidNestedPattern ->
                        val updatedPattern = pattern.mapValues { (fieldKey, fieldValue) ->
                            if (fieldKey == key) {
                                ListPattern(invalidNestedPattern.value as Pattern)
                            } else {
                                fieldValue
                            }
                        }
                        HasValue(
                            JSONObjectPattern(updatedPattern),
                            invalidNestedPattern.valueDetails.singleLineDescription(),
                        )
                    }
            }
    }

    companion object RpcFactory {
        fun create(
            rpc: RpcElement,
            serviceName: String,
            requestExample: String? = null,
            messages: List<MessagePattern>,
            resolver: Resolver,
        ): RpcContract {
            // The same requestExample text is passed to both messages, and ExampleKind marks which
            // role each message plays.
            val requestMessage = MessagePattern.create(messages, rpc.requestType, serviceName, requestExample, ExampleKind.REQUEST_EXAMPLE)
            val responseMessage = MessagePattern.create(messages, rpc.responseType, serviceName, requestExample, ExampleKind.RESPONSE_EXAMPLE)

            return RpcContract(
                name = rpc.name,
                requestType = requestMessage,
                responseType = responseMessage,
                requestStreaming = rpc.requestStreaming,
                responseStreaming = rpc.responseStreaming,
                resolver = resolver,
            )
        }
    }
}
