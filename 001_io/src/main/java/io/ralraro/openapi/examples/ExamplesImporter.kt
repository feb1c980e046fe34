/*
 * importExamples parses the specification, lists the example files and passes each to
 * importExample, which checks the example against the specification, finds the operation it
 * belongs to and writes its path and query parameters and bodies through one shared OpenApiEditor.
 * The editor's accumulated text is then written to a sibling file. A file that fails the check or
 * throws is logged and left out, and the remaining files are still imported.
 */
package io.ralraro.openapi.examples

// Program class missing from the parts: io.ralraro.openapi.examples.ExamplesImporter (written from its caller,
// commands2/ImportCommand).
import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.NoBodyValue
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.EmptyString
import io.ralraro.core.value.StringValue
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import java.io.File

/**
 * Writes the valid external examples of a specification into a new contract file, as inline
 * examples of their operations (bodies, path and query parameters); invalid ones are reported and
 * left out.
 */
class ExamplesImporter(
    private val specFile: File,
    private val exampleModule: ExampleModule,
    private val validationModule: ExampleValidationModule,
    private val lenient: Boolean = false,
) {
    /** Returns the new contract file, next to the specification. */
    fun importExamples(examplesDir: File?, overwrite: Boolean = false): File {
        val feature = parseContractFileToFeature(specFile.path, lenientMode = lenient)
        val dir = examplesDir ?: exampleModule.getFirstExampleDir(specFile)
        // Name order keeps the order in which examples are added to the editor stable; a directory
        // that cannot be listed yields no files.
        val files = dir.listFiles { file -> file.isFile && file.extension == "json" }.orEmpty().sortedBy { it.name }
        val editor: SpecEditor = OpenApiEditor(specFile)

        // Importing changes the editor as a side effect, so this must run before dump; the filter
        // keeps only the files whose import returned true, for the count logged below.
        val imported = files.filter { file -> importExample(feature, editor, file) }
        // For example, "api.yaml" gives "api_with_examples.yaml" in the same directory.
        val output = specFile.resolveSibling("${specFile.nameWithoutExtension}_with_examples.${specFile.extension}")
        // The existence check comes after every example has been processed, so without overwrite
        // the run throws here having written nothing.
        if (output.exists() && !overwrite) throw ContractException("${output.path} already exists")
        output.writeText(editor.dump())
        logger.log("Imported ${imported.size} of ${files.size} examples from ${dir.path} into ${output.path}")
        return output
    }

    private fun importExample(feature: io.ralraro.core.Feature, editor: SpecEditor, file: File): Boolean =
        runCatching {
            // Any exception thrown here is caught by the runCatching like other failures, and the
            // file counts as not imported.
            LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_IMPORTED, listOf(RalraroProtocol.HTTP), emptySet())
            val example = ExampleFromFile.fromFile(file).value
            val result = validationModule.validateExample(feature, example)
            if (!result.isSuccess()) {
                logger.log("Skipping ${file.name}, it does not match the specification:\n${result.reportString()}")
                return@runCatching false
            }
            val request = example.request
            val response = example.response
            val scenario = feature.identifierMatchingScenario(request, response)
                ?: throw ContractException("No operation of ${specFile.name} takes the example ${file.name}")
            val name = file.nameWithoutExtension

            // Path parameter values are read from the request path by the scenario's path pattern;
            // entries whose key begins with "[" are not written.
            scenario.httpRequestPattern.httpPathPattern?.toMapIndexed(request.path ?: "/", scenario.resolver)
                ?.filterKeys { !it.startsWith("[") }
                ?.forEach { (param, value) ->
                    editor.setParameterExample(scenario, name, ParameterSpec(param, ParameterLocation.PATH, value), ExchangeSide.REQUEST)
                }
            request.queryParams.asMap().forEach { (param, value) ->
                editor.setParameterExample(scenario, name, ParameterSpec(param, ParameterLocation.QUERY, StringValue(value)), ExchangeSide.REQUEST)
            }
            // A body that is a NoBodyValue or the EmptyString instance itself (an identity check)
            // is not written, so such an exchange adds only parameter examples.
            if (request.body !is NoBodyValue && request.body !== EmptyString) editor.addExample(scenario, ExchangeSide.REQUEST, name, request.body)
            if (response.body !is NoBodyValue && response.body !== EmptyString) editor.addExample(scenario, ExchangeSide.RESPONSE, name, response.body)
            // Every exception, including the ContractException for an example no operation takes,
            // is logged and gives false.
            true
        }.getOrElse { consoleLog(it, "Could not import ${file.name}"); false }
}
