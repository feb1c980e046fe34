/*
 * Runs the async mock once for the whole class on an in-memory Kafka broker, with the broker and
 * control API ports taken from free sockets. The spec, with its KAFKA_PORT placeholder replaced,
 * and one example are written to a temporary directory, and every mock event is collected into a
 * shared list. Tests reach the mock through raw Kafka producers and consumers, the HTTP control
 * API, TestCommand and AsyncScenarioAPI. A separate test starts its own ActiveMQ broker for
 * JmsClient. The mock, its topics and the event list are shared across tests, so each test picks
 * out its own messages and events by distinctive payload text and uses its own consumer group.
 * JVM-wide system properties are cleared after use.
 */
package io.ralraro.async

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.api.AsyncActionType
import io.ralraro.async.api.AsyncScenarioAPI
import io.ralraro.async.api.AsyncSpecificationAPI
import io.ralraro.async.api.MessageValueDTO
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.cli.TestCommand
import io.ralraro.async.internal.client.JmsClient
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.async.mock.AsyncMock
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.async.mock.AsyncMockListener
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.reporter.commands.InsightsReportOptions
import jakarta.jms.Session
import org.apache.activemq.ActiveMQConnectionFactory
import org.apache.activemq.broker.BrokerService
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.header.Header
import org.apache.kafka.common.header.internals.RecordHeader
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.File
import java.io.Serializable
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Duration
import java.util.Properties
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The async jobs against one async mock on an in-memory Kafka broker (ports picked here): the mock
 * and its control API, the contract test run by the test command and the programmatic
 * send/receive API.
 */
class AsyncMessagingJobsTest {
    companion object {
        private val kafkaPort = freePort()
        private val apiPort = freePort()
        private val workDir: File = Files.createTempDirectory("async-jobs").toFile()
        private val specFile = File(workDir, "orders.yaml")
        /**
         * A copy-on-write list, so the test thread can read it while the mock's listener appends
         * events.
         */
        private val events = CopyOnWriteArrayList<AsyncMockEvent>()
        /**
         * Set in startMock. Tests, and stopMock, need it to have been assigned.
         */
        private lateinit var mock: AsyncMock

        /**
         * Port 0 makes the OS choose a free port; use closes the socket and returns only the
         * number.
         */
        private fun freePort() = ServerSocket(0).use { it.localPort }

        @JvmStatic
        @BeforeAll
        fun startMock() {
            // The reply wait the test command sets from its --reply-timeout option (default 10 s).
            System.setProperty("RALRARO_ASYNC_REPLY_TIMEOUT", "10000")
            // The resource spec holds the literal KAFKA_PORT placeholder for the broker address.
            specFile.writeText(resource("orders.yaml").replace("KAFKA_PORT", kafkaPort.toString()))
            // The example sits in an "orders_examples" folder beside orders.yaml, and its file
            // name place-pen is the example id the control API is later queried with.
            File(workDir, "orders_examples").mkdirs()
            File(workDir, "orders_examples/place-pen.json").writeText(resource("examples/valid.json"))
            mock = AsyncMock.startInMemoryBroker(
                host = "localhost",
                port = kafkaPort,
                specExecutionInfos = listOf(SpecExecutionInfo.from(specFile)),
                // Only the internal listener on the picked port; the broker's fixed external
                // listener (9093) is left out.
                additionalProperties = Properties().apply {
                    // One PLAINTEXT listener named INTERNAL0, bound and advertised on the picked
                    // port, so clients connect to the address they are handed back.
                    setProperty("listeners", "INTERNAL0://localhost:$kafkaPort")
                    setProperty("advertised.listeners", "INTERNAL0://localhost:$kafkaPort")
                    setProperty("listener.security.protocol.map", "INTERNAL0:PLAINTEXT")
                },
                listeners = listOf(object : AsyncMockListener {
                    // Events from every test land in the same list; eventFor selects among them by
                    // request text.
                    override fun onEvent(event: AsyncMockEvent) { events.add(event) }
                }),
                logDir = File(workDir, "kafka-logs").path,
                apiServerPort = apiPort,
            )
        }

        @JvmStatic
        @AfterAll
        fun stopMock() {
            // The mock is stopped before the directory is deleted, because the broker's log
            // directory is inside it.
            mock.stop(false)
            workDir.deleteRecursively()
            System.clearProperty("RALRARO_ASYNC_REPLY_TIMEOUT")
        }

        /**
         * !! fails with a NullPointerException if the resource is missing from /async/.
         */
        private fun resource(name: String): String =
            AsyncMessagingJobsTest::class.java.getResource("/async/$name")!!.readText()
    }

    private val http = HttpClient.newHttpClient()

    private fun post(path: String) =
        http.send(HttpRequest.newBuilder(URI("http://localhost:$apiPort$path")).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString())

    private fun get(path: String) =
        http.send(HttpRequest.newBuilder(URI("http://localhost:$apiPort$path")).GET().build(), HttpResponse.BodyHandlers.ofString())

    /**
     * A fresh producer on each call. get() blocks until the broker acknowledges the record, so the
     * message is stored when send returns, and use then closes the producer.
     */
    private fun send(topic: String, value: String, headers: List<Header> = emptyList()) =
        KafkaProducer<String, String>(Properties().apply {
            put("bootstrap.servers", "localhost:$kafkaPort")
            put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer")
            put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer")
        }).use { it.send(ProducerRecord<String, String>(topic, null, null, value, headers)).get() }

    /**
     * Returns the first value on the topic that passes wanted within 30 seconds, or null if none
     * arrives.
     */
    private fun receive(topic: String, group: String, wanted: (String) -> Boolean): String? =
        KafkaConsumer<String, String>(Properties().apply {
            put("bootstrap.servers", "localhost:$kafkaPort")
            put("group.id", group)
            // With a new group id, earliest makes the consumer read from the start of the topic,
            // so a reply published before it subscribed is still seen.
            put("auto.offset.reset", "earliest")
            put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer")
            put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer")
        }).use { consumer ->
            consumer.subscribe(listOf(topic))
            val deadline = System.currentTimeMillis() + 30_000
            var value: String? = null
            // firstOrNull(wanted) skips messages left by other tests; each poll waits at most 300
            // ms, so the deadline is checked often.
            while (value == null && System.currentTimeMillis() < deadline) value = consumer.poll(Duration.ofMillis(300)).map { it.value() }.firstOrNull(wanted)
            value
        }

    /**
     * Writes a ralraro.yaml beside the spec that lists the spec's directory and file name, then
     * returns TestCommand's exit code, which the tests expect to be 0 on a pass and 1 on a
     * failure.
     */
    private fun contractTest(spec: File, replyTimeout: Long = 10000): Int {
        val config = File(spec.parentFile, "ralraro.yaml").apply {
            writeText("version: 2\ncontracts:\n  - filesystem:\n      directory: ${spec.parentFile.path}\n    provides:\n      - ${spec.name}\n")
        }
        // CONFIG_FILE_PATH points the command at that config. It is cleared in finally, so a
        // throwing call cannot leak it into later tests.
        System.setProperty("CONFIG_FILE_PATH", config.path)
        try {
            // replyTimeout is set before call so it governs this run.
            return TestCommand(InsightsReportOptions(), false).also { it.replyTimeout = replyTimeout }.call()
        } finally {
            System.clearProperty("CONFIG_FILE_PATH")
        }
    }

    // Events of other tests' requests may arrive late: pick the one for the request with this text.
    private fun eventFor(text: String): AsyncMockEvent {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            // Matches on the literal form of the received request, so the text must appear in the
            // payload or the headers.
            events.firstOrNull { it.request.toStringLiteral().contains(text) }?.let { return it }
            Thread.sleep(100)
        }
        // An AssertionError fails the calling test with the missing text in the message.
        throw AssertionError("The mock reported no request with $text")
    }

    @Test
    fun `the mock replies with the example's reply and the control API counts the request since the snapshot`() {
        // Example counts run from the mock's start, channel counts from the snapshot.
        fun exampleCount() = ObjectMapper().readTree(get("/_ralraro/verify?exampleIds=place-pen").body())["place-pen"].asInt()
        // The baseline is taken before the snapshot because example counts run from the mock's
        // start, and other tests may already have matched place-pen.
        val examplesBefore = exampleCount()
        // The snapshot resets the baseline for channel counts, so the verify below counts only the
        // message sent next.
        assertEquals(200, post("/_ralraro/snapshot").statusCode())
        // This payload matches the place-pen example, so the mock answers with that example's
        // reply.
        send("place-order", """{"id": 7, "item": "pen"}""")

        // Earlier tests' replies are on the topic too: wait for the one with the example's id.
        val reply = receive("order-accepted", "a2-reply") { ObjectMapper().readTree(it)["id"].asInt() == 7 }
        // Jackson reads the JSON 7 as an Int, so the map compares equal to mapOf with Int 7.
        assertEquals(mapOf("id" to 7, "status" to "ACCEPTED"), ObjectMapper().readValue(reply, Map::class.java))

        val counts = get("/_ralraro/verify?channels=place-order")
        assertEquals(200, counts.statusCode())
        assertEquals(mapOf("place-order" to 1), ObjectMapper().readValue(counts.body(), Map::class.java))
        // One matching request raises the example's count by exactly one.
        assertEquals(examplesBefore + 1, exampleCount())
    }

    @Test
    fun `the control API rejects a verify query that is not a single channels or exampleIds parameter`() {
        // Both parameters at once, an unknown parameter, and a list that is empty after splitting
        // at the comma each give 400. A well-formed query naming a channel the mock does not track
        // gives 404.
        assertEquals(400, get("/_ralraro/verify?channels=place-order&exampleIds=x").statusCode())
        assertEquals(400, get("/_ralraro/verify?topics=place-order").statusCode())
        assertEquals(400, get("/_ralraro/verify?channels=,").statusCode())
        assertEquals(404, get("/_ralraro/verify?channels=never-tracked").statusCode())
    }

    @Test
    fun `a request that breaks the schema gets no reply and is reported to the listeners and the usage report as a failure`() {
        // The spec's id is an integer, so the string "seven" fails the schema, and the text also
        // serves to find this event.
        send("place-order", """{"id": "seven"}""")
        val event = eventFor("seven")
        assertTrue(event.result is Result.Failure)
        // A null response on the event means the mock sent no reply.
        assertEquals(null, event.response)
        // The usage records include the failed request's result, not just successful exchanges.
        assertTrue(mock.ctrfTestResultRecords().any { it.asyncResult.actualMessageResult?.result is Result.Failure })
    }

    @Test
    fun `a received header with a null value is dropped and one reading null keeps its text`() {
        // One header has a null value, the other the bytes of the text "null".
        send("place-order", """{"id": 8, "item": "quill"}""", listOf(RecordHeader("trace", null), RecordHeader("note", "null".toByteArray())))
        // Only note survives, and its value is the string "null", not a null.
        assertEquals(mapOf("note" to "null"), eventFor("quill").request.headers)
    }

    @Test
    fun `the contract test passes on the mock's reply and fails when the spec expects another reply`() {
        // Resets the channel baseline so that channelCounts below sees only the contract test's
        // traffic.
        mock.snapshot()
        assertEquals(0, contractTest(specFile))
        // The contract test sent exactly one message on place-order.
        assertEquals(mapOf("place-order" to 1), mock.channelCounts(listOf("place-order")))

        // A separate subdirectory keeps its ralraro.yaml and spec apart from the shared one, while
        // the spec keeps the name orders.yaml.
        val expectsConfirmed = File(Files.createTempDirectory(workDir.toPath(), "confirmed").toFile(), "orders.yaml")
            .apply { writeText(specFile.readText().replace("enum: [ACCEPTED]", "enum: [CONFIRMED]")) }
        // A shorter reply wait keeps the failing run short; exit code 1 marks the failure.
        assertEquals(1, contractTest(expectsConfirmed, replyTimeout = 3000))
    }

    @Test
    fun `a programmatic send reaches the mock and a programmatic receive gets a message of the reply channel`() {
        val api = AsyncSpecificationAPI.from(specFile, ExecutionMode.TEST)
        // The SEND operation on place-order; its oppositeDTO below is the operation for the reply
        // channel.
        val operation = api.getMatchingByChannelName("place-order", AsyncActionType.SEND)
        assertNotNull(operation)
        val scenario = AsyncScenarioAPI(operation!!, api, "localhost:$kafkaPort", AsyncExternalConfig())
        val replyScenario = AsyncScenarioAPI(operation.oppositeDTO!!, api, "localhost:$kafkaPort", AsyncExternalConfig())
        val request = MessageValue(
            headers = emptyMap(),
            payload = JSONObjectValue(mapOf("id" to NumberValue(3), "item" to StringValue("ink"))),
            topic = "place-order",
        )
        // Both calls set the JVM-wide HOST_CONNECTION_STRING, which would redirect later clients.
        try {
            val result = scenario.sendMessage(MessageValueDTO(request, JSONObjectValue()), eagerSubscription = true)
            assertTrue(result.isSuccess(), result.reportString())
            // Confirms the mock received the send and judged it valid.
            assertTrue(eventFor("ink").result is Result.Success)

            // The receive subscribes from the latest offset: keep sending until it has subscribed.
            val received = CompletableFuture.supplyAsync { replyScenario.receiveMessage(timeout = 20_000) }
            // A message is published every 500 ms until the receive completes. One sent after the
            // subscription is in place is picked up, and earlier ones are missed because the
            // receive starts from the latest offset.
            while (!received.isDone) {
                send("order-accepted", """{"id": 9, "status": "ACCEPTED"}""")
                Thread.sleep(500)
            }
            // get() rethrows any exception from receiveMessage, wrapped in an ExecutionException.
            val reply = received.get()
            assertEquals("order-accepted", reply.topic)
            assertTrue(reply.payload.toStringLiteral().contains("ACCEPTED"), reply.payload.toStringLiteral())
        } finally {
            System.clearProperty("HOST_CONNECTION_STRING")
        }
    }

    /**
     * A class defined in the test itself, so it is not a JDK type and serves as the object the
     * subscriber must not read.
     */
    private data class Order(val id: Int) : Serializable

    @Test
    fun `a JMS subscriber reads an object message of JDK types and no object of another class`() {
        // A broker separate from the Kafka one, on its own free port.
        val brokerUri = "tcp://localhost:${freePort()}"
        // Not persistent and without JMX, so the broker keeps nothing on disk and registers no
        // management beans.
        val broker = BrokerService().apply {
            isPersistent = false
            isUseJmx = false
            addConnector(brokerUri)
            start()
        }
        try {
            val client = JmsClient(
                brokerUri, ExecutionMode.TEST, Resolver(), waitConfig = TimeoutConfig(), externalConfig = AsyncExternalConfig(),
                clientServerConfig = AsyncClientServerConfig(brokerUri, "jms", adminProps = mapOf("broker.type" to "classic")),
            )
            try {
                val received = ArrayBlockingQueue<MessageValue>(10)
                // Subscribes to the queue "orders" and puts each received message into the
                // blocking queue.
                client.launch("orders", ExecutionMode.TEST, "orders") { received.add(it) }
                ActiveMQConnectionFactory(brokerUri).createConnection().use { connection ->
                    val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
                    val producer = session.createProducer(session.createQueue("orders"))
                    // A HashMap of a String and an Integer contains only JDK types.
                    producer.send(session.createObjectMessage(hashMapOf("id" to 7)))
                    producer.send(session.createObjectMessage(Order(8)))
                }
                // The map arrives converted to the JSON text {"id":7}.
                assertEquals("""{"id":7}""", received.poll(10, TimeUnit.SECONDS)?.let { String(it.payloadBytes()) })
                // The Order message still arrives, but with an empty payload rather than the
                // object's content.
                assertEquals("", received.poll(10, TimeUnit.SECONDS)?.let { String(it.payloadBytes()) })
            } finally {
                // The client is closed before the broker stops in the outer finally.
                client.close()
            }
        } finally {
            broker.stop()
        }
    }
}
