// Stand-in for the missing shared library: io.ralraro.core.Result (Success, Failure, FailureCause),
// FailureReason (written from their callers).
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.reporter.model.TestResult

sealed class Result {
    /** The scenario this result belongs to, once updateScenario was called. */
    abstract val scenario: ScenarioDetailsForResult?

    abstract fun updateScenario(scenario: ScenarioDetailsForResult): Result

    /** The specification file of the scenario this result belongs to, when known. */
    val contractPath: String?
        get() = (scenario as? Scenario)?.sourceSpecPath

    abstract fun isSuccess(): Boolean
    abstract fun breadCrumb(breadCrumb: String): Result
    abstract fun reportString(): String

    fun breadCrumb(breadCrumb: BreadCrumb): Result = breadCrumb(breadCrumb.value)

    fun isPartialFailure(): Boolean = this is Failure && this.isPartial

    fun isFluffy(): Boolean = this is Failure && (isPartial || failureReason?.fluffy == true)

    fun throwOnFailure(): Result {
        if (this is Failure) throw ContractException(reportString())
        return this
    }

    fun ifSuccess(fn: () -> Result): Result = if (this is Success) fn() else this

    /** The value on success, this failure otherwise. */
    fun <T> toReturnValue(value: T): io.ralraro.core.pattern.ReturnValue<T> =
        if (this is Failure) io.ralraro.core.pattern.HasFailure(this) else io.ralraro.core.pattern.HasValue(value)

    open fun toIssues(): List<Issue> = emptyList()

    /** The reported outcome: Success, or Failed for any failure. */
    fun testResult(): TestResult = if (this is Success) TestResult.Success else TestResult.Failed

    open fun toReport(scenarioMessage: String? = null): FailureReport = FailureReport(null, scenarioMessage, scenario, emptyList())

    class Success(
        val message: String = "",
        val isPartialSuccess: Boolean = false,
        override val scenario: ScenarioDetailsForResult? = null,
    ) : Result() {
        override fun updateScenario(scenario: ScenarioDetailsForResult): Result = Success(message, isPartialSuccess, scenario)
        override fun isSuccess(): Boolean = true
        override fun breadCrumb(breadCrumb: String): Result = this
        override fun reportString(): String = message
        override fun toString(): String = "Success"
        override fun equals(other: Any?): Boolean = other is Success && other.message == message
        override fun hashCode(): Int = message.hashCode()
    }

    data class FailureCause(val message: String = "", val cause: Failure? = null)

    data class Failure(
        val message: String = "",
        val cause: Failure? = null,
        val breadCrumb: String = "",
        val failureReason: FailureReason? = null,
        @get:JvmName("getIsPartialFlag")
        val isPartial: Boolean = false,
        val causes: List<FailureCause> = emptyList(),
        val isRetryable: Boolean = true,
        val isSkipped: Boolean = false,
        val violationReport: RuleViolationReport? = null,
        val location: SourceLocation? = null,
        override val scenario: ScenarioDetailsForResult? = null,
    ) : Result() {
        override fun isSuccess(): Boolean = false

        override fun updateScenario(scenario: ScenarioDetailsForResult): Failure = copy(scenario = scenario)

        /** The same failure with no rule violation attached, at any depth. */
        fun withoutRuleViolation(): Failure = copy(
            violationReport = null,
            cause = cause?.withoutRuleViolation(),
            causes = causes.map { it.copy(cause = it.cause?.withoutRuleViolation()) },
        )

        /** The rules this failure (and the failures under it) break. */
        val ruleViolationReport: RuleViolationReport?
            get() = (listOfNotNull(violationReport) + listOfNotNull(cause).mapNotNull { it.ruleViolationReport } +
                causes.mapNotNull { it.cause?.ruleViolationReport })
                .reduceOrNull { acc, report -> acc.plus(report) }

        /** Source locations of this failure and those under it. */
        val sourceLocations: List<SourceLocation>
            get() = listOfNotNull(location) + listOfNotNull(cause).flatMap { it.sourceLocations } +
                causes.flatMap { it.cause?.sourceLocations.orEmpty() }

        /** Rewrites the file path of every source location (e.g. to point at another copy of the file). */
        fun mapSourceLocations(fn: (String) -> String): Failure =
            transformRecursive { failure -> failure.location?.let { failure.copy(location = it.copy(filePath = fn(it.filePath))) } ?: failure }

        /** Only the parts of this failure that are about the response. */
        fun withResponseRelatedCauses(): Failure {
            val responseDetails = toMatchFailureDetailList().filter { it.breadCrumbs.firstOrNull() == BreadCrumb.RESPONSE.value }
            if (responseDetails.isEmpty()) return this
            return fromFailures(responseDetails.map { details ->
                Failure(details.errorMessages.joinToString("\n"), breadCrumb = details.breadCrumbs.joinToString(".").replace(".[", "["), isPartial = details.isPartial)
            })
        }

        override fun toReport(scenarioMessage: String?): FailureReport =
            FailureReport(null, scenarioMessage, scenario, toMatchFailureDetailList())

        override fun toIssues(): List<Issue> {
            val converter = BreadCrumbToJsonPathConverter()
            val violations = ruleViolationReport?.toSnapshots().orEmpty()
            return toMatchFailureDetailList().map { details ->
                Issue(
                    path = converter.toJsonPath(details.breadCrumbs) ?: "$",
                    breadCrumbs = details.breadCrumbs,
                    value = details.errorMessages.joinToString("\n"),
                    severity = if (details.isPartial) IssueSeverity.WARNING else IssueSeverity.ERROR,
                    ruleViolations = violations,
                    sourceLocations = sourceLocations,
                )
            }
        }

        fun isPartial(): Boolean = isPartial

        /** Adds an outer segment to the path of this failure, e.g. "id" then "BODY" gives "BODY.id". */
        override fun breadCrumb(breadCrumb: String): Failure =
            copy(breadCrumb = combineBreadCrumbs(breadCrumb, this.breadCrumb))

        fun reason(message: String): Failure = Failure(message, cause = this)

        fun hasReason(reason: FailureReason): Boolean =
            failureReason == reason || cause?.hasReason(reason) == true || causes.any { it.cause?.hasReason(reason) == true }

        fun transformRecursive(fn: (Failure) -> Failure): Failure =
            fn(
                copy(
                    cause = cause?.transformRecursive(fn),
                    causes = causes.map { it.copy(cause = it.cause?.transformRecursive(fn)) }
                )
            )

        /** Each innermost failure with its full breadcrumb path and message. */
        fun toMatchFailureDetailList(parentBreadCrumb: String = ""): List<MatchFailureDetails> {
            val path = combineBreadCrumbs(parentBreadCrumb, breadCrumb)
            val own = listOfNotNull(message.takeIf { it.isNotBlank() })
            val nested = listOfNotNull(cause).flatMap { it.toMatchFailureDetailList(path) } +
                causes.flatMap { fc ->
                    fc.cause?.toMatchFailureDetailList(path)?.let { details ->
                        if (fc.message.isBlank()) details else details.map { it.copy(errorMessages = listOf(fc.message) + it.errorMessages) }
                    } ?: listOf(MatchFailureDetails(breadCrumbs(path), listOf(fc.message), isPartial, ruleViolationReport))
                }
            return when {
                nested.isEmpty() -> listOf(MatchFailureDetails(breadCrumbs(path), own, isPartial, violationReport))
                own.isEmpty() -> nested
                else -> nested.map { it.copy(errorMessages = own + it.errorMessages) }
            }
        }

        fun toMatchFailureDetails(): MatchFailureDetails =
            toMatchFailureDetailList().let { list ->
                MatchFailureDetails(
                    list.firstOrNull()?.breadCrumbs ?: emptyList(),
                    list.flatMap { it.errorMessages },
                    isPartial,
                    ruleViolationReport,
                )
            }

        override fun reportString(): String =
            toMatchFailureDetailList().joinToString("\n\n") { details ->
                val path = details.breadCrumbs.joinToString(".").replace(".[", "[")
                val messages = details.errorMessages.joinToString("\n") { "   $it" }
                if (path.isBlank()) messages.trimIndent() else ">> $path\n\n$messages"
            }

        override fun toString(): String = reportString()

        companion object {
            fun fromFailures(failures: List<Failure>): Failure =
                if (failures.size == 1) failures.single()
                else Failure(causes = failures.map { FailureCause(cause = it) }, isPartial = failures.isNotEmpty() && failures.all { it.isPartial })
        }
    }

    companion object {
        /** Success when there are no failures (callers cast or return it as a Result). */
        fun fromFailures(failures: List<Failure>): Result = if (failures.isEmpty()) Success() else Failure.fromFailures(failures)

        fun fromResults(results: List<Result>): Result {
            val failures = results.filterIsInstance<Failure>()
            return if (failures.isEmpty()) Success() else Failure.fromFailures(failures)
        }
    }
}

internal fun combineBreadCrumbs(outer: String, inner: String): String = when {
    outer.isBlank() -> inner
    inner.isBlank() -> outer
    inner.startsWith("[") -> "$outer$inner"
    else -> "$outer.$inner"
}

private fun breadCrumbs(path: String): List<String> =
    if (path.isBlank()) emptyList() else path.split(".").filter { it.isNotEmpty() }

/** Why a match failed, for callers that treat some failures differently. */
sealed class FailureReason(val fluffy: Boolean) {
    data object IdentifierMismatch : FailureReason(true)
    data object MethodNotAllowedNoDisallowedMethod : FailureReason(true)
}
