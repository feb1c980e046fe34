/*
 * Holds the values an HTML report template needs and flattens them into one string-keyed map, so
 * the template receives nested maps and lists instead of typed objects.
 */
package io.ralraro.arazzo.internal.htmlreport

data class TemplateVariables(
  val report: ReportVariables,
  val result: ApprovalStatus,
  val statistics: ResultStatistics,
  val successCriteria: ReportSuccessCriteria,
  val systemsUnderTest: List<SystemUnderTest>,
  val tableRows: List<HtmlRow>,
  val sources: List<ContractSource2>,
  val totalTimeInWords: String,
  val generatedOn: String,
  val version: String,
  val jsonTestData: String,
  val mermaidDiagrams: Map<String, String>
) {
    /**
     * Nested objects become maps through their own toMap, and list elements are converted one at a
     * time. The strings and the mermaidDiagrams map pass through unchanged.
     */
    fun toMap(): Map<String, Any> = mapOf(
      "report" to report.toMap(),
      "result" to result.toMap(),
      "statistics" to statistics.toMap(),
      "successCriteria" to successCriteria.toMap(),
      "systemsUnderTest" to systemsUnderTest.map { system -> system.toMap() },
      "tableRows" to tableRows.map { row -> row.toMap() },
      "sources" to sources.map { it.toMap() },
      "totalTimeInWords" to totalTimeInWords,
      "generatedOn" to generatedOn,
      "version" to version,
      "jsonTestData" to jsonTestData,
      "mermaidDiagrams" to mermaidDiagrams
    )
}
