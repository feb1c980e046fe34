/*
 * Builds a JSON report of how mock messages were used and writes it to disk. generate() feeds send
 * and receive entries through collectUsage, which groups them by the AsyncSpecification in each
 * entry's metadata and resolves the matching stub source. mergeUsageEntries then folds entries
 * that share a provider type and specification into one. buildOperations counts valid and invalid
 * messages per channel and operation. Any failure is logged and rethrown.
 */
package io.ralraro.async.core.mockusage

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.asString
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.correlation.MessageEntry
import io.ralraro.async.core.messagecount.findSourceByStub
import io.ralraro.async.core.impl.model.operation.AsyncOperation
import io.ralraro.async.core.impl.model.operation.MessageDirection
import io.ralraro.async.core.schemapatterns.AsyncSpecification
import io.ralraro.core.Source
import io.ralraro.core.RalraroConfig
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.config.v3.SpecExecutionConfig.ObjectValue
import io.ralraro.core.config.v3.SpecExecutionConfig.StringValue
import io.ralraro.reporter.generated.dto.stub.usage.AsyncAPIStubUsageOperation
import io.ralraro.reporter.generated.dto.stub.usage.RalraroStubUsageReport
import io.ralraro.reporter.generated.dto.stub.usage.StubUsageEntry

import java.io.File

class MockUsageReportGenerator(
    private val ralraroConfig: RalraroConfig,
    private val sendMessages: List<MessageEntry>,
    private val receiveMessages: List<MessageEntry>,
    private val receiveDefaults: List<MessageEntry>,
    private val serviceType: String,
    private val reportPath: String = "build/reports/ralraro/$serviceType/mock-usage-report.json"
) {
    /**
     * Send entries get no default list, so every counted send message is valid. Receive defaults
     * are counted as invalid.
     */
    fun generate(): RalraroStubUsageReport = try {
        consoleLogWithTag("Generating the mock usage report..", ExecutionMode.MOCK)
        val usage = mergeUsageEntries(
            collectUsage(sendMessages, emptyList(), MessageDirection.SEND) +
                    collectUsage(receiveMessages, receiveDefaults, MessageDirection.RECEIVE)
        )
        val reportMap = RalraroStubUsageReport()
            .withRalraroConfigPath(getConfigFilePath())
            .withStubUsage(usage)
        val reportFile = File(reportPath).apply {
            // parentFile is null when reportPath has no directory part, so no directories are
            // created.
            parentFile?.mkdirs()
            writer().use { writer -> writer.write(reportMap.asString()) }
        }
        val absolutePath = reportFile.canonicalPath
        consoleLogWithTag(
            "The mock usage report is generated at ${absolutePath.replace("\\", "/")}.",
            ExecutionMode.MOCK
        )
        reportMap
    } catch (exception: Throwable) {
        consoleLogWithTag(
            message = "Error generating the mock usage report: ${exception.message}",
            mode = ExecutionMode.MOCK
        )
        throw exception
    }

    // Entries from the second list count as invalid and borrow the metadata of the first list's entry on the same channel.
    private fun collectUsage(messages: List<MessageEntry>, defaults: List<MessageEntry>, direction: MessageDirection): List<StubUsageEntry> {
        // associate keeps the last entry's metadata when several messages share a channel.
        val operationMetadata = messages.associate { it.channel to it.metadata }
        // Entries flagged isDefault are dropped from both lists. Defaults with no matching channel
        // in messages get empty metadata.
        val usage = messages.filter { !it.isDefault }
            .map { MessageValueWithMetadata(it, true) } + defaults.filter { !it.isDefault }
            .map { it.copy(metadata = operationMetadata[it.channel] ?: emptyMap()) }
            .map { MessageValueWithMetadata(it, false) }

        // getValue throws when an entry has no "specification" key, and the cast throws when the
        // value is not an AsyncSpecification.
        return usage.groupBy { it.message.metadata.getValue("specification") as AsyncSpecification }.map { (spec, usages) ->
            val source = findSourceByStub(spec.path(), ralraroConfig)
            val specification = findSpecification(source, spec)

            return@map StubUsageEntry()
                .withType(source.provider.toString())
                .withRepository(source.repository)
                .withSpecType("ASYNCAPI")
                .withBranch(source.branch)
                .withServiceType(serviceType)
                .withOperations(buildOperations(usages, direction.forMode(ExecutionMode.TEST).name))
                .withSpecification(specification ?: spec.path())
        }
    }

    /**
     * Picks the first stub config that contains the spec path as a substring. For example, path
     * "orders.yaml" matches "api/orders.yaml". A StringValue yields its whole value, while an
     * ObjectValue yields its first matching spec.
     */
    private fun findSpecification(
        source: Source,
        spec: AsyncSpecification
    ): String? = when (val config = source.stub?.firstOrNull {
        when (it) {
            is StringValue -> it.value.contains(spec.path())
            is ObjectValue -> it.specs.any { s -> s.contains(spec.path()) }
            else -> false
        }
    }) {
        is StringValue -> config.value
        is ObjectValue -> config.specs.firstOrNull { it.contains(spec.path()) }
        else -> null
    }

    private fun mergeUsageEntries(entries: List<StubUsageEntry>): List<StubUsageEntry> {
        // Send and receive entries for the same spec and provider type become one entry with their
        // operations concatenated, send first. Repository, branch and the other fields come from
        // the group's first entry.
        return entries.groupBy { it.type to it.specification }.map { (_, values) ->
            StubUsageEntry()
                .withType(values.first().type)
                .withRepository(values.first().repository)
                .withSpecification(values.first().specification)
                .withBranch(values.first().branch)
                .withServiceType(values.first().serviceType)
                .withSpecType(values.first().specType)
                .withOperations(values.flatMap { it.operations })
        }
    }

    // A single default message alone is not counted as usage.
    private fun countMessages(messages: List<MessageValueWithMetadata>): Int = if (messages.size == 1 && messages.first().message.isDefault) 0 else messages.size

    private fun buildOperations(
        entries: List<MessageValueWithMetadata>,
        action: String
    ): List<AsyncAPIStubUsageOperation> {
        // When metadata lacks an AsyncOperation, the key's operation is null and the report's
        // operation name is "".
        return entries.groupBy {
            val metadata = it.message.metadata
            (it.message.channel to metadata["operation"] as? AsyncOperation)
        }.map { (key, value) ->
            val (channel, operation) = key
            val validMessages = value.filter { it.isValid }
            val invalidMessages = value.filterNot { it.isValid }
            // A group with 3 valid and 1 invalid message yields validCount 3, invalidCount 1 and
            // count 4. A list holding one default message counts 0.
            val validCount = countMessages(validMessages)
            val invalidCount = countMessages(invalidMessages)

            return@map AsyncAPIStubUsageOperation()
                .withOperation(operation?.operationName() ?: "")
                .withChannel(channel)
                .withAction(action.lowercase())
                .withValidMessageCount(validCount)
                .withInvalidMessageCount(invalidCount)
                .withCount(validCount + invalidCount)
        }
    }

    /**
     * isValid is true for entries from the primary message list and false for borrowed defaults.
     */
    data class MessageValueWithMetadata(val message: MessageEntry, val isValid: Boolean)
}
