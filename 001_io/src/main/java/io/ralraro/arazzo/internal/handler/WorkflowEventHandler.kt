/*
 * Converts events recorded by HTTP, GraphQL, AsyncAPI and gRPC stubs into WorkflowMockEvent
 * records attributed to one workflow step. Each handler pairs a workflow with one step and
 * resolves that step's operation descriptor once, when the handler is constructed. toWorkflowEvent
 * first checks that the event's example identity, decoded through IdentityCodec, belongs to this
 * workflow and step, and that the protocol details match. If they do, it builds a named event
 * whose store merges the request and response contexts; if not, it returns null. Companion
 * factories build events labeled "Unknown" with an empty store for events tied to no step, and
 * GraphQL reuses the HTTP builder.
 */
package io.ralraro.arazzo.internal.handler

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.arazzo.internal.conversion.toValue
import io.ralraro.arazzo.internal.examples.IdentityCodec
import io.ralraro.arazzo.internal.execution.WorkflowContext
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.arazzo.internal.step.HttpStep
import io.ralraro.arazzo.internal.step.graphql.ArazzoGraphQLOperation as GraphQLOperationDto
import io.ralraro.async.api.OperationDTO
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.core.HttpRequest
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.grpc.coverage.GrpcTestResultRecord
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.listener.MockEvent

internal sealed interface WorkflowEventHandler<T> {
    val workflow: ArazzoWorkflow
    val step: ArazzoStep

    /**
     * Returns null when the event does not belong to this handler's step, so a caller can try
     * handlers in turn.
     */
    fun toWorkflowEvent(event: T): WorkflowMockEvent?

    data class HttpEventHandler(
        override val workflow: ArazzoWorkflow,
        override val step: HttpStep,
    ) : WorkflowEventHandler<MockEvent> {
        // Resolved once per handler, so every incoming event is compared against the same
        // scenario.
        private val scenario: Scenario = step.apiData.resolveScenario(step)

        override fun toWorkflowEvent(event: MockEvent): WorkflowMockEvent? {
            if (!matchesEvent(event)) {
                return null
            }

            // The extracted prefix, which may be null, is used only to build the event's display
            // name through describeMatch.
            val exampleName = IdentityCodec.extractPrefix(
                value = event.exampleName,
                workflowId = workflow.workflowId,
                stepId = step.stepId,
            )
            return buildHttpEvent(
                event = event,
                workflowId = workflow.workflowId,
                stepId = step.stepId,
                exampleName = exampleName,
            )
        }

        private fun matchesEvent(event: MockEvent): Boolean {
            // An event without a scenario can never match, because the elvis fallback is false
            // even when the identity check passes.
            return IdentityCodec.matches(event.exampleName, workflow.workflowId, step.stepId)
                && event.scenario?.let { scenario.matchesScenario(it) } ?: false
        }

        // Path and method must be equal. A null requestContentType on this step's scenario acts as
        // a wildcard: a step scenario with null content type matches events of any content type,
        // while one with "application/json" matches only events with "application/json".
        private fun Scenario.matchesScenario(otherScenario: Scenario): Boolean {
            return this.path == otherScenario.path
                && this.method == otherScenario.method
                && (this.requestContentType == null || this.requestContentType == otherScenario.requestContentType)
        }

        companion object HttpEventFactory {
            /**
             * Shared with GraphQLEventHandler, which passes its own resolved example name.
             */
            fun buildHttpEvent(
                event: MockEvent,
                workflowId: String,
                stepId: String,
                exampleName: String?,
            ): WorkflowMockEvent {
                val requestContext = WorkflowContext(HttpStep.requestToJson(event.request))
                // A missing response becomes an empty JSON object, so the merge below always has
                // both sides.
                val responseContext = WorkflowContext(
                    event.response?.let { HttpStep.responseToJson(it) } ?: JSONObjectValue(),
                )

                // The store is the request context merged with the response context, with the
                // request context as the receiver of merge.
                return WorkflowMockEvent(
                    name = StepMatchMessages.describeMatch(
                        messageType = "Request",
                        workflowId = workflowId,
                        stepId = stepId,
                        exampleName = exampleName,
                    ),
                    workflow = workflowId,
                    step = stepId,
                    request = RequestType.Http(event.request),
                    requestTime = event.requestTime,
                    response = event.response?.let(ResponseType::Http),
                    responseTime = event.responseTime,
                    result = event.result,
                    stubResult = event.stubResult,
                    details = event.details,
                    store = requestContext.merge(responseContext)
                )
            }

            /**
             * Unlike unmatchedAsyncEvent, this overrides the event's own stub result with
             * MissingInSpec.
             */
            fun unmatchedHttpEvent(event: MockEvent): WorkflowMockEvent {
                return WorkflowMockEvent(
                    name = "Unmatched HTTP request",
                    workflow = "Unknown",
                    step = "Unknown",
                    request = RequestType.Http(event.request),
                    requestTime = event.requestTime,
                    response = event.response?.let(ResponseType::Http),
                    responseTime = event.responseTime,
                    result = event.result,
                    stubResult = TestResult.MissingInSpec,
                    details = event.details,
                    store = WorkflowContext(),
                )
            }
        }
    }

    data class GraphQLEventHandler(
        override val workflow: ArazzoWorkflow,
        override val step: GraphQLStep,
    ) : WorkflowEventHandler<MockEvent> {
        /**
         * Built once per handler. Its document is compared against typename-only queries, and its
         * rootFields are used to resolve example names.
         */
        private val operation: GraphQLOperationDto = step.apiData.buildOperation(step)

        override fun toWorkflowEvent(event: MockEvent): WorkflowMockEvent? {
            if (!matchesEvent(event)) {
                return null
            }

            val workflowEvent = HttpEventHandler.buildHttpEvent(
                event = event,
                workflowId = workflow.workflowId,
                stepId = step.stepId,
                exampleName = resolveOperationName(event),
            )
            // Events that carry a scenario or example keep the stub's results. Events reaching
            // this point with neither are the typename-only matches from matchesEvent, and they
            // are reported as successes.
            if (event.scenario != null || event.exampleName != null) {
                return workflowEvent
            }

            return workflowEvent.copy(
                result = Result.Success(),
                stubResult = TestResult.Success,
            )
        }

        private fun matchesEvent(event: MockEvent): Boolean {
            // Typename-only responses carry no scenario or example, so they are matched by the query document
            if (event.scenario == null && event.exampleName == null) {
                // All four conditions must hold. The query string is compared exactly with
                // operation.document, so any textual difference, including whitespace, prevents a
                // match.
                return event.response?.headers?.get("X-Ralraro-GraphQL-Typename-Only") == "true"
                    && event.request.method.equals("POST", ignoreCase = true)
                    && event.request.path == "/graphql"
                    && extractQuery(effectiveRequest(event)) == operation.document
            }

            // If only one of scenario and exampleName is present, findExampleName yields null and
            // the event is rejected.
            val exampleName = findExampleName(event)
                ?: return false
            return IdentityCodec.matches(exampleName, workflow.workflowId, step.stepId)
        }

        /**
         * Yields null when no root field matches, and describeMatch then receives a null example
         * name.
         */
        private fun resolveOperationName(event: MockEvent): String? {
            val exampleName = findExampleName(event)
                ?: return null
            return IdentityCodec.extractPrefix(
                value = exampleName,
                workflowId = workflow.workflowId,
                stepId = step.stepId,
            )
        }

        /**
         * Picks the first root field whose scenario name equals the event's and whose name is a
         * suffix of the example. For example, "abc_user" with a matching field "user" yields
         * "abc". The prefix is then checked or decoded by IdentityCodec.
         */
        private fun findExampleName(event: MockEvent): String? {
            val scenario = event.scenario
                ?: return null
            val exampleName = event.exampleName
                ?: return null
            val rootField = operation.rootFields.firstOrNull { field ->
                field.scenario.name == scenario.name
                    && exampleName.endsWith("_${field.fieldName}")
            } ?: return null
            return exampleName.removeSuffix("_${rootField.fieldName}")
        }

        /**
         * Prefers the request as it was before any pre-hook changed it, so query matching sees the
         * client's body.
         */
        private fun effectiveRequest(event: MockEvent): HttpRequest {
            return event.preHookRequest?.originalValue ?: event.request
        }

        /**
         * Returns null when the body is not a JSON object or "query" is absent or not a string.
         */
        private fun extractQuery(request: HttpRequest): String? {
            return (request.body as? JSONObjectValue)?.jsonObject?.get("query")?.let { (it as? StringValue)?.string }
        }

    }

    data class AsyncEventHandler(
        override val workflow: ArazzoWorkflow,
        override val step: AsyncStep,
    ) : WorkflowEventHandler<AsyncMockEvent> {
        /**
         * Resolved once per handler. Send steps compare against its topic, and Receive steps
         * compare against its opposite operation's topic.
         */
        private val operation: OperationDTO = step.apiData.resolveOperation(step)

        override fun toWorkflowEvent(event: AsyncMockEvent): WorkflowMockEvent? {
            if (!matchesEvent(event)) {
                return null
            }

            val exampleName = IdentityCodec.extractPrefix(
                value = event.exampleName,
                workflowId = workflow.workflowId,
                stepId = step.stepId,
            )
            // Only the side that fits the step's action is stored. Send keeps the request, Receive
            // keeps the response, and the other side is an empty JSON object context. toJsonObject
            // is called with step in scope.
            val requestContext = buildMessageValue(
                include = step.action == StepObjectAction.Send,
            ) { with(step) { event.request.toJsonObject() } }
            val responseContext = buildMessageValue(
                include = step.action == StepObjectAction.Receive,
            ) { event.response?.let { with(step) { it.toJsonObject() } } }

            return WorkflowMockEvent(
                name = StepMatchMessages.describeMatch(
                    messageType = "Message",
                    workflowId = workflow.workflowId,
                    stepId = step.stepId,
                    exampleName = exampleName,
                ),
                workflow = workflow.workflowId,
                step = step.stepId,
                request = RequestType.Message(event.request),
                requestTime = event.requestTime,
                response = event.response?.let(ResponseType::Message),
                responseTime = event.responseTime,
                result = event.result,
                stubResult = event.stubResult,
                details = event.details,
                store = requestContext.merge(responseContext),
            )
        }

        /**
         * The when covers both StepObjectAction values with no else branch, so each action routes
         * to exactly one matcher.
         */
        private fun matchesEvent(event: AsyncMockEvent): Boolean {
            if (!IdentityCodec.matches(event.exampleName, workflow.workflowId, step.stepId)) {
                return false
            }

            return when (step.action) {
                StepObjectAction.Send -> matchesSend(event)
                StepObjectAction.Receive -> matchesReceive(event)
            }
        }

        private fun matchesSend(event: AsyncMockEvent): Boolean {
            // For Send, the event's channel action is reversed before conversion, so the step
            // matches only when the reversed action maps to Send. The channel address must also
            // equal the operation's topic.
            val expectedAction = StepObjectAction.fromValue(event.channelDto.action.reverse().value)
            return step.action == expectedAction
                && event.channelDto.channelAddress == operation.topic
                && (step.operationId == null || step.operationId == event.channelDto.operationId)
        }

        private fun matchesReceive(event: AsyncMockEvent): Boolean {
            // For Receive, the channel action is used unreversed, and the address is compared with
            // the opposite operation's topic, which is null when there is no opposite operation.
            val expectedAction = StepObjectAction.fromValue(event.channelDto.action.value)
            return step.action == expectedAction
                && event.channelDto.channelAddress == operation.oppositeDTO?.topic
                && (step.operationId == null || step.operationId == event.channelDto.operationId)
        }

        /**
         * Has three outcomes. An excluded side gets a context over an empty JSON object, an
         * included side with no body gets a default WorkflowContext(), and otherwise the payload
         * itself is wrapped.
         */
        private fun buildMessageValue(
            include: Boolean,
            body: () -> JSONObjectValue?,
        ): WorkflowContext {
            if (!include) {
                return WorkflowContext(JSONObjectValue())
            }
            val payload = body() ?: return WorkflowContext()
            return WorkflowContext(payload)
        }

        companion object AsyncEventFactory {
            /**
             * Unlike the HTTP and gRPC factories, this keeps the event's own stubResult instead of
             * forcing MissingInSpec.
             */
            fun unmatchedAsyncEvent(event: AsyncMockEvent): WorkflowMockEvent {
                return WorkflowMockEvent(
                    name = "Unmatched AsyncAPI message",
                    workflow = "Unknown",
                    step = "Unknown",
                    request = RequestType.Message(event.request),
                    requestTime = event.requestTime,
                    response = event.response?.let(ResponseType::Message),
                    responseTime = event.responseTime,
                    result = event.result,
                    stubResult = event.stubResult,
                    details = event.details,
                    store = WorkflowContext(),
                )
            }
        }
    }

    data class GrpcEventHandler(
        override val workflow: ArazzoWorkflow,
        override val step: GrpcStep,
    ) : WorkflowEventHandler<GrpcTestResultRecord> {
        /**
         * The RPC method's operation path, which matchesEvent compares with each event's scenario
         * path.
         */
        private val workflowDescription: String = step.apiData.findRpcMethod(step).operationPath

        override fun toWorkflowEvent(event: GrpcTestResultRecord): WorkflowMockEvent? {
            // The current time is taken as the response time, and the request time is derived
            // backwards from it. With a time of 10000 and a duration of 250, requestTime is 9750.
            val responseTime = System.currentTimeMillis()
            if (!matchesEvent(event)) {
                return null
            }

            // For gRPC, the example identity is carried in the description of the request type's
            // example.
            val exampleName = IdentityCodec.extractPrefix(
                value = event.scenario.rpc.requestType.example?.description,
                workflowId = workflow.workflowId,
                stepId = step.stepId,
            )
            // A null or blank request parses as an empty JSON object.
            val requestType = RequestType.Grpc(parseJson(event.request ?: ""))
            val responseType = GrpcEventFactory.responseOf(event)

            // Unlike the HTTP and Async handlers, the store nests both sides under "request" and
            // "response" keys.
            return WorkflowMockEvent(
                name = StepMatchMessages.describeMatch(
                    messageType = "RPC request",
                    workflowId = workflow.workflowId,
                    stepId = step.stepId,
                    exampleName = exampleName,
                ),
                workflow = workflow.workflowId,
                step = step.stepId,
                request = requestType,
                requestTime = responseTime - event.duration,
                response = responseType,
                responseTime = responseTime,
                result = event.grpcResult,
                stubResult = event.result,
                details = event.grpcResult.reportString(),
                store = WorkflowContext(
                    JSONObjectValue(
                        mapOf(
                            "request" to requestType.toValue(),
                            "response" to responseType.toValue(),
                        ),
                    ),
                ),
            )
        }

        private fun matchesEvent(event: GrpcTestResultRecord): Boolean {
            val exampleName = event.scenario.rpc.requestType.example?.description
            // A missing example description is passed to IdentityCodec as null, just like the
            // example names in the other handlers.
            if (!IdentityCodec.matches(exampleName, workflow.workflowId, step.stepId)) {
                return false
            }

            return event.scenario.operationPath == workflowDescription
        }

        companion object GrpcEventFactory {
            /**
             * Jackson reads the text into plain maps, lists and scalars, which toValue then
             * converts. Malformed JSON makes readValue throw, and nothing here catches it.
             */
            private fun parseJson(json: String): Value {
                val objectMapper = ObjectMapper()
                val rawJson = json.ifBlank { "{}" }
                return objectMapper.readValue(rawJson, Any::class.java).toValue()
            }

            private fun responseOf(event: GrpcTestResultRecord): ResponseType.Grpc {
                val body = when {
                    // A nonzero status, meaning any gRPC status other than OK, yields a NullValue
                    // body even when a response string is present.
                    event.status.code != 0 -> NullValue
                    else -> event.response?.let { parseJson(it) } ?: NullValue
                }
                return ResponseType.Grpc(
                    body = body,
                    status = event.status,
                )
            }

            /**
             * Uses the same time derivation as toWorkflowEvent, but sets stubResult to
             * MissingInSpec and leaves the store empty.
             */
            fun unmatchedGrpcEvent(event: GrpcTestResultRecord): WorkflowMockEvent {
                val responseTime = System.currentTimeMillis()
                val requestType = RequestType.Grpc(parseJson(event.request ?: ""))
                val responseType = responseOf(event)
                return WorkflowMockEvent(
                    name = "Unmatched RPC request",
                    workflow = "Unknown",
                    step = "Unknown",
                    request = requestType,
                    requestTime = responseTime - event.duration,
                    response = responseType,
                    responseTime = responseTime,
                    result = event.grpcResult,
                    stubResult = TestResult.MissingInSpec,
                    details = event.grpcResult.reportString(),
                    store = WorkflowContext(),
                )
            }
        }

    }
}
