/*
 * Validates externalised AsyncAPI examples against the operation exchanges of a spec and, when one
 * passes, builds an executable OperationExchange from it. For each example, every candidate
 * exchange whose topics match is checked direction by direction: receive, send, retry and dlq.
 * Failures are gathered per direction. Only a candidate with no failures gets its correlation id
 * checked and its exchange built. Batch validation keys results by example name, while the
 * interactive path can retry matching after mapping example topics between operation topics and
 * channel addresses. The three spec-level entry points copy the feature metadata's resolver with
 * copy(true) before use.
 */
package io.ralraro.async.example

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWarningWithTag
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.dlq.model.DlqOperation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.bindings.AsyncFeatureMetadata
import io.ralraro.async.internal.dlq.retry.RetryOperation
import io.ralraro.async.internal.messages.CorrelationSource
import io.ralraro.async.internal.messages.MessagePattern
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.errors.MismatchException
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import java.io.File

/**
 * Holds no fields, so every call depends only on its arguments and on the spec or examples it
 * loads itself.
 */
object ExternalisedExampleValidator {

    /**
     * Returns example name mapped to result for every loaded example. A null examplesDirPath adds
     * no directory, because listOfNotNull drops it.
     */
    fun validateExamples(
        specFile: File,
        examplesDirPath: String? = null,
        executionMode: ExecutionMode = ExecutionMode.NONE,
    ): Map<String, Result> {
        // The spec is parsed once here, and its metadata and exchanges are shared by every example
        // below.
        val featureMetadata = AsyncSpec.create(SpecExecutionInfo.from(specFile), executionMode)
            .featureMetadata
        val opExchanges = featureMetadata.operationExchangesOrEmpty
        val examples = ExternalisedExample.loadExternalisedExamples(
            specFile,
            executionMode,
            listOfNotNull(examplesDirPath),
        )
        // Warns before validating because associate below keeps only the last example for each
        // repeated name.
        logDuplicateExampleNamesAsWarning(examples = examples, executionMode = executionMode)

        // With duplicate names, a later entry overwrites an earlier one. HasValue maps to Success,
        // HasFailure to its own failure, and any other ReturnValue to a generic failure. A
        // MismatchException from the correlation check is not caught here and aborts the whole
        // map.
        return examples.associate { example ->
            when (val validatedExample = ExternalisedExample.validatedOperationExchangeForExample(
                featureMetadata.resolver.copy(true),
                executionMode,
                opExchanges,
                example,
            )
            ) {
                is HasValue -> example.name to Result.Success()
                is HasFailure -> example.name to validatedExample.failure
                else -> example.name to Result.Failure("Invalid example '${example.name}'. Failed to find the reason for failure. Please check if the example is schema valid.")
            }
        }
    }

    /**
     * Does the same work as one iteration of validateExamples, but takes already-built metadata
     * and returns the built exchange rather than a Result.
     */
    fun validateExample(
        example: ExternalisedExample,
        featureMetadata: AsyncFeatureMetadata,
        executionMode: ExecutionMode,
    ): ReturnValue<OperationExchange> {
        val opExchanges = featureMetadata.operationExchangesOrEmpty
        return ExternalisedExample.validatedOperationExchangeForExample(
            featureMetadata.resolver.copy(true),
            executionMode,
            opExchanges,
            example,
        )
    }

    /**
     * Uses two passes. It first matches the example as written. If nothing matches, it rewrites
     * each topic through the spec's topic and channel-address mappings and matches again, so an
     * example naming a channel address where an operation topic is expected can still find its
     * operation.
     */
    fun candidateValidationResultsForInteractive(
        example: ExternalisedExample,
        featureMetadata: AsyncFeatureMetadata,
        executionMode: ExecutionMode,
    ): ReturnValue<List<CandidateValidationResult>> {
        val opExchanges = featureMetadata.operationExchangesOrEmpty
        val resolver = featureMetadata.resolver.copy(true)
        val candidateValidationResults = candidateValidationResultsForExample(resolver, executionMode, opExchanges, example)
        if (candidateValidationResults.isNotEmpty()) return HasValue(candidateValidationResults)

        val exampleWithActualTopic = example.withResolvedTopics(opExchanges)
        // Equality means no topic was rewritten, either because the spec has no channel addresses
        // or because no topic could be mapped. A second pass would then give the same empty list,
        // so it fails at once.
        if (exampleWithActualTopic == example) return noMatchingOperationFailure(example)

        val resolvedCandidateValidationResults = candidateValidationResultsForExample(resolver, executionMode, opExchanges, exampleWithActualTopic)
        // On failure, the message lists the rewritten topics, not the ones the example was written
        // with.
        return if (resolvedCandidateValidationResults.isNotEmpty()) HasValue(resolvedCandidateValidationResults)
        else noMatchingOperationFailure(exampleWithActualTopic)
    }

    /**
     * Produces one result per matching exchange, in match order, and an empty list when none
     * match.
     */
    internal fun candidateValidationResultsForExample(
        resolver: Resolver,
        executionMode: ExecutionMode,
        operationExchanges: List<OperationExchange>,
        example: ExternalisedExample,
    ): List<CandidateValidationResult> {
        return ExternalisedExample.matchingOperationExchangesForExample(operationExchanges, example).map { candidateOpExchange ->
            validateCandidate(candidateOpExchange, example, resolver, executionMode)
        }
    }

    /**
     * Validates against one given exchange without topic matching. It can throw MismatchException
     * when the correlation ids disagree.
     */
    fun validateAndBuildOperationExchange(
        opExchange: OperationExchange,
        example: ExternalisedExample,
        resolver: Resolver,
        executionMode: ExecutionMode,
    ): ReturnValue<OperationExchange> {
        return validateCandidate(opExchange, example, resolver, executionMode).outcome
    }

    /**
     * Checks one candidate exchange against an example. The result carries both the per-direction
     * failures and the outcome, which is either the built exchange or the combined failure.
     */
    internal fun validateCandidate(
        opExchange: OperationExchange,
        example: ExternalisedExample,
        resolver: Resolver,
        executionMode: ExecutionMode,
    ): CandidateValidationResult {
        val operationId = opExchange.operation.operationId

        // Each direction is converted on its own. The validators below treat a null MessageValue
        // as a direction the example does not give, and succeed with a null operation.
        val receiveMessage = MessageValue.fromPayload(example.receive)
        val sendMessage = MessageValue.fromPayload(example.send)
        val retryMessage = MessageValue.fromPayload(example.retry)
        val dlqMessage = MessageValue.fromPayload(example.dlq)

        // All four directions are validated even after one fails, so a single report lists every
        // failing direction together.
        val receiveOp = validateReceive(opExchange, example, receiveMessage, operationId, resolver)
        val sendOp = validateSend(opExchange, example, sendMessage, operationId, resolver)
        val retryOp = validateRetry(opExchange, example, retryMessage, resolver)
        val dlqOp = validateDlq(opExchange, example, dlqMessage, resolver)

        // Failures are only reported for the directions present in the example
        val directionalFailures = listOfNotNull(
            example.receive?.let { directionalFailureOf(receiveOp, ExampleMessageDirection.RECEIVE) },
            example.send?.let { directionalFailureOf(sendOp, ExampleMessageDirection.SEND) },
            example.retry?.let { directionalFailureOf(retryOp, ExampleMessageDirection.RETRY) },
            example.dlq?.let { directionalFailureOf(dlqOp, ExampleMessageDirection.DLQ) },
        )

        val validation = CandidateValidation(
            opExchange,
            directionalFailures,
        )

        // Any failing direction fails the whole candidate. The correlation check and the exchange
        // build are then skipped.
        if (directionalFailures.isNotEmpty()) {
            return CandidateValidationResult(
                validation,
                HasFailure(
                    Result.Failure.fromFailures(directionalFailures.map(DirectionalFailure::failure)),
                ),
            )
        }

        // Correlation is checked before the exchange is built; a mismatch throws
        checkCorrelationForExchange(opExchange, receiveMessage, sendMessage, resolver)
        // Each built operation is unwrapped, with null for a direction that was absent or skipped,
        // and buildExchange picks the exchange shape from which ones are present.
        return CandidateValidationResult(
            validation,
            buildExchange(
                receiveOp.valueOrNull(), sendOp.valueOrNull(), retryOp.valueOrNull(), dlqOp.valueOrNull(),
                example, executionMode, opExchange.specFile
            ),
        )
    }

    /**
     * Collapses per-candidate results into one outcome. It returns null when the list is empty or
     * no candidate carries a failure. For example, two failing candidates give two failures, each
     * prefixed with its candidate's directions, while a single failing candidate gives its failure
     * unprefixed.
     */
    fun validationResultForCandidatesOrNull(
        candidateValidationResults: List<CandidateValidationResult>,
        example: ExternalisedExample,
    ): ReturnValue<OperationExchange>? {
        if (candidateValidationResults.isEmpty()) return null

        // The first success in list order wins, even if other candidates failed.
        candidateValidationResults.firstOrNull { it.outcome is HasValue }?.let { return it.outcome }

        val failures = candidateValidationResults.mapNotNull { it.failure }
        if (failures.isEmpty()) return null

        val failedCandidates = failedCandidatesIfMultiple(candidateValidationResults)
        // An empty list here means exactly one candidate failed, so its failure is returned
        // without a direction description.
        if (failedCandidates.isEmpty()) return HasFailure(Result.Failure.fromFailures(failures))

        // With several failed candidates, each failure is wrapped in a message describing that
        // candidate's directions so the report tells them apart. requireNotNull holds because
        // failedCandidatesIfMultiple kept only non-null failures.
        return HasFailure(
            Result.Failure.fromFailures(
                failedCandidates.map { candidate ->
                    Result.Failure(
                        "When matching AsyncAPI messages: ${candidate.candidate.operationExchange.describeDirections(example)}",
                        requireNotNull(candidate.failure),
                    )
                },
            ),
        )
    }

    /**
     * Zero or one failed candidate gives an empty list, and two or more give all of them. Callers
     * read empty as "no need to tell candidates apart".
     */
    fun failedCandidatesIfMultiple(candidateValidationResults: List<CandidateValidationResult>): List<CandidateValidationResult> {
        val failedCandidates = candidateValidationResults.filter { it.failure != null }
        return failedCandidates.takeIf { it.size > 1 } ?: emptyList()
    }

    /**
     * A direction the example lacks shows as null in the message, for example "(receive: orders),
     * (send: null), (retry: null), (dlq: null)".
     */
    internal fun <T> noMatchingOperationFailure(example: ExternalisedExample): HasFailure<T> {
        val message = buildString {
            append("Invalid example '${example.name}': No operation in the spec matched with this example with topics")
            append(" (receive: ${example.receive?.topic})")
            append(", (send: ${example.send?.topic})")
            append(", (retry: ${example.retry?.topic})")
            append(", (dlq: ${example.dlq?.topic})")
        }
        return HasFailure(message)
    }

    /**
     * Matching runs before building. A null from receiveOperation after a successful match is
     * still reported as a failure.
     */
    private fun validateReceive(
        candidateOpExchange: OperationExchange,
        example: ExternalisedExample,
        receiveMessage: MessageValue?,
        operationId: String,
        resolver: Resolver,
    ): ReturnValue<Operation?> {
        if (receiveMessage == null) return HasValue(null)
        val receivePattern = candidateOpExchange.operation.messagePattern
        when (val result = receivePattern.matchMessage(receiveMessage, resolver)) {
            is Result.Failure -> return directionFailure(ExampleMessageDirection.RECEIVE, result)
            else -> {}
        }
        val receiveOp = example.receiveOperation(
            receivePattern,
            receiveMessage,
            operationId,
            candidateOpExchange.operation.channel,
        ) ?: return HasFailure("Invalid example '${example.name}': Failed to create receive operation")
        return HasValue(receiveOp)
    }

    /**
     * Has three cases. With a reply operation, send is matched against the reply. Without a reply
     * and without a receive message, send is matched against the main operation as a send-only
     * example. Without a reply but with a receive message, send is ignored and succeeds with null.
     */
    private fun validateSend(
        candidateOpExchange: OperationExchange,
        example: ExternalisedExample,
        sendMessage: MessageValue?,
        operationId: String,
        resolver: Resolver,
    ): ReturnValue<Operation?> {
        if (sendMessage == null) return HasValue(null)

        // The reply's pattern and channel are used, while the operationId still comes from the
        // main operation.
        return if (candidateOpExchange.replyOperation != null) {
            val sendChannel = candidateOpExchange.replyOperation

            val sendPattern = sendChannel.messagePattern
            when (val result = sendPattern.matchMessage(sendMessage, resolver)) {
                is Result.Failure -> return directionFailure(ExampleMessageDirection.SEND, result)
                else -> {}
            }

            val sendOp = example.sendOperation(
                sendPattern, sendMessage, operationId, candidateOpExchange.replyOperation.channel,
            ) ?: return HasFailure("Invalid example '${example.name}': Failed to create send operation")
            HasValue(sendOp)
        } else if (example.receive == null) {
            val sendPattern = candidateOpExchange.operation.messagePattern
            when (val result = sendPattern.matchMessage(sendMessage, resolver)) {
                is Result.Failure -> return directionFailure(ExampleMessageDirection.SEND, result)
                else -> {}
            }

            val sendOp = example.sendOperation(
                sendPattern, sendMessage, operationId, candidateOpExchange.operation.channel,
            ) ?: return HasFailure("Invalid example '${example.name}': Failed to create send operation")
            HasValue(sendOp)
        } else HasValue(null)
    }

    /**
     * Succeeds with null, reporting no failure, when either the example has no retry message or
     * the exchange has no retry operation, so a retry message is dropped for exchanges without
     * retry.
     */
    private fun validateRetry(
        candidateOpExchange: OperationExchange,
        example: ExternalisedExample,
        retryMessage: MessageValue?,
        resolver: Resolver,
    ): ReturnValue<RetryOperation?> {
        val retryOperation = candidateOpExchange.retryOperation

        if (retryMessage == null || retryOperation == null)
            return HasValue(null)

        val operation = retryOperation.operation
        val retryPattern = operation.messagePattern
        when (val result = retryPattern.matchMessage(retryMessage, resolver)) {
            is Result.Failure -> return directionFailure(ExampleMessageDirection.RETRY, result)
            else -> {}
        }

        // Uses the main operation's id with the retry operation's channel. maxAttempts and
        // strategy are copied from the spec's retry operation, not from the example.
        val builtOp = example.retryOperation(
            retryPattern,
            retryMessage,
            candidateOpExchange.operation.operationId,
            retryOperation.operation.channel,
        ) ?: return HasFailure("Invalid example '${example.name}': Failed to create retry operation")
        val retryOp = RetryOperation(
            operation = builtOp,
            maxAttempts = retryOperation.maxAttempts,
            strategy = retryOperation.strategy,
        )
        return HasValue(retryOp)
    }

    /**
     * Follows the same skip rule as retry: without a message or a spec dlq operation it succeeds
     * with null. waitTimeInSeconds comes from the spec.
     */
    private fun validateDlq(
        candidateOpExchange: OperationExchange,
        example: ExternalisedExample,
        dlqMessage: MessageValue?,
        resolver: Resolver,
    ): ReturnValue<DlqOperation?> {
        val dlqOperation = candidateOpExchange.dlqOperation

        if (dlqMessage == null || dlqOperation == null) return HasValue(null)

        val operation = dlqOperation.operation
        val dlqPattern = operation.messagePattern
        when (val result = dlqPattern.matchMessage(dlqMessage, resolver)) {
            is Result.Failure -> return directionFailure(ExampleMessageDirection.DLQ, result)
            else -> {}
        }

        val builtOp = example.dlqOperation(
            dlqPattern,
            dlqMessage,
            candidateOpExchange.operation.operationId,
            dlqOperation.operation.channel,
        ) ?: return HasFailure("Invalid example '${example.name}': Failed to create dlq operation")
        val dlqOp = DlqOperation(
            operation = builtOp,
            waitTimeInSeconds = dlqOperation.waitTimeInSeconds,
        )
        return HasValue(dlqOp)
    }

    /**
     * Correlation applies only to the request-reply shape, which needs a reply operation plus both
     * a receive and a send message. Any other combination skips the check.
     */
    private fun checkCorrelationForExchange(
        candidateOpExchange: OperationExchange,
        receiveMessage: MessageValue?,
        sendMessage: MessageValue?,
        resolver: Resolver,
    ) {
        if (candidateOpExchange.replyOperation == null || receiveMessage == null || sendMessage == null) return
        verifyCorrelation(
            receivePattern = candidateOpExchange.operation.messagePattern, receiveMessage = receiveMessage,
            sendPattern = candidateOpExchange.replyOperation.messagePattern, sendMessage = sendMessage,
            resolver = resolver,
        )
    }

    /**
     * Maps HasFailure or any non-HasValue to null, so a failure and an absent direction look the
     * same to buildExchange.
     */
    private fun <T> ReturnValue<T>.valueOrNull(): T? = (this as? HasValue<T>)?.value

    /**
     * Lower-cases the enum name, so RECEIVE becomes "receive", and uses it in the message and as
     * the breadcrumb. It keeps isPartial from the original failure.
     */
    private fun <T> directionFailure(direction: ExampleMessageDirection, failure: Result.Failure): HasFailure<T> {
        val directionName = direction.name.lowercase()
        return HasFailure(
            Result.Failure(
                "'$directionName' message match failed with following errors:",
                failure.breadCrumb(directionName),
                isPartial = failure.isPartial,
            ),
        )
    }

    /**
     * A HasValue yields null, which listOfNotNull in validateCandidate then drops, so only failing
     * directions become entries.
     */
    private fun directionalFailureOf(value: ReturnValue<*>, direction: ExampleMessageDirection): DirectionalFailure? =
        (value as? HasFailure<*>)?.failure?.let { DirectionalFailure(direction, it) }

    /**
     * Maps every operation topic across main, reply, retry and dlq to its channel address, and
     * back. putIfAbsent keeps the first pair seen for a key, so exchange order decides conflicts.
     */
    private fun buildTopicMappings(operationExchanges: List<OperationExchange>): TopicMappings {
        val addressToName = mutableMapOf<String, String>()
        val nameToAddress = mutableMapOf<String, String>()
        val allOpExchangeOperations = operationExchanges.flatMap {
            listOf(
                it.operation,
                it.replyOperation,
                it.retryOperation?.operation,
                it.dlqOperation?.operation,
            ).filterNotNull()
        }

        allOpExchangeOperations.forEach { op ->
            addressToName.putIfAbsent(op.topic, op.channel.address)
            nameToAddress.putIfAbsent(op.channel.address, op.topic)
        }
        return TopicMappings(addressToName = addressToName, nameToAddress = nameToAddress)
    }

    private fun ExternalisedExample.withResolvedTopics(opExchanges: List<OperationExchange>): ExternalisedExample {
        // Valid topics are the spec's channel addresses. With none, the example comes back
        // unchanged, which the interactive caller treats as "nothing to retry".
        val validTopics = opExchanges.flatMap { it.channelAddresses }.toSet()
        if (validTopics.isEmpty()) return this

        val mappings = buildTopicMappings(opExchanges)
        // Only directions the example has are copied with a resolved topic, and absent ones stay
        // null.
        return copy(
            receive = receive?.copy(topic = resolveTopic(validTopics, mappings, receive.topic)),
            send = send?.copy(topic = resolveTopic(validTopics, mappings, send.topic)),
            retry = retry?.copy(topic = resolveTopic(validTopics, mappings, retry.topic)),
            dlq = dlq?.copy(topic = resolveTopic(validTopics, mappings, dlq.topic)),
        )
    }

    /**
     * Tries the topic as is, then its addressToName value, then its nameToAddress value, taking
     * the first one that is a valid topic. For example, with valid {"orders"} and addressToName
     * {"orders-topic" to "orders"}, "orders-topic" resolves to "orders". A topic that cannot be
     * mapped comes back unchanged.
     */
    private fun resolveTopic(validTopics: Set<String>, mappings: TopicMappings, topic: String): String {
        if (validTopics.contains(topic)) return topic
        mappings.addressToName[topic]?.let { if (validTopics.contains(it)) return it }
        mappings.nameToAddress[topic]?.let { if (validTopics.contains(it)) return it }
        return topic
    }

    private fun logDuplicateExampleNamesAsWarning(
        examples: List<ExternalisedExample>,
        executionMode: ExecutionMode,
    ) {
        // For names [a, b, a, a], the distinct names give (a,3) and (b,1), and only (a,3) survives
        // the filter, so one warning says 3 times. Warnings are ordered by ascending count.
        examples.map(::exampleNameOf)
            .distinct()
            .map { name -> countOccurrences(examples, name) }
            .filter(::hasDuplicateCount)
            .sortedBy { it.second }
            .forEach { (name, count) ->
                consoleLogWarningWithTag(
                    "Duplicate example name '$name' found $count times. Validation results will keep only the last occurrence.",
                    executionMode,
                )
            }
    }

    private fun exampleNameOf(example: ExternalisedExample): String = example.name

    private fun countOccurrences(examples: List<ExternalisedExample>, name: String): Pair<String, Int> {
        return name to examples.count { it.name == name }
    }

    private fun hasDuplicateCount(summary: Pair<String, Int>): Boolean = summary.second > 1

    /**
     * Receive plus send gives a request-reply exchange. Receive alone keeps retry and dlq. Send
     * alone becomes the primary operation. With neither, it fails.
     */
    private fun buildExchange(
        receiveOp: Operation?,
        sendOp: Operation?,
        retryOp: RetryOperation?,
        dlqOp: DlqOperation?,
        example: ExternalisedExample,
        executionMode: ExecutionMode,
        specFile: File,
    ): ReturnValue<OperationExchange> = when {
        receiveOp != null && sendOp != null -> HasValue(
            OperationExchange(
                receiveOp,
                sendOp,
                retryOp,
                dlqOp,
                executionMode,
                specFile,
                example.before,
                example.after,
                example.id,
                example.substitutionData(),
            ),
        )

        receiveOp != null -> HasValue(
            OperationExchange(
                receiveOp,
                null,
                retryOp,
                dlqOp,
                executionMode,
                specFile,
                example.before,
                example.after,
                example.id,
                example.substitutionData(),
            ),
        )

        // In the send-only shape, the send operation takes the primary slot, and retry and dlq are
        // dropped even if they were built.
        sendOp != null -> HasValue(
            OperationExchange(
                sendOp,
                null,
                null,
                null,
                executionMode,
                specFile,
                example.before,
                example.after,
                example.id,
                example.substitutionData(),
            ),
        )

        else -> HasFailure("Invalid example '${example.name}': No valid operations found")
    }

    /**
     * Throws rather than returning a failure, so a mismatch escapes validateCandidate and every
     * caller above it.
     */
    private fun verifyCorrelation(
        receivePattern: MessagePattern,
        receiveMessage: MessageValue,
        sendPattern: MessagePattern,
        sendMessage: MessageValue,
        resolver: Resolver,
    ) {
        // No resolvable correlation id on the receive side means nothing to compare, so it returns
        // without checking.
        val receiveCorrelationId = receivePattern.resolveCorrelationId(receiveMessage, resolver)
            ?.withDefault(null) { it } ?: return
        // A null from matchCorrelationId is treated as nothing to check, the same as a pass.
        val result = sendPattern.matchCorrelationId(receiveCorrelationId, sendMessage, resolver) ?: return
        if (!result.isSuccess()) {
            // The safe cast yields null when the result is not a Result.Failure, and the exception
            // then carries no nested failure.
            val failure = (result as? Result.Failure)?.withCorrelationBreadCrumbs("send", sendPattern)
            throw MismatchException(
                "Invalid correlationId between send and receive messages",
                listOf(result.reportString()),
                failure?.let {
                    Result.Failure("Invalid correlationId between send and receive messages", it)
                },
            )
        }
    }

    /**
     * The path is reversed before folding. For [send, payload, id], the breadcrumbs are added in
     * the order id, payload, send, so the direction is applied last.
     */
    private fun Result.Failure.withCorrelationBreadCrumbs(direction: String, pattern: MessagePattern): Result.Failure =
        correlationIdPath(direction, pattern).asReversed().fold(this) { failure, crumb -> failure.breadCrumb(crumb) }

    // Path to the correlation id: direction, then "headers" or "payload", then the pointer segments
    private fun correlationIdPath(direction: String, pattern: MessagePattern): List<String> {
        // Without correlation config, the path is just the direction, for example ["send"].
        val location = pattern.correlationIdPattern?.correlationConfig ?: return listOf(direction)
        val section = when (location.locationType) {
            CorrelationSource.HEADER -> "headers"
            CorrelationSource.PAYLOAD -> "payload"
        }
        return buildList {
            add(direction)
            add(section)
            // Segments are split on "/" before unescaping, and blank ones are dropped. For
            // example, "/meta/a~1b" gives ["meta", "a/b"], so the full path is ["send", "payload",
            // "meta", "a/b"].
            addAll(
                location.locationName.removePrefix("/").split("/")
                    .filter { it.isNotBlank() }
                    .map { unescapePointerToken(it) },
            )
        }
    }

    // JSON Pointer escaping: "~1" stands for "/" and "~0" for "~"
    private fun unescapePointerToken(token: String): String = token.replace("~1", "/").replace("~0", "~")

    /**
     * Built by buildTopicMappings. addressToName is keyed by operation topic with the channel
     * address as value, and nameToAddress is its reverse.
     */
    private data class TopicMappings(
        val addressToName: Map<String, String>,
        val nameToAddress: Map<String, String>,
    )

}
