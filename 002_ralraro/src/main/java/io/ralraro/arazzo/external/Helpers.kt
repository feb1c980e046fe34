/*
 * Public entry points over the Arazzo tooling. Each function takes a spec file and, where needed,
 * its inputs file, and hands them to a parser, generator, validator or runner. Where the internal
 * result is exposed, it is mapped into exported data types. Most file-based functions first call
 * getInputsFileOrThrow. It defaults the inputs file to "<spec name>_input.json" beside the spec
 * and fails if that file is absent. The flow functions convert in both directions between a flow
 * text and a spec plus its inputs.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.async.SpecValidator
import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.branch.ArazzoParser
import io.ralraro.arazzo.internal.flow.FlowGenerator
import io.ralraro.arazzo.internal.flow.FlowParser
import io.ralraro.arazzo.internal.flow.FlowSerializer
import io.ralraro.arazzo.internal.example.ExampleGenerator
import io.ralraro.arazzo.internal.example.ExampleStep.AsyncExampleStep
import io.ralraro.arazzo.internal.example.ExampleStep.HttpExampleStep
import io.ralraro.arazzo.internal.report.DiagramRenderer
import io.ralraro.arazzo.internal.step.ArazzoValidator
import io.ralraro.arazzo.internal.step.WorkflowRunner
import io.ralraro.core.Result
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

/**
 * Parses without an inputs file and keeps only each workflow id and its step ids.
 */
fun parseArazzoFromFile(file: File): List<ParsedWorkflow> {
    return SpecValidator.parse(file).spec().workflows().map {
        ParsedWorkflow(
            workflowId = it.workflowId,
            steps = it.steps.map { step -> ParsedStep(step.stepId) }
        )
    }
}

fun getWorkflowServers(specFile: File, inputFile: File?): List<ServersData> {
    val inputsFile = getInputsFileOrThrow(specFile, inputFile)
    val parsedServers = SpecValidator.parse(specFile, inputsFile).spec()
        .workflows()
        .flatMap { workflow ->
            workflow.steps.map { step ->
                ServersData(
                    specFile = File(step.payloadBuilder.specPath),
                    apiName = step.payloadBuilder.apiName,
                    baseUrl = step.payloadBuilder.baseUrl,
                )
            }
        }

    // keep only the first entry for each API name
    val seen = HashSet<String>()
    // HashSet.add returns false for a name already seen, so steps on APIs A, B, A yield entries
    // for A and B, in first-seen order.
    return parsedServers.filter { seen.add(it.apiName) }
}

/**
 * Unlike most functions here, this one does not check that the inputs file exists before parsing,
 * and the renderer gets an empty list as its second argument.
 */
fun generateSkeletonMermaid(file: File, inputFile: File?=null): String {
    val resolvedInputFile = resolveInputFile(file, inputFile)
    val arazzoDocument = SpecValidator.parse(file, resolvedInputFile).spec()
    return DiagramRenderer(arazzoDocument, emptyList()).render()
}

fun getWorkflowApiData(file: File, inputFile: File?=null): Map<String, ParsedSpecData> {
    val inputsFile = getInputsFileOrThrow(file, inputFile)
    // Steps are grouped by spec path and each group is reduced to its first step's data, so two
    // steps using the same spec produce one entry keyed by that path.
    return SpecValidator.parse(file, inputsFile).spec()
        .workflows()
        .flatMap { it.steps }
        .groupBy(
            keySelector = { it.payloadBuilder.specPath },
            valueTransform = { parsedStep ->
                val title = parsedStep.payloadBuilder.specInfo.title
                val specFile = File(parsedStep.payloadBuilder.specPath)
                when (parsedStep) {
                    is HttpStep -> ParsedSpecData.OpenApiData(parsedStep.apiData.openApi, title, specFile)
                    is ArazzoStep -> ParsedSpecData.AsyncApiData(parsedStep.asyncDocument.asyncApi, title, specFile)
                }
            }
        )
        .mapValues { (_, specData) -> specData.first() }
}

fun generateWorkflow(rawContent: String, baseDir: File): Pair<String, Value> {
    // The parser yields the specification and the inputs value; the specification is returned
    // dumped as YAML.
    val (arazzoSpecification, inputContent) = ArazzoParser.parse(rawContent, baseDir)
    return arazzoSpecification.dumpToYaml() to inputContent
}

fun specificationToFlow(specFile: File, inputFile: File?=null): String {
    val inputsFile = getInputsFileOrThrow(specFile, inputFile)
    return FlowGenerator(specFile, inputsFile).generate()
}

/**
 * Works from in-memory content, so no inputs file is resolved or checked.
 */
fun specificationToFlow(specContent: String, inputContent: Value, baseDir: File): String {
    return FlowGenerator.fromSpecContent(specContent, inputContent, baseDir)
}

fun flowToSpecification(flow: String, baseDir: File): FlowToSpecData {
    // Parses the flow relative to baseDir and serializes the uses map with the shared mapper;
    // nothing is written to disk.
    val (masterUrl, usesMap, inputs) = FlowParser(flow, baseDir).parse()
    val spec = FlowSerializer.mapper.writeValueAsString(usesMap)
    return FlowToSpecData(
        specFile = masterUrl,
        specContent = spec,
        inputs = inputs
    )
}

fun saveFlowToFile(flow: String, outDir: File): File {
    // Parsing runs before the directory is created, so a flow that fails to parse leaves no
    // directory behind.
    val (masterUrl, usesMap, inputs) = FlowParser(flow, outDir).parse()
    outDir.mkdirs()
    val spec = FlowSerializer.mapper.writeValueAsString(usesMap)
    masterUrl.writeText(spec)
    // Inputs go to the default sibling name, so later calls on masterUrl with a null inputFile
    // find them.
    resolveInputFile(masterUrl, null).writeText(inputs.toStringLiteral())
    return masterUrl
}

fun generateFlow(specFile: File, inputFile: File?): String {
    val inputsFile = getInputsFileOrThrow(specFile, inputFile)
    return FlowGenerator(specFile, inputsFile).generate()
}

fun generateExamples(specFile: File, inputFile: File?=null): List<ExampleData> {
    val inputsFile = getInputsFileOrThrow(specFile, inputFile)
    val exampleSteps = ExampleGenerator(specFile, inputsFile).generate()

    // Each generated example becomes HTTP or async example data carrying its step's spec file,
    // spec title and example name.
    return exampleSteps.map { exampleStep ->
        val title = exampleStep.step.payloadBuilder.specInfo.title
        val specFile = File(exampleStep.step.payloadBuilder.specPath)
        when (exampleStep) {
            is HttpExampleStep -> ExampleData.HttpExampleData(specFile, exampleStep.example, title, exampleStep.name)
            is AsyncExampleStep -> ExampleData.AsyncExampleData(specFile, exampleStep.example, title, exampleStep.name)
        }
    }
}

fun validateArazzoSpecification(specFile: File, inputFile: File?=null): Result {
    val inputsFile = getInputsFileOrThrow(specFile, inputFile)
    // The document is parsed without inputs; the inputs file is only checked for existence and
    // passed to the validator.
    val parsedIntegrationSpec = SpecValidator.parseDocument(specFile)
    return ArazzoValidator(parsedIntegrationSpec, inputsFile).validate()
}

fun validateInputs(specFile: File, inputValue: JSONObjectValue): Result {
    // No inputs file is looked up; the given object is used directly.
    return WorkflowRunner.execute(specFile, inputValue)
}

fun getInputsFileOrThrow(file: File, inputFile: File?): File {
    val resolvedInputFile = resolveInputFile(file, inputFile)
    // check throws IllegalStateException; for example, spec "flows/order.yaml" with a null
    // inputFile requires "flows/order_input.json".
    check(resolvedInputFile.exists()) { "Input file not found at ${resolvedInputFile.canonicalPath}" }
    return resolvedInputFile
}

private fun resolveInputFile(specFile: File, inputFile: File?): File {
    // An explicit inputFile wins; otherwise only the last extension is dropped, so "a.b.yaml"
    // gives "a.b_input.json".
    return inputFile ?: specFile.resolveSibling("${specFile.nameWithoutExtension}_input.json")
}
