/*
 * Works out, for each step of one Arazzo workflow, which runtime expressions it exposes as outputs
 * and which fields lie under each. discoverOutputs converts the source, loads the spec and
 * requires exactly one workflow before handing it to outputsForWorkflow. That method dispatches on
 * step type to a helper that resolves the step's scenario or operation and adds OutputSource
 * entries. Each entry's fields come from the shared OutputFieldMapper.
 */
package io.ralraro.arazzo.internal.output

import io.ralraro.arazzo.internal.action.ArazzoFlowConverter
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.dto.OutputSource
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.step.ArazzoSpecLoader
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.arazzo.internal.step.HttpStep
import io.ralraro.arazzo.internal.step.errorResponsePattern
import io.ralraro.arazzo.internal.step.graphqlResponsePattern
import io.ralraro.arazzo.internal.step.grpcBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import java.io.File

internal class OutputSourceDiscovery(
    private val converter: OutputFieldMapper = OutputFieldMapper()
) {
    private companion object {
        private const val RESPONSE_BODY_EXPRESSION = "\$response.body"
        private const val RESPONSE_STATUS_EXPRESSION = "\$response.status"
        private const val RESPONSE_HEADER_EXPRESSION = "\$response.header"
        private const val MESSAGE_PAYLOAD_EXPRESSION = "\$message.payload"
        private const val MESSAGE_HEADER_EXPRESSION = "\$message.header"
    }

    /**
     * Throws ContractException when the loaded specification holds zero workflows or more than
     * one.
     */
    fun discoverOutputs(source: String, inputFile: File): List<OutputSource> {
        val conversion = ArazzoFlowConverter(source, inputFile).convert()
        val spec = ArazzoSpecLoader.fromObject(
            arazzoObject = conversion.specification,
            file = conversion.specFile,
            settings = conversion.settings ?: ArazzoSettings()
        )
        val workflow = spec.toSpecification().workflows.singleOrNull()
            ?: throw ContractException("Workflow output discovery requires exactly one workflow")
        return outputsForWorkflow(workflow)
    }

    fun outputsForWorkflow(workflow: ArazzoWorkflow): List<OutputSource> {
        // Entries follow step order, and within a step the body or payload comes before headers or
        // status. Steps of any other type add nothing.
        return buildList {
            workflow.steps.forEach { step ->
                when (step) {
                    is HttpStep -> addOpenApiOutputs(step)
                    is GrpcStep -> addProtobufOutputs(step)
                    is AsyncStep -> addAsyncApiOutputs(step)
                    is GraphQLStep -> addGraphQlOutputs(step)
                }
            }
        }
    }

    /**
     * Only OpenAPI entries get a label; the other step types leave it null.
     */
    private fun MutableList<OutputSource>.addOpenApiOutputs(step: HttpStep) {
        val scenario = step.apiData.resolveScenario(step)
        val label = scenario.responseLabel()
        add(step.stepId, "openapi", RESPONSE_BODY_EXPRESSION, scenario.httpResponsePattern.body, scenario.resolver, label)
        add(
            stepId = step.stepId,
            sourceType = "openapi",
            sourceExpression = RESPONSE_HEADER_EXPRESSION,
            pattern = JSONObjectPattern(scenario.httpResponsePattern.headersPattern.pattern, additionalProperties = AdditionalProperties.FreeForm),
            resolver = scenario.resolver,
            label = label
        )
    }

    private fun MutableList<OutputSource>.addProtobufOutputs(step: GrpcStep) {
        val scenario = step.apiData.findRpcMethod(step)
        add(step.stepId, "protobuf", RESPONSE_BODY_EXPRESSION, scenario.rpc.grpcBodyPattern(scenario.rpc.resolver), scenario.rpc.resolver)
        // The status output is described by errorResponsePattern rather than a pattern taken from
        // the RPC.
        add(step.stepId, "protobuf", RESPONSE_STATUS_EXPRESSION, errorResponsePattern(), scenario.rpc.resolver)
    }

    private fun MutableList<OutputSource>.addAsyncApiOutputs(step: AsyncStep) {
        // Only receive steps expose message outputs; other actions add no entries.
        if (step.action != StepObjectAction.Receive) return
        val operation = step.apiData.resolveOperation(step)
        add(step.stepId, "asyncapi", MESSAGE_PAYLOAD_EXPRESSION, operation.payloadPattern, step.resolver)
        add(step.stepId, "asyncapi", MESSAGE_HEADER_EXPRESSION, operation.headersPattern, step.resolver)
    }

    private fun MutableList<OutputSource>.addGraphQlOutputs(step: GraphQLStep) {
        val operation = step.apiData.buildOperation(step)
        // getValue throws if "response", "body" or "header" is missing, and the cast fails if the
        // response entry is not a JSONObjectPattern.
        val responsePattern = operation.graphqlResponsePattern(false).pattern.getValue("response") as JSONObjectPattern
        add(step.stepId, "graphql", RESPONSE_BODY_EXPRESSION, responsePattern.pattern.getValue("body"), operation.resolver)
        add(step.stepId, "graphql", RESPONSE_HEADER_EXPRESSION, responsePattern.pattern.getValue("header"), operation.resolver)
    }

    private fun MutableList<OutputSource>.add(
        stepId: String,
        sourceType: String,
        sourceExpression: String,
        pattern: Pattern,
        resolver: Resolver,
        label: String? = null
    ) {
        // Each entry's fields come from converter.toOutputFields on the given pattern and
        // resolver.
        add(
            OutputSource(
                stepId = stepId,
                stepType = sourceType,
                root = sourceExpression,
                fields = converter.toOutputFields(pattern, resolver),
                label = label
            )
        )
    }

    /**
     * Status 200 with content type application/json gives "200 application/json"; status 1000 with
     * no content type gives "default".
     */
    private fun Scenario.responseLabel(): String {
        val contentType = responseContentType?.let { " $it" } ?: ""
        // 1000 stands for the default response
        val status = httpResponsePattern.status.takeIf { it != 1000 }?.toString() ?: "default"
        return status + contentType
    }
}
