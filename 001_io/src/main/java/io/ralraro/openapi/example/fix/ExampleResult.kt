package io.ralraro.openapi.example.fix

// Program classes missing from the parts: io.ralraro.openapi.example.fix.ExampleResult and
// ResultStatus (written from their callers; SUCCEDED is spelt as the callers spell it).
import io.ralraro.conversions.ExampleFromFile

enum class ResultStatus {
    SUCCEDED, SKIPPED, FAILED
}

/** What happened to one example file: its [status], its [name], the example as it now is, and the [error] of a failed fix. */
data class ExampleResult(
    val status: ResultStatus,
    val name: String,
    val example: ExampleFromFile? = null,
    val error: Throwable? = null,
)
