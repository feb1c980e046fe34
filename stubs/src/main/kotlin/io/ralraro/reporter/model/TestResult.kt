// Stand-in for the missing shared library: io.ralraro.reporter.model.TestResult (written from its callers).
package io.ralraro.reporter.model

/** Outcome of one test or one mock interaction as reported. */
enum class TestResult {
    Success,
    Error,
    Failed,
    NotImplemented,
    MissingInSpec,
    NotCovered
}
