package io.ralraro.studio.internal.core.studio.examplerows

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.preprocessor.PreProcessorAttributes
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.HasValue
import io.ralraro.mock.ScenarioStub

/**
 * One example source read into the request and response it describes, ready to be matched against
 * the scenarios of its specification. result is the example's own check (a success unless it was
 * validated) and isPassed whether that check passed.
 */
data class ExampleScenarioInput(
    val source: ExampleSource,
    val request: HttpRequest,
    val response: HttpResponse,
    val isPassed: Boolean = true,
    val result: Result = Result.Success(),
    val preProcessorAttributes: PreProcessorAttributes = PreProcessorAttributes(),
) {
    companion object {
        /** From an example file already read; it is not validated again. */
        fun create(source: ExampleSource, file: ExampleFromFile): ExampleScenarioInput = fromStub(source, file.scenarioStub)

        /**
         * Reads the source: an external file is loaded (null when it cannot be read) and, when
         * strict, validated against the specification; an inline example is taken as written.
         */
        fun create(source: ExampleSource, module: ExampleModule, strict: Boolean): ExampleScenarioInput? {
            return when (source) {
                is ExampleSource.InlineSource -> fromStub(source, source.namedStub.stub)
                is ExampleSource.ExternalSource -> {
                    val loaded = ExampleFromFile.fromFile(source.file)
                    if (loaded !is HasValue) {
                        logger.debug("Skipping unreadable example ${source.file.path}")
                        return null
                    }
                    val example = loaded.value
                    if (!strict) return fromStub(source, example.scenarioStub)
                    val validation = source.source.validateExample(example)
                    fromStub(source, example.scenarioStub).copy(isPassed = validation.isSuccess(), result = validation)
                }
            }
        }

        private fun fromStub(source: ExampleSource, stub: ScenarioStub) = ExampleScenarioInput(
            source = source,
            request = stub.request,
            response = stub.response,
            preProcessorAttributes = stub.preProcessorAttributes ?: PreProcessorAttributes(),
        )
    }
}
