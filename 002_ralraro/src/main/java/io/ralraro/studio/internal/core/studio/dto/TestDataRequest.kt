/*
 * Carries one endpoint entry (path, method, optional status and request content type, plus a
 * coverage count and exclusion flag) over a serialized boundary. It converts to and from the
 * OpenAPI data representation, renders itself as an include or exclude filter clause, and builds a
 * TestResultRecord marked covered or not covered.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.reporter.model.TestResult
import io.ralraro.studio.internal.core.studio.ports.maskTemplateVariables
import io.ralraro.test.TestResultRecord
import kotlinx.serialization.Serializable

@Serializable
data class TestDataRequest(
    val path: String,
    val method: String,
    val response: String?,
    val requestContentType: String? = null,
    val count: Int? = 0,
    val isExcluded: Boolean? = false,
) {
    /**
     * Count and isExcluded take their defaults, 0 and false, so entries built this way map to
     * NotCovered.
     */
    constructor(representation: DataRepresentation.OpenApiDataRepresentation) : this(
        representation.path, representation.method, representation.response, representation.requestContentType
    )

    fun toOpenApiIdentifier(): DataRepresentation.OpenApiDataRepresentation =
        DataRepresentation.OpenApiDataRepresentation(path, method, response.orEmpty(), requestContentType)

    /**
     * Example: filter "A" plus one exclusion for GET with status 200 and no content type gives "(
     * A ) && !( PATH='…' && METHOD='GET' && STATUS='200' )"; a blank filter is dropped.
     */
    companion object {
        /**
         * The existing filter and one exclude clause per exclusion, joined with "&&"; null when
         * there is neither.
         */
        fun combinedOpenApiFilter(filter: String?, exclusions: List<TestDataRequest>): String? =
            (listOfNotNull(filter?.takeIf { it.isNotBlank() }?.let { "( $it )" }) + exclusions.map { it.toExcludeFilter() })
                .takeIf { it.isNotEmpty() }?.joinToString(" && ")
    }

    /**
     * Content-type and status clauses appear only for non-null fields, so a null field leaves that
     * attribute unconstrained.
     */
    fun toExcludeFilter(): String {
        return buildList {
            add("PATH='${path.maskTemplateVariables()}'")
            add("METHOD='$method'")
            if (requestContentType != null) add("REQUEST-BODY.CONTENT-TYPE='$requestContentType'")
            if (response != null) add("STATUS='$response'")
        }.joinToString(" && ", "!( ", " )")
    }

    fun toIncludeFilter(): String {
        return buildList {
            add("PATH='${path.maskTemplateVariables()}'")
            add("METHOD='$method'")
            if (requestContentType != null) add("REQUEST-BODY.CONTENT-TYPE='$requestContentType'")
            if (response != null) add("STATUS='$response'")
        }.joinToString(" && ", "( ", " )")
    }

    /**
     * A null or non-numeric response becomes status 1000; a null or non-positive count gives
     * NotCovered.
     */
    fun toTestResultRecord(): TestResultRecord = TestResultRecord(
        path = path,
        method = method,
        responseStatus = response?.toIntOrNull() ?: 1000,
        request = null,
        response = null,
        result = if (count != null && count > 0) TestResult.Success else TestResult.NotCovered,
        requestContentType = requestContentType
    )

    /**
     * Content type, count and isExcluded are not compared.
     */
    fun sameIdentifiers(other: TestDataRequest) =
        this.path == other.path && this.method == other.method && this.response == other.response
}
