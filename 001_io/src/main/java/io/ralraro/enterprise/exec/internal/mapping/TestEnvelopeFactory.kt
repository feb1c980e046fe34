/*
 * Turns test envelopes into plain string-keyed maps and builds placeholder envelopes for failed
 * operations. One Jackson mapper with the Kotlin module handles both toMap and loadSchema, so
 * results and schema are parsed under the same configuration. failureEnvelope keeps the caller's
 * operation, timestamp and message, fills run, config, scope, counts and log with empty, zero,
 * null or "unknown" values, and wraps the envelope with a one-line summary.
 */
package io.ralraro.enterprise.exec.internal.mapping

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.enterprise.exec.mcp.dto.ConfigIdentity
import io.ralraro.enterprise.exec.mcp.dto.DependencyUsageEvidence
import io.ralraro.enterprise.exec.mcp.dto.McpTestEnvelope
import io.ralraro.enterprise.exec.mcp.dto.McpTestStatus
import io.ralraro.enterprise.exec.mcp.dto.RuntimeIdentity
import io.ralraro.enterprise.exec.mcp.dto.TestCounts
import io.ralraro.enterprise.exec.mcp.dto.TestLog
import io.ralraro.enterprise.exec.mcp.dto.TestScope
import io.ralraro.enterprise.executable.VersionInfo
import java.time.Instant

object TestEnvelopeFactory {
    private val mapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    /**
     * Target type Map<String, Any>, so convertValue yields nested maps, lists and scalars instead
     * of a bean.
     */
    private val mapType = mapper.typeFactory.constructMapType(
        Map::class.java,
        String::class.java,
        Any::class.java,
    )

    fun getMapper(): ObjectMapper = mapper

    fun toMap(envelope: McpTestEnvelope): Map<String, Any?> = mapper.convertValue(envelope, mapType)

    /**
     * Reads the bundled schema from the classpath root; a missing resource fails with
     * IllegalArgumentException from requireNotNull, and use closes the stream once parsing ends.
     */
    fun loadSchema(): Map<String, Any?> =
        requireNotNull(javaClass.getResourceAsStream("/mcp/results/test-result.schema.json")) {
            "Missing MCP test result JSON Schema resource"
        }.use { mapper.convertValue(mapper.readTree(it), mapType) }

    /**
     * The timestamp defaults to now and is written to both startedAt and finishedAt, so a failure
     * envelope always shows zero duration.
     */
    fun failureEnvelope(operation: String, message: String, timestamp: Instant = Instant.now()): McpEnvelopeError {
        // ERROR status together with verified set to false marks the run as failed; runtime
        // records both this module's and the core module's version descriptions.
        val envelope = McpTestEnvelope(
            contractVersion = "1",
            operation = operation,
            status = McpTestStatus.ERROR,
            verified = false,
            runId = "",
            runtime = RuntimeIdentity(VersionInfo.describe(), io.ralraro.enterprise.core.VersionInfo.describe()),
            config = ConfigIdentity("", null),
            scope = TestScope("unknown", null, emptyList(), null, emptyList()),
            startedAt = timestamp.toString(),
            finishedAt = timestamp.toString(),
            exitCode = null,
            diagnostics = listOf(message),
            warnings = emptyList(),
            reports = emptyList(),
            dependencyUsage = DependencyUsageEvidence("not_applicable"),
            testSummaries = emptyList(),
            counts = TestCounts(0, 0, 0),
            reportDirectory = null,
            log = TestLog(summary = "", path = null, truncated = false),
        )
        // For operation "test" and message "boom", the text is "Ralraro Enterprise test failed:
        // boom".
        return McpEnvelopeError(
            text = "Ralraro Enterprise $operation failed: $message",
            envelope = envelope,
        )
    }
}
