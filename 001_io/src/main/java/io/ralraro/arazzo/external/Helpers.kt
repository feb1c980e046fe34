/*
 * Turns flow text into Arazzo spec files and back, and loads, validates, summarizes or charts
 * those specs. Most readers build ArazzoSettings from a RalraroConfig and the spec file, then read
 * the spec through the shared ArazzoSpecLoader factory before converting it. Flow text goes
 * through ArazzoFlowConverter and is serialized with FlowNode.mapper. Input JSON files are found
 * by one naming rule, which both saving and validation use.
 */
package io.ralraro.arazzo.external

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ralraro.arazzo.internal.action.ArazzoFlowConverter
import io.ralraro.arazzo.internal.action.FlowArazzoGenerator
import io.ralraro.arazzo.internal.action.FlowNode
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.output.OutputSourceDiscovery
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.report.MermaidFlowchart
import io.ralraro.arazzo.internal.step.ArazzoSpecLoader
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.arazzo.internal.step.HttpStep
import io.ralraro.arazzo.internal.validation.ArazzoSpecValidator
import io.ralraro.arazzo.internal.validation.WorkflowInputValidator
import io.ralraro.arazzo.internal.workflow.ArazzoSpecGenerator
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

private val jsonObjectMapper = jacksonObjectMapper()

fun discoverWorkflowOutputFields(generatedWorkflow: String, baseDir: File): String {
    val discoveries = OutputSourceDiscovery().discoverOutputs(generatedWorkflow, baseDir)
    // The discoveries are returned as a JSON string, not as objects.
    return jsonObjectMapper.writeValueAsString(discoveries)
}

fun parseArazzoFromFile(file: File, ralraroConfig: RalraroConfig = RalraroConfig()): List<ParsedWorkflow> {
    val settings = ArazzoSettings.fromConfig(ralraroConfig, file)
    val specificationFactory = ArazzoSpecLoader.factory
    // Unlike the other readers here, this calls loadValidated rather than read.
    val spec = specificationFactory.loadValidated(file, settings).toSpecification()
    // Each workflow becomes its id plus step ids tagged by API kind. The when has no else branch,
    // so it compiles only while these four types cover every step type.
    return spec.steps.map { workflow ->
        val steps = workflow.steps.map { step -> when (step) {
            is HttpStep -> ParsedStep(step.stepId, "OpenAPI")
            is GrpcStep -> ParsedStep(step.stepId, "Protobuf")
            is AsyncStep -> ParsedStep(step.stepId, "AsyncAPI")
            is GraphQLStep -> ParsedStep(step.stepId, "GraphQL")
        } }
        ParsedWorkflow(workflow.workflowId, steps)
    }
}

fun getWorkflowServers(specFile: File, ralraroConfig: RalraroConfig = RalraroConfig()): List<ServersData> {
    val settings = ArazzoSettings.fromConfig(ralraroConfig, specFile)
    val specificationFactory = ArazzoSpecLoader.factory
    val spec = specificationFactory.read(specFile, settings).toSpecification()
    return spec.steps.flatMap { workflow ->
        workflow.steps.map { step ->
            ServersData(
                specFile = File(step.stepDefinition.sourceLocation),
                apiName = step.stepDefinition.apiName,
                servers = step.stepDefinition.sourceHeaders
            )
        }
    }.distinctBy { it.apiName }
}

fun generateSkeletonMermaid(file: File): String {
    val specification = ArazzoSpecLoader.factory.read(file).toSpecification()
    // Records are empty, so the chart shows structure only, with no run results.
    return MermaidFlowchart(document = specification, records = emptyList()).toMermaid()
}

fun generateWorkflow(flow: String, baseDir: File): String {
    val conversion = ArazzoFlowConverter(flow, baseDir).convert()
    // Settings are normalized once and reused both for generation and for the final flow
    // conversion.
    val settings = ArazzoSettings.normalized(conversion.settings)
    val specificationInYaml = FlowNode.mapper.writeValueAsString(conversion.specification)
    // The spec is regenerated with the workflow output selections, and the generated inputs come
    // back alongside it.
    val (generatedSpec, inputs) = ArazzoSpecGenerator.generateFromText(
        text = specificationInYaml, file = baseDir, settings = settings, outputSelections = conversion.workflowOutputSelections
    )
    // The generated spec is dumped to YAML and turned back into flow text together with those
    // inputs.
    return specificationToFlow(inputContent = inputs, baseDir = baseDir, settings = settings, specContent = generatedSpec.dumpToYaml())
}

fun specificationToFlow(specContent: String, inputContent: Value, baseDir: File, settings: ArazzoSettings = ArazzoSettings()): String {
    return FlowArazzoGenerator.convertToArazzo(
        arazzo = specContent,
        values = inputContent,
        dir = baseDir,
        settings = settings
    )
}

fun flowToSpecification(flow: String, baseDir: File, validateSettings: Boolean = true): FlowToSpecData {
    // validateSettings goes straight to the converter and defaults to true.
    val conversion = ArazzoFlowConverter(flow, baseDir, validateSettings).convert()
    val settings = conversion.settings
    val inputs = conversion.inputJson
    val specFile = conversion.specFile
    val specContent = FlowNode.mapper.writeValueAsString(conversion.specification)
    return FlowToSpecData(specFile, specContent, inputs, settings)
}

fun saveFlowToFile(flow: String, outDir: File): FlowToSpecData {
    return flowToSpecification(flow, outDir).let { data ->
        outDir.mkdirs()
        data.possibleSpecFile.writeText(data.specification)
        // The inputs go to the sibling file named by resolveInputFile, since no explicit input
        // file is passed.
        resolveInputFile(data.possibleSpecFile, null).writeText(data.inputJson.toStringLiteral())
        data
    }
}

fun validateArazzoSpecification(specFile: File, inputFile: File? = null, workflowFileForConfig: File = specFile, ralraroConfig: RalraroConfig = RalraroConfig()): Result {
    val schemaResult = ArazzoObject.validateSchema(specFile)
    // Schema failures return before the inputs file is looked up, so a bad spec is reported even
    // when no inputs file exists.
    if (!schemaResult.isSuccess()) return schemaResult
    // A missing inputs file throws IllegalStateException instead of returning a failed Result.
    val inputsFile = getInputsFileOrThrow(specFile, inputFile = inputFile)
    // Settings may come from a different file than the spec, through workflowFileForConfig.
    val settings = ArazzoSettings.fromConfig(ralraroConfig, workflowFileForConfig)
    val specification = ArazzoSpecLoader.factory.read(specFile, settings)
    // A step that cannot be resolved (e.g. an unknown operationId) gives a failed Result like other problems.
    return try { ArazzoSpecValidator(specification, settings, inputsFile).execute() } catch (e: ContractException) { e.failure() }
}

fun validateInputs(specFile: File, inputValue: JSONObjectValue): Result {
    return WorkflowInputValidator.validateAgainstFile(specFile, inputValue)
}

// Falls back to "<spec name>_input.json" next to the spec file
private fun resolveInputFile(specFile: File, inputFile: File?): File {
    // For "orders.arazzo.yaml", nameWithoutExtension is "orders.arazzo", which gives
    // "orders.arazzo_input.json".
    return inputFile ?: specFile.resolveSibling("${specFile.nameWithoutExtension}_input.json")
}

fun getInputsFileOrThrow(file: File, inputFile: File?): File {
    val inputsFile = resolveInputFile(file, inputFile = inputFile)
    if (!inputsFile.exists()) {
        throw IllegalStateException("Input file not found at ${inputsFile.canonicalPath}")
    }
    return inputsFile
}
