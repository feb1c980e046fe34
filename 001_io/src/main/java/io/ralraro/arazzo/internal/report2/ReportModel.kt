/*
 * Bundles every value a report template needs and flattens it into one string-keyed map, turning
 * each nested part into a map through its own toMap, so the template receives only maps, lists,
 * strings and booleans.
 */
package io.ralraro.arazzo.internal.report2

/**
 * The string and boolean fields, including the JSON text in jsonTestData and jsonDiagramData, go
 * into the map unchanged.
 */
data class TemplateVariables(
    val report: ReportVariables,
    val result: ApprovalStatus,
    val statistics: ReportStats,
    val successCriteria: ReportSuccessCriteria,
    val systemsUnderTest: List<TestResultRow>,
    val multiSpec: Boolean,
    val tableSections: List<OperationRow>,
    val tableRows: List<WorkflowRow>,
    val sources: List<ContractSource>,
    val totalTimeInWords: String,
    val generatedOn: String,
    val version: String,
    val jsonTestData: String,
    val diagramSections: List<ArazzoHtmlDiagramSection>,
    val jsonDiagramData: String
) {
    /**
     * Each key is the same as its property name, and each list is converted element by element in
     * its original order, so an empty list stays an empty list.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "report" to report.toMap(),
        "result" to result.toMap(),
        "statistics" to statistics.toMap(),
        "successCriteria" to successCriteria.toMap(),
        "systemsUnderTest" to systemsUnderTest.map { it.toMap() },
        "multiSpec" to multiSpec,
        "tableSections" to tableSections.map { it.toMap() },
        "tableRows" to tableRows.map { it.toMap() },
        "sources" to sources.map { it.toMap() },
        "totalTimeInWords" to totalTimeInWords,
        "generatedOn" to generatedOn,
        "version" to version,
        "jsonTestData" to jsonTestData,
        "diagramSections" to diagramSections.map { it.toMap() },
        "jsonDiagramData" to jsonDiagramData
    )
}
