/*
 * Collects every value the HTML report template needs and flattens them into a map keyed by
 * property name. toMap turns each nested object into a map through its own toMap, and lists into
 * lists of such maps.
 */
package io.ralraro.arazzo.internal.report2

internal data class TemplateVariables(
    val report: ReportVariables,
    val result: ApprovalStatus,
    val statistics: ResultStatistics,
    val successCriteria: ReportSuccessCriteria,
    val systemsUnderTest: List<SystemUnderTest>,
    val tableRows: List<ArazzoHtmlRow>,
    val sources: List<ContractSource2>,
    val totalTimeInWords: String,
    val generatedOn: String,
    val version: String,
    val jsonTestData: String,
    val mermaidDiagrams: Map<String, String>
) {
    /**
     * Strings pass through as they are, and mermaidDiagrams is passed through unconverted. The
     * template therefore sees only strings, maps and lists of maps.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "report" to report.toMap(),
            "result" to result.toMap(),
            "statistics" to statistics.toMap(),
            "successCriteria" to successCriteria.toMap(),
            "systemsUnderTest" to systemsUnderTest.map { it.toMap() },
            "tableRows" to tableRows.map { it.toMap() },
            "sources" to sources.map { it.toMap() },
            "totalTimeInWords" to totalTimeInWords,
            "generatedOn" to generatedOn,
            "version" to version,
            "jsonTestData" to jsonTestData,
            "mermaidDiagrams" to mermaidDiagrams
        )
    }
}
