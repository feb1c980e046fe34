package io.ralraro.studio.internal.runner.kafka.mock

import io.ralraro.async.config.stubSpecFiles
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.mock.AsyncMock
import io.ralraro.async.mock.model.SnapshotVerificationResult
import java.io.Closeable
import java.io.File

/**
 * The Kafka mocks of a config's AsyncAPI mock specifications, served by an in-memory broker on
 * [KAFKA_PORT]. With no such specifications nothing starts. [close] stops them; afterwards
 * [exitCode] is 0 only if their snapshot verification passed, and [errors] says what failed.
 */
class KafkaMockServers private constructor(private val mock: AsyncMock?) : Closeable {
    private var result: SnapshotVerificationResult? = null

    companion object {
        const val KAFKA_PORT = 9092

        fun start(configFile: File, hostName: String, workingDir: File): KafkaMockServers {
            val specs = stubSpecFiles(configFile.path)
            if (specs.isEmpty()) return KafkaMockServers(null)
            val mock = AsyncMock.startInMemoryBroker(
                host = hostName,
                port = KAFKA_PORT,
                specExecutionInfos = specs,
                asyncProtocol = AsyncProtocol.KAFKA_PROTOCOL.value,
                logDir = File(workingDir, "kafka-logs").path,
            )
            return KafkaMockServers(mock)
        }
    }

    @Synchronized
    override fun close() {
        if (result == null) result = mock?.stop() ?: SnapshotVerificationResult(success = true)
    }

    fun exitCode(): Int = if (result?.success == false) 1 else 0

    fun errors(): List<String> = result?.errors.orEmpty()
}
