/*
 * Bundles one primary operation with its optional reply, retry and DLQ operations, the before and
 * after fixtures, the spec file and substitution data for a single scenario. From these immutable
 * fields it derives channel addresses, a readable description, externalised examples built from
 * generated or example payloads, coverage entries, fixture runs and backward-compatibility
 * results. The label helpers `describeDirections`, `checkedAgainst` and `schemaSummary` all rely
 * on `presentDirections` and `addressFor`, so the receive → send → retry → dlq order shapes every
 * line they produce. Each getter and method recomputes its result on every call and shares no
 * mutable state.
 */
package io.ralraro.async.internal.execution.operation

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.example.ExampleMessageDirection
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.bindings.ServerBindingResolver
import io.ralraro.async.internal.coverage.AsyncOperationAction
import io.ralraro.async.internal.dlq.model.DlqOperation
import io.ralraro.async.internal.dlq.retry.RetryOperation
import io.ralraro.async.internal.messages.MessageExample
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Substitution
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.enterprise.fixture.Fixture
import io.ralraro.enterprise.fixture.FixtureExecutor
import io.ralraro.enterprise.log.EnterpriseConsoleLogKind
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.model.AsyncAPIOperation
import io.ralraro.test.FixtureExecutionDetails
import io.ralraro.test.fixtures.FixtureExecutionMetadata
import io.ralraro.test.fixtures.FixtureScenarioType
import java.io.File

/**
 * Only `operation` is required; the reply, retry and DLQ parts are independent and may appear in
 * any combination.
 */
data class OperationExchange(
    val operation: Operation,
    val replyOperation: Operation? = null,
    val retryOperation: RetryOperation? = null,
    val dlqOperation: DlqOperation? = null,
    val executionMode: ExecutionMode,
    val specFile: File,
    /**
     * Fixtures run by [executeBeforeFixtures] under the "before" label.
     */
    val beforeFixtures: List<Fixture>? = null,
    /**
     * Fixtures run by [executeAfterFixtures] under the "after" label.
     */
    val afterFixtures: List<Fixture>? = null,
    /**
     * Scenario id handed to the fixture executor; empty when `null`.
     */
    val exampleId: String? = null,
    val substitutionData: JSONObjectValue = JSONObjectValue(),
) {
    /**
     * Taken from the primary operation alone, so the example names of the reply, retry and DLQ
     * parts are never exposed here.
     */
    val example: MessageExample? get() = operation.messageExample

    /**
     * Addresses follow the order primary, reply, retry, dlq, and null entries are dropped.
     * Repeated addresses stay in this list; `allChannelAddresses` is what removes them.
     */
    val channelAddresses: List<String>
        get() = listOfNotNull(
            operation.topic,
            replyOperation?.topic,
            retryOperation?.operation?.topic,
            dlqOperation?.operation?.topic
        )

    val action: Action get() = operation.action

    val replyAction: Action? get() = replyOperation?.action

    /** The request operation and, when there is one, its reply operation. */
    val operations: List<Operation> get() = listOfNotNull(operation, replyOperation)

    /**
     * Without a reply operation the reply channel name in the identity is null.
     */
    fun channelNames(): OperationExchangeIdentity {
        val operationId = operation.operationId
        val operationChannelName = operation.messagePatternName
        val replyChannelName = replyOperation?.messagePatternName

        return OperationExchangeIdentity(operationId, operationChannelName, replyChannelName)
    }

    fun describe(): String {
        val description = StringBuilder()
        // The branches are tested in order, so the first match wins. A receive with reply, retry
        // and DLQ parts takes this branch and never mentions the DLQ. A receive with reply and DLQ
        // parts but no retry takes the plain reply branch.
        if (operation.action == Action.RECEIVE && replyOperation != null && retryOperation != null) {
            description.append("Upon receiving a message on '${operation.topic}' channel, should send retry message on '${retryOperation.operation.topic}' channel and eventually send a message on '${replyOperation.topic}' channel.")
        } else if (operation.action == Action.RECEIVE && retryOperation != null && dlqOperation != null) {
            description.append("Upon receiving a message on '${operation.topic}' channel, should send retry message on '${retryOperation.operation.topic}' channel and eventually send a message on DLQ '${dlqOperation.operation.topic}' channel.")
        } else if (operation.action == Action.RECEIVE && replyOperation != null) {
            description.append("Upon receiving a message on '${operation.topic}' channel, should send a message on '${replyOperation.topic}' channel.")
        } else if (operation.action == Action.RECEIVE && retryOperation != null) {
            description.append("Upon receiving a message on '${operation.topic}' channel, should send retry message on '${retryOperation.operation.topic}' channel.")
        } else if (operation.action == Action.RECEIVE && dlqOperation != null) {
            description.append("Upon receiving a message on '${operation.topic}' channel, should send a message on DLQ '${dlqOperation.operation.topic}' channel.")
        } else if (operation.action == Action.SEND && replyOperation == null) {
            description.append("Should send a message on '${operation.topic}' channel.")
        } else if (operation.action == Action.RECEIVE) {
            description.append("Should receive a message on '${operation.topic}' channel.")
        } else {
            description.append("${operation.action.name.lowercase().replaceFirstChar { firstChar -> firstChar.uppercaseChar() }} '${operation.topic}' channel.")
        }

        // The value is copied to a local because `example` is a custom getter, which Kotlin will
        // not smart-cast after the null check.
        val operationExample = example
        if (operationExample != null) {
            description.append(" Example: ${operationExample.name}")
        }

        return description.toString()
    }

    /**
     * A SEND exchange yields only a send payload, and its reply, retry and DLQ parts are ignored.
     * For both action kinds, a blank or null operationId is stored as null.
     */
    fun toExternalisedExample(resolver: Resolver): ExternalisedExample {
        if (operation.action == Action.SEND) {
            val sendMessageDescription = "send to ${operation.topic} channel"
            val sendMessage = operation.generatePayload(resolver)

            return ExternalisedExample(
                name = sendMessageDescription,
                send = sendMessage.payload,
                operationId = operation.operationId.takeIf { it.isNullOrBlank().not() }
            )
        }

        val receivedMessage = operation.generatePayload(resolver)

        // The correlation id is resolved from the generated incoming message. Unwrapped with a
        // null default, it becomes the seed for the reply, retry and DLQ payloads, so those
        // payloads are generated from the same received value.
        val receiveValue = operation.messagePattern.resolveCorrelationId(receivedMessage.messageValue, resolver)

        val replyMessageValue = receiveValue?.withDefault(null) { it }

        val receive = receivedMessage.payload

        val send = replyOperation?.generatePayload(resolver, replyMessageValue)?.payload
        val retryPayload = retryOperation?.operation?.generatePayload(resolver, replyMessageValue)?.payload
        val dlqPayload = dlqOperation?.operation?.generatePayload(resolver, replyMessageValue)?.payload

        // The name lists only the parts that produced a payload, in the order receive, send,
        // retry, dlq.
        val name = buildString {
            append("receive on ${receive.topic} channel")

            if (send != null) {
                append(", send to ${send.topic} channel")
            }
            if (retryPayload != null) {
                append(", retry on ${retryPayload.topic} channel.")
            }
            if (dlqPayload != null) {
                append(", dlq on ${dlqPayload.topic} channel.")
            }
        }

        return ExternalisedExample(
            name = name,
            receive = receive,
            send = send,
            retry = retryPayload,
            dlq = dlqPayload,
            operationId = operation.operationId.takeIf { it.isNullOrBlank().not() },
        )
    }

    /**
     * Builds the example only from declared message examples. It returns null when the primary
     * operation has none, and each secondary part is null on its own when it has none. Unlike
     * `toExternalisedExample`, no correlation value is passed on to the reply, retry or DLQ
     * payloads.
     */
    fun toExampleIfPresent(resolver: Resolver): ExternalisedExample? {
        if (operation.action == Action.SEND) {
            val sendMessage = operation.generateFromExample(resolver) ?: return null
            return ExternalisedExample(
                name = operation.messageExample?.name.orEmpty(),
                send = sendMessage.payload,
                operationId = operation.operationId.takeIf { it.isNullOrBlank().not() },
            )
        }
        val receivedMessage =
            operation.generateFromExample(resolver) ?: return null
        return ExternalisedExample(
            name = operation.messageExample?.name.orEmpty(),
            receive = receivedMessage.payload,
            send = replyOperation?.generateFromExample(resolver)?.payload,
            dlq = dlqOperation?.operation?.generateFromExample(resolver)?.payload,
            retry = retryOperation?.operation?.generateFromExample(resolver)?.payload,
            operationId = operation.operationId.takeIf { it.isNullOrBlank().not() },
        )
    }

    /**
     * Renders a stored [ExternalisedExample] as one "direction: address" entry per declared
     * direction, joined by "; ".
     */
    fun describeDirections(example: ExternalisedExample): String =
        presentDirections(example).joinToString("; ") { direction ->
            "${direction.name.lowercase()}: ${addressFor(direction)}"
        }

    /**
     * Formats the "Checked against …:" line shown on a message. When [direction] has a declared
     * address: "Checked against message type "X":", with the direction name prefixed when X also
     * names another declared direction of the example. Otherwise falls back to the flow form.
     */
    fun checkedAgainst(example: ExternalisedExample, direction: ExampleMessageDirection?): String {
        // Example: with no reply operation, the receive and send directions both resolve to
        // "Order". Asking about RECEIVE finds that the address is shared, which gives "Checked
        // against receive message type "Order":".
        if (direction != null) {
            val address = addressFor(direction)
            if (address != null) {
                // The current direction is removed first, so it is never compared with its own
                // address.
                val isSharedWithAnotherDirection = (presentDirections(example) - direction)
                    .mapNotNull { addressFor(it) }
                    .any { other -> other == address }
                val typeName = if (isSharedWithAnotherDirection)
                    "${direction.name.lowercase()} message type"
                else
                    "message type"
                return "Checked against $typeName \"$address\":"
            }
        }
        return checkedAgainstFlow(example)
    }

    /**
     * Formats the "Schemas: 'A' → 'B'" line. Lists only the schema of [direction] ("Schema: 'A'")
     * when it has a declared address, otherwise the schemas of the whole flow.
     */
    fun schemaSummary(example: ExternalisedExample, direction: ExampleMessageDirection?): String {
        // When the direction is null, or has no declared address, the schemas of the whole flow
        // are listed. Example: with receive "A" and send "B" and no direction, the result is
        // "Schemas: 'A' → 'B'".
        val addresses = direction
            ?.let { addressFor(it) }
            ?.let { listOf(it) }
            ?: addressesFor(example)
        // A single address gives the singular label. An empty flow gives "Schemas: " with nothing
        // after it.
        val label = if (addresses.size == 1) "Schema" else "Schemas"
        return "$label: ${addresses.joinToString(" → ") { "'$it'" }}"
    }

    /**
     * Formats the "Checked against flow "A → B":" line.
     */
    private fun checkedAgainstFlow(example: ExternalisedExample): String =
        "Checked against flow \"${addressesFor(example).joinToString(" → ")}\":"

    /**
     * Directions that are present on the example but have no declared address in this exchange are
     * skipped.
     */
    private fun addressesFor(example: ExternalisedExample): List<String> =
        presentDirections(example).mapNotNull { addressFor(it) }

    /**
     * The direction slots present on [example], in framed-flow order (receive → send → retry → dlq).
     */
    private fun presentDirections(example: ExternalisedExample): List<ExampleMessageDirection> =
        listOfNotNull(
            ExampleMessageDirection.RECEIVE.takeIf { example.receive != null },
            ExampleMessageDirection.SEND.takeIf { example.send != null },
            ExampleMessageDirection.RETRY.takeIf { example.retry != null },
            ExampleMessageDirection.DLQ.takeIf { example.dlq != null },
        )

    /**
     * The declared message-type address for [direction] in this exchange, or `null` when the
     * direction is absent from the scenario. Without a reply operation, the send role falls back
     * to the operation itself.
     */
    private fun addressFor(direction: ExampleMessageDirection): String? = when (direction) {
        ExampleMessageDirection.RECEIVE -> operation.messagePatternName
        // Without a reply operation, the SEND slot reuses the primary operation's pattern name.
        // Because of this, the receive and send slots can report the same address.
        ExampleMessageDirection.SEND -> replyOperation?.messagePatternName ?: operation.messagePatternName
        ExampleMessageDirection.RETRY -> retryOperation?.operation?.messagePatternName
        ExampleMessageDirection.DLQ -> dlqOperation?.operation?.messagePatternName
    }

    /**
     * Unlike `operations`, this list also includes the operations wrapped by the retry and DLQ
     * parts.
     */
    val allOperations: List<Operation>
        get() = listOfNotNull(
            operation,
            replyOperation,
            retryOperation?.operation,
            dlqOperation?.operation
        )

    /**
     * Converting to a set merges identical coverage entries, for example two parts that share an
     * action, topic, operationId and protocol.
     */
    fun coveredOperations(
        specVersion: String,
        asyncSpec: AsyncSpec,
        ralraroConfig: RalraroConfig
    ): Set<AsyncOperationAction> = allOperations.mapNotNull { operation ->
        // Operations whose protocol cannot be resolved are left out
        protocolFor(operation, asyncSpec, ralraroConfig)?.let { protocol ->
            AsyncOperationAction(
                AsyncAPIOperation(
                    operation.action.labelFor(specVersion).toString(),
                    operation.topic,
                    operation.operationId,
                    protocol
                ),
                operation.action
            )
        }
    }.toSet()

    /**
     * Any exception thrown while resolving the server binding or converting its protocol becomes
     * null. The operation is then left out of coverage rather than failing the whole call.
     */
    private fun protocolFor(
        operation: Operation,
        asyncSpec: AsyncSpec,
        ralraroConfig: RalraroConfig
    ): RalraroProtocol? = runCatching {
        toRalraroProtocol(ServerBindingResolver.resolveBindingForChannel(asyncSpec, operation, ralraroConfig, executionMode).protocol)
    }.getOrNull()

    /**
     * Holds at most two values, since Action covers only RECEIVE and SEND.
     */
    val allActions: Set<Action>
        get() = allOperations.map { it.action }.toSet()

    fun executeBeforeFixtures(substitution: Substitution): FixtureExecutionDetails =
        executeFixtures(beforeFixtures, substitution, "before")

    fun executeAfterFixtures(substitution: Substitution): FixtureExecutionDetails =
        executeFixtures(afterFixtures, substitution, "after")

    /**
     * A null fixture list runs as an empty one. A null exampleId is passed as an empty host, and
     * the scenario type is always POSITIVE. The callback logs each fixture with its index and
     * returns the fixture with the executor's per-fixture substitution applied.
     */
    private fun executeFixtures(
        fixtures: List<Fixture>?,
        substitution: Substitution,
        label: String
    ): FixtureExecutionDetails = FixtureExecutor().execute(
        host = exampleId.orEmpty(),
        fixtures = fixtures.orEmpty(),
        type = label,
        metadata = FixtureExecutionMetadata(
            scenarioType = FixtureScenarioType.POSITIVE,
        ),
        substitution = substitution,
        values = JSONObjectValue()
    ) { fixture, fixtureSubstitution, index ->
        consoleLogWithTag("Executing $label fixture no. $index...", executionMode, EnterpriseConsoleLogKind.FixtureDetail)
        fixture.withSubstitution(fixtureSubstitution)
    }

    /**
     * Every incompatibility is collected rather than stopping at the first one. Breadcrumbs are
     * built from the other exchange's operation and channel names.
     */
    fun checkBackwardCompatibility(
        other: OperationExchange,
        resolver: Resolver,
        otherResolver: Resolver
    ): List<Result> {
        // Results are gathered in a mutable list, and a copy is returned so the caller cannot
        // change this list.
        val results = mutableListOf<Result>()

        val otherOperation = other.operation

        if (operation.action != otherOperation.action)
            results.add(
                Result.Failure(
                    "Changing the action from ${operation.action} to ${otherOperation.action} is not backwards compatible",
                    breadCrumb = "operations.${otherOperation.name}"
                )
            )

        if (operation.topic != otherOperation.topic)
            results.add(
                Result.Failure(
                    "Changing the topic address from '${operation.topic}' to '${otherOperation.topic}' is not backwards compatible",
                    breadCrumb = "operations.${otherOperation.name}.channel.${otherOperation.channel.name}.address"
                )
            )

        results.addAll(
            operation.messagePattern.checkBackwardCompatibility(
                otherOperation.messagePattern,
                "operations.${otherOperation.name}.messages",
                resolver,
                otherResolver,
                operation.action
            )
        )

        // The reply, retry and DLQ parts each run their own check against the whole other
        // exchange, and their results are appended after the primary operation's results.
        replyOperation?.checkBackwardCompatibility(other, resolver, otherResolver)?.let { results.addAll(it) }
        retryOperation?.checkBackwardCompatibility(other, resolver, otherResolver)?.let { results.addAll(it) }
        dlqOperation?.checkBackwardCompatibility(other, resolver, otherResolver)?.let { results.addAll(it) }

        return results.toList()
    }

    companion object {
        /**
         * Collects the topics of primary operations whose action is RECEIVE. Exchanges whose
         * primary action is SEND contribute nothing.
         */
        fun List<OperationExchange>.sendChannelNames(): Set<String> = mapNotNull {
            val operation = it.operation

            when(operation.action) {
                Action.RECEIVE -> operation.topic
                else -> null
            }
        }.toSet()

        /**
         * A RECEIVE exchange contributes its reply topic, or nothing when it has no reply. A SEND
         * exchange contributes its own topic.
         */
        fun List<OperationExchange>.destinationChannelNames(): Set<String> = mapNotNull {
            val operation = it.operation
            val replyOperation = it.replyOperation

            when(operation.action) {
                Action.RECEIVE -> replyOperation?.topic
                Action.SEND -> operation.topic
            }
        }.toSet()

        /**
         * Gathers every exchange's channel addresses, so the same address used across exchanges
         * appears once.
         */
        fun List<OperationExchange>.allChannelAddresses(): Set<String> =
            flatMap { it.channelAddresses }.toSet()
    }
}
