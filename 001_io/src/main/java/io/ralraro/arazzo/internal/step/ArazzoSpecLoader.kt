/*
 * Turns a parsed Arazzo document and its source adapters into an ActionGroup of executable
 * workflows and steps. The companion builds loaders from a file, from text or from a parsed
 * object, optionally running validation first. toSpecification then walks each workflow and each
 * of its steps, and wraps every level in attempt with a breadcrumb, so a failure is labelled
 * ARAZZO-SPEC, WORKFLOW, the workflow id, STEP, then the step id. Each step is matched with its
 * resolved adapter and converted into an HttpStep, AsyncStep, GrpcStep or GraphQLStep, and
 * features that are not supported are rejected with a ContractException.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.arazzo.internal.parser.models.step.AsyncApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.GraphQLStepObject
import io.ralraro.arazzo.internal.parser.models.step.GrpcStepObject
import io.ralraro.arazzo.internal.parser.models.step.OpenApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.RpcProtocol
import io.ralraro.arazzo.internal.parser.models.step.RpcStepObject
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.parser.models.step.WorkflowStepObject
import io.ralraro.arazzo.internal.parser.models.step.rpc.RpcRequestBody
import io.ralraro.arazzo.internal.validation.ArazzoSpecValidator
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.attempt
import io.ralraro.core.utilities.Flags
import java.io.File

/**
 * Holds the parsed spec, the adapters that steps are resolved against, and the source file those
 * adapters were created from.
 */
class ArazzoSpecLoader(
    val spec: ArazzoObject,
    val apiDefinitions: List<SourceAdapter<*, *>>,
    val file: File,
) {
    companion object Factory {
        val factory: Factory get() = this

        /**
         * Creates one Resolver from the component patterns and shares it with every workflow; when
         * there are no components, an empty pattern map is used.
         */
        private fun buildSpecification(loader: ArazzoSpecLoader): ActionGroup {
            val resolver = Resolver(
                newPatterns = loader.spec.components?.inputToRalraroPattern().orEmpty()
            )

            // Workflows are converted in order, and an exception that escapes attempt ends the
            // map, so later workflows are not converted.
            val workflows: List<ArazzoWorkflow> = loader.spec.workflows.map { workflow ->
                attempt(breadCrumb = "WORKFLOW") {
                    convertWorkflowStatic(loader, workflow, resolver)
                }
            }

            return ActionGroup(steps = workflows)
        }

        /**
         * Goes back through the instance method so the workflow id breadcrumb sits inside the
         * WORKFLOW one.
         */
        private fun convertWorkflowStatic(
            loader: ArazzoSpecLoader,
            workflow: WorkflowObject,
            resolver: Resolver,
        ): ArazzoWorkflow = loader.convertWorkflow(workflow, resolver)

        /**
         * After the step is converted, the workflow-level parameters, success actions and failure
         * actions are attached to it through withActions.
         */
        private fun convertStepStatic(
            loader: ArazzoSpecLoader,
            step: StepObject,
            parameters: List<StepParameter>,
            successActions: List<ArazzoSuccessAction>,
            failureActions: List<FailureAction>,
        ): ArazzoStep = loader.toStepSpec(step)
            .withActions(parameters, successActions, failureActions)

        /**
         * Workflow-level actions and parameters are resolved against the spec once here, then
         * reused for every step and for the resulting workflow.
         */
        private fun convertWorkflowBody(
            workflow: WorkflowObject,
            loader: ArazzoSpecLoader,
            resolver: Resolver,
        ): ArazzoWorkflow {
            val successActions: List<ArazzoSuccessAction> = workflow.resolveSuccessActions(loader.spec)
            val failureActions: List<FailureAction> = workflow.resolveFailureActions(loader.spec)
            val parameters: List<StepParameter> = workflow.resolveParameters(loader.spec)

            val steps: List<ArazzoStep> = workflow.steps.map { step ->
                attempt(breadCrumb = "STEP") {
                    convertStepStatic(loader, step, parameters, successActions, failureActions)
                }
            }

            // A workflow with no convertible input schema accepts any input through
            // AnyValuePattern; a missing dependsOn or missing outputs become empty.
            return ArazzoWorkflow(
                workflowId = workflow.workflowId,
                summary = workflow.summary,
                description = workflow.description,
                inputs = workflow.inputSchemaToRalraroPattern(loader.spec) ?: AnyValuePattern,
                dependsOn = workflow.dependsOn.orEmpty(),
                steps = steps,
                successActions = successActions,
                failureActions = failureActions,
                parameters = parameters,
                outputs = workflow.outputs.orEmpty(),
                resolver = resolver,
            )
        }

        private fun convertStep(step: StepObject, loader: ArazzoSpecLoader): ArazzoStep {
            // Steps that call another workflow are rejected before any adapter lookup.
            if (step is WorkflowStepObject) WorkflowStepObject.unsupportedError()
            // Finds, among the loader's adapters, the one this step's source points to.
            val apis: SourceAdapter<*, *> = step.resolveApiData(loader.spec, loader.apiDefinitions)

            // The adapter kind and the step kind must agree, so an OpenApiStepObject whose source
            // resolves to AsyncApiData falls through to the error that names the step id.
            return when {
                apis is OpenApiData && step is OpenApiStepObject -> loader.convertOpenApiStep(step, apis)
                apis is AsyncApiData && step is AsyncApiStepObject -> loader.convertAsyncApiStep(step, apis)
                apis is GrpcData && step is RpcStepObject -> loader.convertRpcStep(step, apis)
                apis is GraphQLSource && step is GraphQLStepObject -> loader.convertGraphQLStep(step, apis)
                else -> throw ContractException("No matching API found for step: ${step.stepId}")
            }
        }

        /**
         * Uses the partial reader, unlike read below, which uses the full ArazzoObject.read.
         */
        fun load(file: File, settings: ArazzoSettings = ArazzoSettings()): ArazzoSpecLoader =
            fromObject(ArazzoObject.readPartial(file), file, settings)

        /**
         * The file is used only for its extension, as the parse format, and as the base for
         * creating adapters.
         */
        fun loadFromText(text: String, file: File, settings: ArazzoSettings = ArazzoSettings()): ArazzoSpecLoader =
            fromObject(ArazzoObject.readPartial(text, file.extension), file, settings)

        fun fromObject(arazzoObject: ArazzoObject, file: File, settings: ArazzoSettings): ArazzoSpecLoader =
            ArazzoSpecLoader(arazzoObject, SourceAdapter.createAdapters(file, arazzoObject, settings), file)

        fun read(file: File, settings: ArazzoSettings = ArazzoSettings()): ArazzoSpecLoader {
            val arazzo = ArazzoObject.read(file)
            return ArazzoSpecLoader(arazzo, SourceAdapter.createAdapters(file, arazzo, settings), file)
        }

        /**
         * Validation runs unless the ARAZZO_VALIDATE flag is set to false; on failure a header is
         * logged and throwOnFailure raises the errors, otherwise the loader is returned.
         */
        fun loadValidated(
            file: File,
            settings: ArazzoSettings = ArazzoSettings(),
            customValidatorFile: File? = null,
        ): ArazzoSpecLoader {
            val loader = read(file, settings)
            if (Flags.getBooleanValue("ARAZZO_VALIDATE", true)) {
                val result = ArazzoSpecValidator(loader, settings, customValidatorFile).execute()
                if (!result.isSuccess()) {
                    consoleLog("""
                        Arazzo Specification ${file.nameWithoutExtension} is Invalid
                        Fix the errors using the validate command and try again, ERRORS:
                    """.trimIndent() + "\n")
                    result.throwOnFailure()
                }
            }
            return loader
        }
    }

    /**
     * Outermost breadcrumb for the whole conversion.
     */
    fun toSpecification(): ActionGroup = attempt(breadCrumb = "ARAZZO-SPEC") {
        buildSpecification(this)
    }

    private fun convertWorkflow(
        workflow: WorkflowObject,
        resolver: Resolver,
    ): ArazzoWorkflow = attempt(breadCrumb = workflow.workflowId) {
        convertWorkflowBody(workflow, this, resolver)
    }

    /**
     * Uses the step id as the breadcrumb, nested under the STEP crumb added by
     * convertWorkflowBody.
     */
    private fun toStepSpec(step: StepObject): ArazzoStep = attempt(breadCrumb = step.stepId) {
        convertStep(step, this)
    }

    /**
     * Only the gRPC protocol carried by a GrpcStepObject is accepted; any other RPC step is
     * rejected with its protocol value in the message.
     */
    private fun convertRpcStep(step: RpcStepObject, grpcData: GrpcData): GrpcStep {
        if (step.rpcProtocol != RpcProtocol.GRPC || step !is GrpcStepObject) {
            throw ContractException("RPC protocol '${step.rpcProtocol.value}' is not yet supported")
        }

        val grpc = GrpcStep(
            stepId = step.stepId,
            description = step.description,
            rpcMethod = step.rpcMethod,
            requestBody = step.requestBody,
            parameters = step.resolveParameters(spec),
            successCriteria = step.resolveCriteria(spec),
            onSuccess = step.resolveSuccessActions(spec),
            onFailure = step.resolveFailureActions(spec),
            outputs = step.outputs.orEmpty(),
            apiData = grpcData,
            timeout = step.timeout,
            dependsOn = step.dependsOn,
        )

        // The GrpcStep is built first because the method lookup takes the step itself.
        val scenario = grpcData.findRpcMethod(grpc)
        // Client, server or bidirectional streaming in the RPC definition, or a Stream request
        // body, all count as streaming.
        val isStreaming = scenario.rpc.requestStreaming || scenario.rpc.responseStreaming || step.requestBody is RpcRequestBody.Stream<*>
        if (isStreaming) throw ContractException("Streaming gRPC methods are not yet supported")
        // Any step parameter, which for gRPC would be metadata, rejects the step.
        if (grpc.parameters.isNotEmpty()) throw ContractException("gRPC metadata parameters are not yet supported")

        return grpc
    }

    /**
     * Builds the step from the resolved parameters, criteria and actions, then checks the
     * parameter locations.
     */
    private fun convertGraphQLStep(step: GraphQLStepObject, source: GraphQLSource): GraphQLStep {
        val graphql = GraphQLStep(
            description = step.description,
            stepId = step.stepId,
            graphqlOperation = step.graphqlOperation,
            parameters = step.resolveParameters(spec),
            successCriteria = step.resolveCriteria(spec),
            onSuccess = step.resolveSuccessActions(spec),
            onFailure = step.resolveFailureActions(spec),
            outputs = step.outputs.orEmpty(),
            apiData = source,
            timeout = step.timeout,
            dependsOn = step.dependsOn,
        )

        // A single parameter with a location other than VARIABLE rejects the whole step; an empty
        // parameter list passes.
        if (graphql.parameters.any { it.type != ParameterLocation.VARIABLE }) {
            throw ContractException("GraphQL parameter locations other than 'variable' are not yet supported")
        }
        return graphql
    }

    /**
     * Maps the OpenAPI step directly, taking the operation id and path from the step's own
     * resolution; no checks are made here.
     */
    private fun convertOpenApiStep(
        step: OpenApiStepObject,
        data: OpenApiData,
    ): HttpStep = HttpStep(
        apiData = data,
        stepId = step.stepId,
        description = step.description,
        operationId = step.resolveOperationId(),
        operationPath = step.resolvePath(),
        requestBody = step.requestBody,
        parameters = step.resolveParameters(spec),
        successCriteria = step.resolveCriteria(spec),
        onSuccess = step.resolveSuccessActions(spec),
        onFailure = step.resolveFailureActions(spec),
        outputs = step.outputs.orEmpty(),
        timeout = step.timeout,
        dependsOn = step.dependsOn,
    )

    /**
     * For the timeout, an explicit value always wins; a Receive step without one gets 6000, so a
     * Receive step with no timeout ends up with 6000L, while a send step with none keeps null.
     */
    private fun convertAsyncApiStep(
        step: AsyncApiStepObject,
        data: AsyncApiData,
    ): AsyncStep = AsyncStep(
        apiData = data,
        stepId = step.stepId,
        description = step.description,
        operationId = step.resolveOperationId(),
        channelPath = step.resolvePath(),
        requestBody = step.requestBody,
        parameters = step.resolveParameters(spec),
        successCriteria = step.resolveCriteria(spec),
        onSuccess = step.resolveSuccessActions(spec),
        onFailure = step.resolveFailureActions(spec),
        outputs = step.outputs.orEmpty(),
        // Receive steps fall back to a default timeout when none is given
        timeout = step.timeout ?: if (step.action == StepObjectAction.Receive) 6000L else null,
        dependsOn = step.dependsOn,
        action = step.action,
        correlationId = step.correlationId,
    )
}
