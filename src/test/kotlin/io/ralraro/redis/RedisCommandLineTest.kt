/*
 * Runs the program's own command line as `mock` with two expectation files and a port, on a
 * background thread, because execute blocks while the mock serves. The test waits until the port
 * accepts a connection and checks that a Jedis get is refused with a licence message. It then
 * closes the mock and expects exit code 0.
 */
package io.ralraro.redis

import io.ralraro.enterprise.exec.internal.CommandLineFactory
import io.ralraro.enterprise.exec.internal.mock.MockCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import redis.clients.jedis.Jedis
import redis.clients.jedis.exceptions.JedisDataException
import java.io.File
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The Redis mock through the program's own command line: `ralraro mock <expectation files>` selects the Redis plug-in. */
class RedisCommandLineTest {
    @Test
    fun `ralraro mock with expectation files starts the Redis mock, whose answers the licence check refuses`() {
        val dataDir = File(javaClass.getResource("/redis/data")!!.toURI())
        val port = freePort()
        val commandLine = CommandLineFactory.createCommandLine()
        // The mock subcommand's instance is taken before execute, so this thread can close it
        // later.
        val mock = commandLine.subcommands.getValue("mock").getCommand<MockCommand>()
        val exitCode = CompletableFuture.supplyAsync {
            commandLine.execute("mock", File(dataDir, "get-greeting.json").path, File(dataDir, "incr-counter.json").path, "--port", "$port")
        }
        try {
            // Polls every 200 ms for up to 30 seconds; opening a Socket fails until the mock
            // listens.
            val deadline = System.currentTimeMillis() + 30_000
            while (runCatching { Socket("localhost", port).close() }.isFailure) {
                assertTrue(System.currentTimeMillis() < deadline, "the Redis mock did not start")
                Thread.sleep(200)
            }
            Jedis("localhost", port).use { jedis ->
                val refusal = assertThrows<JedisDataException> { jedis.get("greeting") }
                assertTrue(refusal.message!!.contains("licen", ignoreCase = true), refusal.message)
            }
        } finally {
            // Closing in finally lets execute return even after a failed assertion.
            mock.close()
        }
        // get throws TimeoutException if the command has not exited within 30 seconds.
        assertEquals(0, exitCode.get(30, TimeUnit.SECONDS))
    }
}
