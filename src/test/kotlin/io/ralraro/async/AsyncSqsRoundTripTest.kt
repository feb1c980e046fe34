/*
 * Starts an ElasticMQ server on a free port and creates the two queues the spec names. It rewrites
 * a Kafka spec resource to point at that SQS endpoint, starts the async mock on it, and runs the
 * contract test against the mock through the helper below. The helper is internal, so other tests
 * in the package can call it with any started mock and a directory holding orders.yaml. Cleanup
 * runs innermost first: the mock stops, then the credential properties are cleared and the server
 * stops.
 */
package io.ralraro.async

import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.cli.TestCommand
import io.ralraro.async.mock.AsyncMock
import io.ralraro.reporter.commands.InsightsReportOptions
import org.elasticmq.rest.sqs.SQSRestServerBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sqs.SqsClient
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Path

/** The mock and the contract test on SQS queues of an ElasticMQ server on a picked port. */
class AsyncSqsRoundTripTest {
    /**
     * Port 0 makes the OS pick a free ephemeral port; the socket closes at once, so the port is
     * only likely to be still free when the server binds it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun `the contract test's request goes over SQS to the mock, whose reply passes the test`(@TempDir dir: Path) {
        val sqsPort = freePort()
        val endpoint = "http://localhost:$sqsPort"
        val server = SQSRestServerBuilder.withInterface("localhost").withPort(sqsPort).start()
        server.waitUntilStarted()
        // ElasticMQ takes any credentials; the clients read these through the SDK's default chain.
        System.setProperty("aws.accessKeyId", "test")
        System.setProperty("aws.secretAccessKey", "test")
        try {
            SqsClient.builder().endpointOverride(URI(endpoint)).region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("test", "test"))).build()
                .use { sqs -> listOf("place-order", "order-accepted").forEach { queue -> sqs.createQueue { it.queueName(queue) } } }

            val spec = dir.resolve("orders.yaml").toFile().apply {
                writeText(
                    AsyncSqsRoundTripTest::class.java.getResource("/async/orders.yaml")!!.readText()
                        .replace("localhost:KAFKA_PORT", endpoint).replace("protocol: kafka", "protocol: sqs")
                )
            }
            val mock = AsyncMock.asyncMockFrom("sqs", listOf(SpecExecutionInfo.from(spec)), apiServerPort = freePort())
            mock.start()
            try {
                assertContractTestPassesAgainst(mock, dir)
            } finally {
                mock.stop(false)
            }
        } finally {
            System.clearProperty("aws.accessKeyId")
            System.clearProperty("aws.secretAccessKey")
            server.stopAndWait()
        }
    }
}

/** Runs the contract test of orders.yaml in [dir] (the `test` command, with a config that provides it) against the started [mock]: it passes, and the mock received one place-order. */
internal fun assertContractTestPassesAgainst(mock: AsyncMock, dir: Path) {
    mock.snapshot()
    val config = File(dir.toFile(), "ralraro.yaml").apply {
        // The config lists dir as a filesystem source that provides orders.yaml, which is what the
        // test command will test.
        writeText("version: 2\ncontracts:\n  - filesystem:\n      directory: $dir\n    provides:\n      - orders.yaml\n")
    }
    // The config path is passed as a system property and cleared in finally, so later tests do not
    // see this config.
    System.setProperty("CONFIG_FILE_PATH", config.path)
    try {
        // An exit code of 0 means the test command passed; the count check then expects exactly
        // one message on place-order.
        assertEquals(0, TestCommand(InsightsReportOptions(), false).call())
        assertEquals(mapOf("place-order" to 1), mock.channelCounts(listOf("place-order")))
    } finally {
        System.clearProperty("CONFIG_FILE_PATH")
    }
}
