/*
 * Turns a request into ContractTestSettings by merging selections, exclusions and an optional
 * "filter" flag into one filter expression, and by turning snapshot entries that are neither
 * excluded nor reselected into test result records. The caller supplies the report directory,
 * listener and config path.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.utilities.Flags
import io.ralraro.test.ContractTestSettings
import io.ralraro.test.reports.TestReportListener
import kotlinx.serialization.Serializable
import java.io.File

@Serializable
data class TestRequest(
    val path: String,
    val testBaseUrl: String,
    val generative: Boolean,
    val exclusions: List<TestDataRequest>,
    val selections: List<TestDataRequest>,
    val previousTestId: String? = null,
    val snapshot: List<TestDataRequest>? = emptyList()
) {
    fun getSettings(
        reportBaseDirectory: String,
        listenerToSse: TestReportListener,
        configFilePath: String
    ): ContractTestSettings {
        val exclusionsFilter = exclusions.joinToString(" && ") { it.toExcludeFilter() }
        // Several selections are joined with OR and wrapped in parentheses so the later && applies
        // to the whole group: two give "(s1 || s2)", one gives "s1" and none gives "".
        val selectionsFilter = selections.joinToString(" || ") { it.toIncludeFilter() }
            .let { if (selections.size > 1) "($it)" else it }
        // An unset or blank filter flag becomes an empty string, which the combining step drops.
        val filter = Flags.getStringValue("filter")?.takeIf { it.isNotBlank() }?.let { "( $it )" } ?: ""

        // Empty parts are dropped, so with no input the filter is empty; otherwise it reads like
        // "(s1 || s2) && e1 && ( f )".
        val combinedFilter = listOf(selectionsFilter, exclusionsFilter, filter)
            .filter { it.isNotEmpty() }
            .joinToString(" && ")

        val snapshotList = snapshot ?: emptyList()
        // Keep only snapshot entries explicitly marked as not excluded and not selected again
        val snapshotNotExcluded = snapshotList.filter { request ->
            request.isExcluded == false && selections.none { selection -> selection.sameIdentifiers(request) }
        }
        return ContractTestSettings(
            testBaseUrl,
            File(path).canonicalPath,
            combinedFilter,
            configFilePath,
            generative,
            reportBaseDirectory,
            listOf(listenerToSse),
            null,
            snapshotNotExcluded.map { it.toTestResultRecord() }
        )
    }

    /**
     * previousTestId and snapshot are left out.
     */
    fun description(): String =
        "path='$path', testBaseUrl='$testBaseUrl', generative=$generative, exclusions=$exclusions, selections=$selections"
}
