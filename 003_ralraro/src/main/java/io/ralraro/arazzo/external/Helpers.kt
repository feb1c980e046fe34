/*
 * Exposes top-level entry points that load an Arazzo specification with its inputs file and turn
 * it into workflow listings, server and API data, Mermaid diagrams, examples or validation
 * results, or that build a specification from a flow. Most of them find the inputs file through
 * resolveInputsFile. Those that go through getInputsFileOrThrow stop before loading anything when
 * that file is missing. A loaded specification passes through buildWorkflowGroup, whose steps are
 * workflows that each hold their own steps, and the results are mapped into external data classes.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.action.ArazzoBuilder
import io.ralraro.arazzo.internal.action.ArazzoDiagramBuilder
import io.ralraro.arazzo.internal.action.SpecSerializer
import io.ralraro.arazzo.internal.async.ArazzoSpecification
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.correlation.ArazzoSpecGenerator
import io.ralraro.arazzo.internal.diagram.MermaidFlowchart
import io.ralraro.arazzo.internal.example.Example
import io.ralraro.arazzo.internal.example.ExampleGenerator
import io.ralraro.arazzo.internal.validation.ArazzoWorkflowRunner
import io.ralraro.arazzo.internal.validation.ExampleMatcher
import io.ralraro.core.Result
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

/**
 * Loads without any inputs file and keeps only the workflow ids and step ids.
 */
fun parseArazzoFromFile(file: File): List<ParsedWorkflow> = ArazzoSpecification.load(file)
    .buildWorkflowGroup()
    .steps
    .map { workflow -> ParsedWorkflow(workflow.workflowId, workflow.steps.map { step -> ParsedStep(step.stepId) }) }

/**
 * Steps are flattened across workflows and then deduplicated by apiName, keeping the first step.
 * If two steps share an apiName but differ in source file or server name, only the earlier one's
 * entry survives.
 */
fun getWorkflowServers(specFile: File, inputFile: File?) = getInputsFileOrThrow(specFile, inputFile).let { inputsFile ->
    ArazzoSpecification.load(specFile, inputsFile).buildWorkflowGroup().steps
        .flatMap { workflow -> workflow.steps.map { step -> ServersData(File(step.executor.sourcePath), step.executor.apiName, step.executor.serverName) } }
}.distinctBy { it.apiName }

/**
 * Unlike the other loaders, this does not check that the inputs file exists before loading. The
 * flowchart is given an empty second list.
 */
fun generateSkeletonMermaid(file: File, inputFile: File? = null): String {
    val inputsFile = resolveInputsFile(file, inputFile)
    return MermaidFlowchart(ArazzoSpecification.load(file, inputsFile).buildWorkflowGroup(), emptyList()).toMermaid()
}

/**
 * Steps are grouped by executor source path, and only the first step's spec data is kept for each
 * path. For example, three steps from a.yaml and one from b.yaml give two map entries, each
 * holding OpenAPI or AsyncAPI data by step type.
 */
fun getWorkflowApiData(file: File, inputFile: File? = null): Map<String, ParsedSpecData> {
    val inputsFile = getInputsFileOrThrow(file, inputFile)
    return ArazzoSpecification.load(file, inputsFile).buildWorkflowGroup().steps
        .flatMap { workflow -> workflow.steps }
        .groupBy(
            keySelector = { it.executor.sourcePath },
            valueTransform = { step ->
                val specType = step.executor.specSource.specType
                val sourceFile = File(step.executor.sourcePath)
                when (step) {
                    is HttpStep -> ParsedSpecData.OpenApiData(step.openApiExecutor.openApiSpecification, specType, sourceFile)
                    is AsyncStep -> ParsedSpecData.AsyncApiData(step.asyncApiExecutor.asyncApiSpecification, specType, sourceFile)
                }
            }
        ).mapValues { (_, value) -> value.first() }
}

/**
 * Returns the generated specification as YAML text, paired with the generated input value.
 */
fun generateWorkflow(rawContent: String, baseDir: File): Pair<String, Value> {
    val (spec, input) = ArazzoSpecGenerator.generateArazzoSpecification(rawContent, baseDir)
    return Pair(spec.dumpToYaml(), input)
}

fun specificationToFlow(specFile: File, inputFile: File? = null): String {
    val inputsFile = getInputsFileOrThrow(specFile, inputFile)
    return ArazzoDiagramBuilder(specFile, inputsFile).generate()
}

/**
 * Works from in-memory spec content and input value instead of files, with baseDir passed on to
 * the converter.
 */
fun specificationToFlow(specContent: String, inputContent: Value, baseDir: File): String =
    ArazzoDiagramBuilder.convert(specContent, inputContent, baseDir)

/**
 * This function writes nothing itself. It serialises the built spec with the shared object mapper
 * and returns it alongside the file and input that the builder chose.
 */
fun flowToSpecification(flow: String, baseDir: File): FlowToSpecData {
    val (specFile, spec, input) = ArazzoBuilder(flow, baseDir).build()
    val specContent = SpecSerializer.objectMapper.writeValueAsString(spec)
    return FlowToSpecData(specFile, specContent, input)
}

/**
 * Creates outDir before writing, then stores the inputs next to the returned spec file under the
 * name resolveInputsFile derives, so later calls without an explicit input file find them. For
 * example, flow.arazzo.yaml gets flow.arazzo_input.json.
 */
fun saveFlowToFile(flow: String, outDir: File): File {
    val (file, spec, input) = ArazzoBuilder(flow, outDir).build()
    outDir.mkdirs()
    file.writeText(SpecSerializer.objectMapper.writeValueAsString(spec))
    resolveInputsFile(file, null).writeText(input.toStringLiteral())
    return file
}

/**
 * Goes through the same steps as the file-based specificationToFlow.
 */
fun generateFlow(specFile: File, inputFile: File?): String {
    val inputsFile = getInputsFileOrThrow(specFile, inputFile)
    return ArazzoDiagramBuilder(specFile, inputsFile).generate()
}

fun generateExamples(specFile: File, inputFile: File? = null): List<ExampleData> {
    val inputsFile = getInputsFileOrThrow(specFile, inputFile)
    // Each example takes its source file and spec type from its base step's executor, and its HTTP
    // or async subtype picks the matching ExampleData class.
    return ExampleGenerator(specFile, inputsFile).generateExamples().map { example ->
        val specType = example.baseStep.executor.specSource.specType
        val sourceFile = File(example.baseStep.executor.sourcePath)
        when (example) {
            is Example.HttpExample -> ExampleData.HttpExampleData(sourceFile, example.value, specType, example.name)
            is Example.AsyncExample -> ExampleData.AsyncExampleData(sourceFile, example.value, specType, example.name)
        }
    }
}

/**
 * Uses parse rather than load, then hands the parsed result and the inputs file to the workflow
 * runner, whose Result is returned.
 */
fun validateArazzoSpecification(specFile: File, inputFile: File? = null): Result {
    val inputsFile = getInputsFileOrThrow(specFile, inputFile)
    val result = ArazzoSpecification.parse(specFile)
    return ArazzoWorkflowRunner(result, inputsFile).execute()
}

/**
 * Needs no inputs file on disk: the given input object is checked against the spec file directly.
 */
fun validateInputs(specFile: File, inputValue: JSONObjectValue): Result =
    ExampleMatcher.validateFile(specFile, inputValue)

// Without an explicit input file, falls back to "<spec name>_input.json" next to the spec file.
private fun resolveInputsFile(specFile: File, inputFile: File?): File =
    inputFile ?: specFile.resolveSibling("${specFile.nameWithoutExtension}_input.json")

/**
 * check throws IllegalStateException, naming the canonical path, when the resolved file does not
 * exist; otherwise the resolved file is returned as is.
 */
fun getInputsFileOrThrow(file: File, inputFile: File?): File =
    resolveInputsFile(file, inputFile).also { inputsFile -> check(inputsFile.exists()) { "Input file not found at ${inputsFile.canonicalPath}" } }
