/*
 * Covers the runner from RedisMockProvider and the expectation files it reads. The first test
 * starts the runner with --data on a free port, waits for readiness, checks the licence refusal,
 * closes the runner and expects exit 0. It then loads the same JSON files with readLines into an
 * EmbeddedMockServer served by serveBehindLicenceCheck, and checks get, lrange, incr and the
 * no-match error. The second test occupies the port first and expects exit code 1.
 */
package io.ralraro.redis

import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.redis.files.readLines
import io.ralraro.redis.stub.RedisMockProvider
import io.ralraro.redis.stub2.EmbeddedMockServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import picocli.CommandLine
import redis.clients.jedis.Jedis
import redis.clients.jedis.exceptions.JedisDataException
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The Redis mock of `ralraro mock redis` and of the Redis plug-in of `ralraro mock`. */
class RedisMockCommandTest {
    private val dataDir = File(javaClass.getResource("/redis/data")!!.toURI())

    @Test
    fun `redis mock answers a Jedis client from the expectation files of its data directory`() {
        // Started as `ralraro mock` starts its Redis plug-in (`ralraro mock redis` runs the same
        // command). The licence check on the mock's path refuses the command.
        val port = freePort()
        // execute runs on a pool thread because it blocks until close;
        // setUnmatchedArgumentsAllowed lets picocli accept arguments the runner does not declare.
        val runner = RedisMockProvider().createMockRunner(null, NoOpShutdownRegistrar)
        val exitCode = CompletableFuture.supplyAsync {
            CommandLine(runner).setUnmatchedArgumentsAllowed(true)
                .execute("--host", "localhost", "--port", "$port", "--data", dataDir.path)
        }
        runBlocking { runner.checkReadiness() }
        Jedis("localhost", port).use { jedis ->
            val refusal = assertThrows<JedisDataException> { jedis.get("greeting") }
            assertTrue(refusal.message!!.contains("licen", ignoreCase = true), refusal.message)
        }
        // Closing ends execute, so the future completes with exit code 0.
        runner.close()
        assertEquals(0, exitCode.get(30, TimeUnit.SECONDS))

        // Behind the check: the same files, read as the command reads them, answered by the mock.
        val expectations = EmbeddedMockServer()
        // Loads only .json files; listFiles returns null if dataDir is not a directory, and !!
        // then fails the test.
        dataDir.listFiles { file -> file.extension == "json" }!!.forEach { expectations.setExpectation(readLines(it)) }
        val behindPort = freePort()
        val server = serveBehindLicenceCheck(behindPort, expectations)
        try {
            Jedis("localhost", behindPort).use { jedis ->
                assertEquals("hello from mock", jedis.get("greeting"))
                assertEquals(listOf("apple", "mango"), jedis.lrange("fruits", 0, -1))
                assertEquals(42L, jedis.incr("counter"))
                assertNoMatch(assertThrows<JedisDataException> { jedis.get("unknown") }.message!!, "get with params: unknown")
            }
        } finally {
            server.stop()
            expectations.close()
        }
    }

    @Test
    fun `redis mock exits with 1 when its port is already taken`() {
        // The socket stays bound to localhost on its port for the whole block, so the runner
        // cannot bind the same host and port.
        ServerSocket(0, 50, InetAddress.getByName("localhost")).use { taken ->
            val runner = RedisMockProvider().createMockRunner(null, NoOpShutdownRegistrar)
            val exitCode = CompletableFuture.supplyAsync {
                CommandLine(runner).setUnmatchedArgumentsAllowed(true)
                    .execute("--host", "localhost", "--port", "${taken.localPort}", "--data", dataDir.path)
            }
            try {
                // The runner has to exit with 1 within 30 seconds rather than hang.
                assertEquals(1, exitCode.get(30, TimeUnit.SECONDS))
            } finally {
                // The runner is closed even after a failed start.
                runner.close()
            }
        }
    }
}
