// Stand-in for the missing shared library: io.ralraro.core.examples.module.ExampleModule (written from its callers).
package io.ralraro.core.examples.module

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.utilities.exceptionCauseMessage
import java.io.File

/**
 * Where the external examples of a specification live and how they are loaded: the folder
 * `<spec name>_examples` beside the specification, then the example folders named in the config.
 */
class ExampleModule(private val ralraroConfig: RalraroConfig = RalraroConfig()) {
    fun defaultExternalExampleDirFrom(specFile: File): File =
        specFile.absoluteFile.let { File(it.parentFile, "${it.nameWithoutExtension}_examples") }

    fun getExamplesDirPaths(specFile: File): List<File> =
        (listOf(defaultExternalExampleDirFrom(specFile)) + ralraroConfig.examples.map { File(it) })
            .distinctBy { it.absoluteFile.normalize() }

    fun getFirstExampleDir(specFile: File): File = getExamplesDirPaths(specFile).first()

    /** The JSON files under the example folders that exist, in a stable order. */
    fun getCandidateExampleFiles(specFile: File): List<File> =
        getExamplesDirPaths(specFile).filter { it.isDirectory }.flatMap { directory ->
            directory.walkTopDown().filter { it.isFile && it.extension.equals("json", ignoreCase = true) }.sortedBy { it.path }.toList()
        }

    /** The examples loaded from the candidate files; an unreadable file fails the call when [strict], else it is logged and left out. */
    fun getExamplesFor(specFile: File, strict: Boolean): List<ExampleFromFile> =
        getCandidateExampleFiles(specFile).mapNotNull { file ->
            when (val loaded = ExampleFromFile.fromFile(file)) {
                is HasValue -> loaded.value
                else -> {
                    val message = "Could not load example ${file.path}: ${runCatching { loaded.value }.exceptionOrNull()?.let(::exceptionCauseMessage) ?: ""}"
                    if (strict) throw ContractException(message)
                    logger.log(message)
                    null
                }
            }
        }

    /**
     * The inputs whose request and response belong to [scenario] (same method, path and status),
     * each with how well it matches the scenario; inputs that did not pass their own checks are
     * only placed, not matched.
     */
    fun <T> matchExamplesForScenario(
        feature: Feature,
        inputs: List<T>,
        scenario: Scenario,
        isPassed: (T) -> Boolean,
        getRequest: (T) -> HttpRequest,
        getResponse: (T) -> HttpResponse,
    ): List<Pair<T, Result>> =
        inputs.filter { scenario.identifierMatchesRequest(getRequest(it), getResponse(it)) }.map { input ->
            val result = if (isPassed(input)) {
                try {
                    scenario.matches(getRequest(input), getResponse(input), flagsBased = feature.flagsBased)
                } catch (e: Throwable) {
                    Result.Failure(exceptionCauseMessage(e))
                }
            } else Result.Success()
            input to result
        }
}
