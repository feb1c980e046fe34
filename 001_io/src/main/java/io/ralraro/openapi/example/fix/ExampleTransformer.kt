/*
 * The specification is parsed once, then each example file is loaded, matched to an operation by
 * its request and response, and its two bodies are pruned through that operation's body patterns
 * with the scenario's resolver before the file is overwritten. Each file runs in its own
 * runCatching, so one bad file is logged and the rest still run.
 */
package io.ralraro.openapi.example.fix

// Program class missing from the parts: io.ralraro.openapi.example.fix.ExampleTransformer (written from its caller,
// commands2/TransformCommand).
import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import java.io.File

/**
 * Rewrites the external examples of a specification keeping only the mandatory keys of their
 * request and response bodies, as the operation's schemas declare them.
 */
class ExampleTransformer(
    private val exampleModule: ExampleModule,
    private val lenient: Boolean = false,
) {
    fun transform(specFile: File, overlayFile: File?, examplesDir: File) {
        if (overlayFile != null) logger.log("Overlay files are not applied when transforming examples: ${overlayFile.path}")
        val feature = parseContractFileToFeature(specFile.path, lenientMode = lenient)
        // Only regular .json files directly inside the directory are taken, in name order; orEmpty
        // turns a null listing, such as for a missing directory, into no files.
        val files = examplesDir.listFiles { file -> file.isFile && file.extension == "json" }.orEmpty().sortedBy { it.name }
        files.forEach { file ->
            runCatching {
                val stub = ExampleFromFile.fromFile(file).value.scenarioStub
                val request = stub.requestElsePartialRequest()
                val response = stub.responseElsePartialResponse()
                val scenario = feature.identifierMatchingScenario(request, response)
                if (scenario == null) {
                    logger.log("Skipping ${file.name}, no operation of ${specFile.name} takes it")
                    // This leaves only this file's block, so an example no operation takes is
                    // logged and left untouched instead of reported as a failure.
                    return@runCatching
                }
                val transformed = stub
                    .updateRequest(request.copy(body = scenario.httpRequestPattern.body.eliminateOptionalKey(request.body, scenario.resolver)))
                    .updateResponse(response.copy(body = scenario.httpResponsePattern.body.eliminateOptionalKey(response.body, scenario.resolver)))
                // The original file is replaced in place with the pruned stub's JSON.
                file.writeText(transformed.toJSON().toStringLiteral())
                logger.log("Transformed ${file.name}")
            }.onFailure { consoleLog(it, "Could not transform ${file.name}") }
        }
    }
}
