/*
 * Covers the spec checks of the async module: AsyncApiValidator on specs and examples,
 * FeatureCompatibilityComparator on two versions of a spec, SnapshotVerifier's per-channel counts
 * and the operations an AsyncTestResultRecord lists. copy writes a resource under the same
 * relative name in the temporary directory and sets KAFKA_PORT to 9092 so the spec loads. Several
 * tests then edit the copied YAML by exact string replacement, so those strings must match the
 * resource's layout and indentation. feature builds a test suite from a spec file with
 * ExecutionMode.NONE.
 */
package io.ralraro.async

import application.validate.ExampleValidationResult
import application.validate.SpecValidationResult
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.bindings.AsyncFeatureMetadata
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.cli.AsyncApiValidator
import io.ralraro.async.internal.cli.FeatureCompatibilityComparator
import io.ralraro.async.internal.snapshot.SnapshotVerifier
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.MessageResult
import io.ralraro.async.internal.report.AsyncTestResultRecord
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.reporter.model.AsyncAPIOperation
import io.ralraro.core.value.StringValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

/** Validate, backward compatibility, the snapshot counts behind the control API and the operations of a test record. */
class AsyncSpecChecksTest {
    /**
     * Returns the written file, whose path keeps the resource name, e.g. examples/valid.json under
     * dir/examples.
     */
    private fun copy(name: String, dir: Path): File =
        dir.resolve(name).toFile().apply {
            // Creates the parent folders that names such as examples/valid.json need.
            parentFile.mkdirs()
            writeText(AsyncSpecChecksTest::class.java.getResource("/async/$name")!!.readText().replace("KAFKA_PORT", "9092"))
        }

    @Test
    fun `validate accepts the spec, a conforming example and rejects an example with a wrong type`(@TempDir dir: Path) {
        val validator = AsyncApiValidator()
        val loaded = validator.validateSpecification(copy("orders.yaml", dir), RalraroConfig())
        // The report string is shown as the failure message if loading fails.
        assertTrue(loaded is SpecValidationResult.ValidationResult<*>, loaded.result.reportString())
        @Suppress("UNCHECKED_CAST")
        val feature = (loaded as SpecValidationResult.ValidationResult<AsyncFeatureMetadata>).feature

        val valid = validator.validateExample(feature, copy("examples/valid.json", dir), RalraroConfig())
        assertTrue(valid.isSuccess(), valid.result.reportString())

        val wrongType = validator.validateExample(feature, copy("examples/wrong-type.json", dir), RalraroConfig())
        assertFalse(wrongType.isSuccess())
        // The report must name the field id, which holds the wrong type.
        assertTrue(wrongType.result.reportString().contains("id"), wrongType.result.reportString())
    }

    @Test
    fun `validate loads a spec whose schema holds a list of itself and accepts a nested example`(@TempDir dir: Path) {
        val spec = dir.resolve("tree.yaml").toFile().apply {
            // Adds a Node schema whose children are a list of Node, and changes item from a string
            // to a $ref to Node. Both replacements need the exact text of orders.yaml.
            writeText(
                copy("orders.yaml", dir).readText().replace(
                    "components:\n",
                    "components:\n  schemas:\n    Node:\n      type: object\n      properties:\n        children:\n          type: array\n          items:\n            \$ref: '#/components/schemas/Node'\n"
                ).replace("          item:\n            type: string", "          item:\n            \$ref: '#/components/schemas/Node'")
            )
        }
        val validator = AsyncApiValidator()
        val loaded = validator.validateSpecification(spec, RalraroConfig())
        assertTrue(loaded is SpecValidationResult.ValidationResult<*>, loaded.result.reportString())
        @Suppress("UNCHECKED_CAST")
        val feature = (loaded as SpecValidationResult.ValidationResult<AsyncFeatureMetadata>).feature

        val example = dir.resolve("tree.json").toFile().apply {
            // The item becomes a node holding one child with an empty child list, so the check
            // goes two levels into the recursive schema.
            writeText(copy("examples/valid.json", dir).readText().replace("\"item\": \"pen\"", "\"item\": { \"children\": [{ \"children\": [] }] }"))
        }
        val nested = validator.validateExample(feature, example, RalraroConfig())
        assertTrue(nested.isSuccess(), nested.result.reportString())
    }

    @Test
    fun `validate accepts a value equal to the minimum when a smaller exclusiveMinimum is also set`(@TempDir dir: Path) {
        val spec = copy("orders.yaml", dir).apply {
            // replaceFirst changes only the first id. The example's id of 7 meets minimum 7 and is
            // above exclusiveMinimum 0, so the two bounds hold at once and the inclusive one must
            // not be made exclusive.
            writeText(readText().replaceFirst("          id:\n            type: integer", "          id:\n            type: integer\n            minimum: 7\n            exclusiveMinimum: 0"))
        }
        val validator = AsyncApiValidator()
        @Suppress("UNCHECKED_CAST")
        val feature = (validator.validateSpecification(spec, RalraroConfig()) as SpecValidationResult.ValidationResult<AsyncFeatureMetadata>).feature
        val atMinimum = validator.validateExample(feature, copy("examples/valid.json", dir), RalraroConfig())
        assertTrue(atMinimum.isSuccess(), atMinimum.result.reportString())
    }

    @Test
    fun `validate reports a file that is not an AsyncAPI spec as failed to load`(@TempDir dir: Path) {
        // A document with an openapi header is not an AsyncAPI spec.
        val notASpec = dir.resolve("not-a-spec.yaml").toFile().apply { writeText("openapi: 3.0.0\n") }
        assertTrue(AsyncApiValidator().validateSpecification(notASpec, RalraroConfig()) is SpecValidationResult.FailedToLoad)
    }

    private fun feature(file: File) =
        AsyncSpec.FACTORY.createSpec(SpecExecutionInfo.from(file), ExecutionMode.NONE)
            .createTestSuite(RalraroConfig(), AsyncExternalConfig(), ExecutionMode.NONE, true)

    @Test
    fun `a new required field in a received message breaks backward compatibility, the same spec does not`(@TempDir dir: Path) {
        val old = copy("orders.yaml", dir)
        val incompatible = copy("orders-v2-incompatible.yaml", dir)

        // A spec compared with itself must be compatible.
        assertTrue(FeatureCompatibilityComparator.compareFeatures(feature(old), feature(old)).success())

        val results = FeatureCompatibilityComparator.compareFeatures(feature(old), feature(incompatible))
        assertFalse(results.success())
        // The report names the new required field quantity.
        assertTrue(results.distinctReport().contains("quantity"), results.distinctReport())
    }

    @Test
    fun `removing a field from the reply message breaks backward compatibility`(@TempDir dir: Path) {
        val old = copy("orders.yaml", dir)
        val withoutStatus = dir.resolve("orders-without-status.yaml").toFile().apply {
            writeText(
                old.readText().replace("required: [id, status]", "required: [id]")
                    .replace("\n          status:\n            type: string\n            enum: [ACCEPTED]", "")
            )
        }
        // Checks that the replacements took effect; if the resource text differed they would
        // change nothing silently.
        assertFalse(withoutStatus.readText().contains("status"))

        val results = FeatureCompatibilityComparator.compareFeatures(feature(old), feature(withoutStatus))
        assertFalse(results.success())
        assertTrue(results.distinctReport().contains("status"), results.distinctReport())
    }

    @Test
    fun `snapshot counts are deltas per channel and verify lists every channel that got other than zero`() {
        val messages = mutableListOf(MessageValue(emptyMap(), StringValue("a"), "t1"))
        // The lambda is read on each call, so messages added later are seen; toList hands over a
        // copy.
        val verifier = SnapshotVerifier { messages.toList() }
        // Totals at tracking time: t1 has 1 message and t2 has 0. The repeated t1 gives a single
        // entry.
        assertEquals(mapOf("t1" to 1, "t2" to 0), verifier.startTracking(listOf("t1", "t2", "t1")))
        // No messages have arrived since tracking, so verification passes.
        assertTrue(verifier.verify().success)

        messages += MessageValue(emptyMap(), StringValue("b"), "t1")
        // t3 was never tracked, so its message counts toward no delta.
        messages += MessageValue(emptyMap(), StringValue("c"), "t3")
        // t1 now has 2 messages against 1 at tracking time, a delta of 1.
        assertEquals(mapOf("t1" to 1), verifier.deltaCounts(listOf("t1")))
        val verification = verifier.verify()
        assertFalse(verification.success)
        assertEquals(1, verification.errors.size)
        // Only t1 produces an error; t2 stayed at 0 and t3 is untracked.
        assertTrue(verification.errors.single().startsWith("Expected 0 on channel t1 but received 1."))
    }

    @Test
    fun `a test record lists the reply operation when no reply was received and its channel names no server`(@TempDir dir: Path) {
        // The send failed, so the record holds only the sent message; orders.yaml's channels list no servers.
        val exchange = feature(copy("orders.yaml", dir)).tasks.single().scenario
        // A failed send with no reply message.
        val sent = MessageResult.create(MessageValue(emptyMap(), StringValue("{}"), "place-order"), Result.Failure("broker down"), AsyncProtocol.KAFKA_PROTOCOL)
        val record = AsyncTestResultRecord(
            operationExchange = exchange,
            asyncResult = AsyncResult(actualMessageResult = sent, operationExchange = exchange, duration = 0),
            duration = 0,
            specification = "orders.yaml",
        )
        // Both the sent channel and the reply channel are listed, each with protocol kafka, even
        // though no reply arrived.
        assertEquals(
            listOf("place-order" to "kafka", "order-accepted" to "kafka"),
            record.operations.map { (it as AsyncAPIOperation).let { op -> op.nativeOperation to op.protocol.key } },
        )
    }
}
