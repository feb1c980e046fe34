/*
 * Writes a fake CTRF JSON report and, optionally, an HTML index under a per-mode directory, then
 * checks what ReportCollector builds from them for that mode. The helper writeReport lays out
 * mode/ctrf/ctrf-report.json with three tests: two passed and one failed, spread over two
 * operations of one OpenAPI specification. The tests read back the inventory's counts, its single
 * artifact, its per-specification summary and its diagnostics, and cover both a complete report
 * and a missing one.
 */
package io.ralraro.enterprise.exec.internal.ctrf

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The CTRF and HTML reports of a run, read back into the inventory that the MCP test tools report. */
class ReportCollectorTest {
    @TempDir
    lateinit var reports: File

    /**
     * Test ids shared between the report's tests array and the testIds of its operations: passed1
     * and passed2 belong to the 200 operation, and failed belongs to the 404 one.
     */
    private val passed1 = "11111111-1111-1111-1111-111111111111"
    private val passed2 = "22222222-2222-2222-2222-222222222222"
    private val failed = "33333333-3333-3333-3333-333333333333"

    /**
     * mode names the subdirectory under reports, so a collector built for another mode finds
     * nothing there; html = false leaves out the HTML index so that only the CTRF file exists.
     */
    private fun writeReport(mode: String, html: Boolean = true) {
        val dir = File(reports, mode).apply { mkdirs() }
        File(dir, "ctrf").mkdirs()
        File(dir, "ctrf/ctrf-report.json").writeText(
            """
            {"reportFormat":"CTRF","specVersion":"0.0.0","results":{
              "tool":{"name":"ralraro"},
              "summary":{"tests":3,"passed":2,"failed":1,"extra":{"executionDetails":[
                {"protocol":"openapi","specification":"products.yaml","specType":"OPENAPI","operations":[
                  {"type":"openapi","path":"/products/{id}","method":"GET","responseCode":200,"testIds":["$passed1","$passed2"]},
                  {"type":"openapi","path":"/products/{id}","method":"GET","responseCode":404,"testIds":["$failed"]}
                ]}]}},
              "tests":[
                {"id":"$passed1","name":"GET /products/1 -> 200","status":"passed","suite":"products.yaml"},
                {"id":"$passed2","name":"GET /products/2 -> 200","status":"passed","suite":"products.yaml"},
                {"id":"$failed","name":"GET /products/0 -> 404","status":"failed","message":"expected 404 but was 200","suite":"products.yaml"}
              ]}}
            """.trimIndent()
        )
        // The HTML report is only an html/index.html holding placeholder markup.
        if (html) File(dir, "html").mkdirs().also { File(dir, "html/index.html").writeText("<html></html>") }
    }

    @Test
    fun `a test run's reports give counts, the artifact and a per-specification summary naming each failed test`() {
        writeReport("test")
        val inventory = ReportCollector("test", reports.toPath()).buildSummary()

        // Diagnostics are passed as the assertion message, so a failure shows why the inventory
        // was judged unusable.
        assertTrue(inventory.isUsable, inventory.diagnostics.toString())
        assertEquals(listOf(3, 1, 0), listOf(inventory.executedTests, inventory.failedTests, inventory.skippedTests))
        val artifact = inventory.artifacts.single()
        assertEquals(listOf("sut", "openapi", "products.yaml"), listOf(artifact.role, artifact.protocol, artifact.specifications.single()))
        assertEquals(2, artifact.operations.size)
        val summary = inventory.summaries.single()
        // The expected totals mirror the three tests written: two with status passed and one with
        // status failed.
        assertEquals(listOf(3, 2, 1), listOf(summary.total, summary.passed, summary.failed))
        assertEquals(FailedTest("GET /products/0 -> 404", "expected 404 but was 200"), summary.failedTests.single())
    }

    @Test
    fun `a missing HTML report or no report at all makes the inventory unusable, with a diagnostic`() {
        writeReport("test", html = false)
        val withoutHtml = ReportCollector("test", reports.toPath()).buildSummary()
        assertFalse(withoutHtml.isUsable)
        assertTrue(withoutHtml.diagnostics.single().startsWith("Missing HTML report"), withoutHtml.diagnostics.toString())

        // Nothing was written under mock, so this collector sees no report at all, and it reports
        // a different single diagnostic than the missing-HTML case above.
        val none = ReportCollector("mock", reports.toPath()).buildSummary()
        assertFalse(none.isUsable)
        assertTrue(none.diagnostics.single().startsWith("No fresh CTRF or HTML test report"), none.diagnostics.toString())
    }
}
