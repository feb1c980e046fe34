// Stand-in for the missing shared library: io.ralraro.core.OpenApiBackwardCompatibilityChecker,
// OpenApiBackwardCompatibilityCheckRecord, NewAndOldSpecificationRequestMismatches,
// NewAndOldSpecificationResponseMismatches (written from their callers).
package io.ralraro.core

/** Wording for requests: the newer contract is checked against what the older one let clients send. */
object NewAndOldSpecificationRequestMismatches : MismatchMessages {
    override fun mismatchMessage(expected: String, actual: String): String =
        "This is $expected in the new specification, but $actual in the old specification"

    override fun unexpectedKey(keyLabel: String, keyName: String): String =
        "${keyLabel.replaceFirstChar { it.uppercase() }} named \"$keyName\" in the old specification is not in the new specification"

    override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String =
        "New specification expects $keyLabel \"$keyName\" in the request but it is missing from the old specification"
}

/** Wording for responses: the older contract (what clients expect) is checked against what the newer one returns. */
object NewAndOldSpecificationResponseMismatches : MismatchMessages {
    override fun mismatchMessage(expected: String, actual: String): String =
        "This is $actual in the new specification response but $expected in the old specification"

    override fun unexpectedKey(keyLabel: String, keyName: String): String =
        "${keyLabel.replaceFirstChar { it.uppercase() }} named \"$keyName\" in the response from the new specification is not in the old specification"

    override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String =
        "The old specification expects $keyLabel \"$keyName\" but it is missing in the new specification"
}

/** The result of checking one scenario of the older contract against the newer one. */
data class OpenApiBackwardCompatibilityCheckRecord(
    val name: String,
    val compatResult: Result,
    val wip: Boolean = false,
) {
    fun isWip(): Boolean = wip
}

/**
 * Checks that a newer OpenAPI contract keeps every operation of the older one, accepts every
 * request the older one accepted, and returns only responses the older one promised.
 */
class OpenApiBackwardCompatibilityChecker(private val oldFeature: Feature, private val newFeature: Feature) {
    fun run(): List<OpenApiBackwardCompatibilityCheckRecord> =
        oldFeature.scenarios.map { oldScenario ->
            OpenApiBackwardCompatibilityCheckRecord(
                name = oldScenario.defaultAPIDescription,
                compatResult = check(oldScenario).updateScenario(oldScenario),
                wip = oldScenario.operationMetadata?.tags?.any { it.equals("WIP", ignoreCase = true) } == true,
            )
        }

    fun results(): Results = Results(run().map { it.compatResult })

    private fun check(oldScenario: Scenario): Result {
        val sameOperation = newFeature.scenarios.filter { newScenario ->
            newScenario.method == oldScenario.method && samePath(oldScenario, newScenario)
        }
        if (sameOperation.isEmpty())
            return Result.Failure("API ${oldScenario.method} ${oldScenario.path} is in the old specification but not in the new one", breadCrumb = oldScenario.path)
        val sameStatus = sameOperation.filter { it.status == oldScenario.status }
        if (sameStatus.isEmpty())
            return Result.Failure("Response status ${oldScenario.status} of ${oldScenario.method} ${oldScenario.path} is not in the new specification", breadCrumb = "RESPONSE.STATUS")
        val candidates = sameStatus.filter { sameContentType(oldScenario.requestContentType, it.requestContentType) }.ifEmpty { sameStatus }
        val results = candidates.map { newScenario ->
            val oldRequestResolver = oldScenario.resolver.copy(mismatchMessages = NewAndOldSpecificationRequestMismatches)
            val newRequestResolver = newScenario.resolver.copy(mismatchMessages = NewAndOldSpecificationRequestMismatches)
            val requestResult = newScenario.httpRequestPattern.encompasses(oldScenario.httpRequestPattern, newRequestResolver, oldRequestResolver)
            val oldResponseResolver = oldScenario.resolver.copy(mismatchMessages = NewAndOldSpecificationResponseMismatches)
            val newResponseResolver = newScenario.resolver.copy(mismatchMessages = NewAndOldSpecificationResponseMismatches)
            val responseResult = oldScenario.httpResponsePattern.encompasses(newScenario.httpResponsePattern, oldResponseResolver, newResponseResolver)
            Result.fromResults(listOf(requestResult, responseResult))
        }
        return results.firstOrNull { it.isSuccess() } ?: results.first()
    }

    private fun samePath(a: Scenario, b: Scenario): Boolean {
        val pa = a.httpRequestPattern.httpPathPattern ?: return a.path == b.path
        val pb = b.httpRequestPattern.httpPathPattern ?: return false
        return pa.pathSegmentPatterns.size == pb.pathSegmentPatterns.size &&
            pa.pathSegmentPatterns.zip(pb.pathSegmentPatterns).all { (x, y) -> x.isParameter() == y.isParameter() && (x.isParameter() || x.toInternal() == y.toInternal()) }
    }

    private fun sameContentType(a: String?, b: String?): Boolean =
        a == null && b == null || a != null && b != null && sameMediaType(a, b)
}
