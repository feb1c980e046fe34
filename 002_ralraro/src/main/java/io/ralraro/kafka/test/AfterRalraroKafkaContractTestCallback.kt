/*
 * After each JUnit test execution, this writes the Kafka contract test report from the CLI
 * results. It then reads the per-topic message counts from the test-mode brokers and compares them
 * with the expected counts. Finally, it prints the message count report and writes it as JSON.
 */
package io.ralraro.kafka.test

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.messagecount.MessageCountReport
import io.ralraro.kafka.admin.KafkaAdmin
import io.ralraro.kafka.admin.KafkaMessageClient
import io.ralraro.kafka.internal.cli.runner.KafkaCli
import org.junit.jupiter.api.extension.AfterTestExecutionCallback
import org.junit.jupiter.api.extension.ExtensionContext

class AfterRalraroKafkaContractTestCallback: AfterTestExecutionCallback {
    override fun afterTestExecution(context: ExtensionContext?) {
        // All CLI result values are joined with " + " into one summary string.
        val testResults = KafkaCli.results().values.joinToString(" + ")
        RalraroKafkaContractTest.ralraroAsyncContractTest.generateReport(testResults, "kafka", RalraroKafkaContractTest.startTime)
        runContractTests()
    }

    private fun runContractTests() {
        val mode = ExecutionMode.TEST
        val kafkaAdmin =
            KafkaAdmin(
                KafkaMessageClient.getAvailableServers(mode).joinToString(","),
                ExecutionMode.TEST
            )
        val messageTopicCounts = kafkaAdmin.getMessageCounts()
        val messageCountReport = MessageCountReport(messageTopicCounts, RalraroKafkaContractTest.expectedTopicToMessageCount, mode, MessageCountReport.reportPath(mode, "kafka"))
        messageCountReport.printReport()
        messageCountReport.generateJsonReport()
    }
}
