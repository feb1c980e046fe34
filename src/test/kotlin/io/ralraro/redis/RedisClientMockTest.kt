/*
 * Exercises RedisClient two ways. First the test starts the mock as a user would: connect, add a
 * get expectation through the fluent calls, and check that a Jedis get is refused with a message
 * mentioning a licence. Then expectations of the same kind are built with the builder classes and
 * loaded into an EmbeddedMockServer. serveBehindLicenceCheck serves them, so Jedis sees the
 * replies the expectations format, and a command with no expectation gets the no-match error.
 */
package io.ralraro.redis

import io.ralraro.redis.client.RedisClient
import io.ralraro.redis.internal.client.mock.expectation.command.builder.RedisCommandBuilder
import io.ralraro.redis.internal.client.mock.expectation.command.builder.RedisListCommand
import io.ralraro.redis.internal.client.mock.expectation.command.builder.RedisNumberCommand
import io.ralraro.redis.stub2.EmbeddedMockServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import redis.clients.jedis.Jedis
import redis.clients.jedis.exceptions.JedisDataException

/** The programmatic Redis mock, RedisClient(host, port).withKey(..).sendSet(..). */
class RedisClientMockTest {
    @Test
    fun `programmatic mock answers a Jedis client from its fluent expectations`() {
        // As a user starts it: the licence check on the mock's path refuses the command.
        val port = freePort()
        val mock = RedisClient("localhost", port)
        mock.connect()
        try {
            // withKey takes the command name, withValues its arguments and sendSet the reply.
            mock.withKey("get").withValues(arrayOf("greeting")).sendSet("hi")
            Jedis("localhost", port).use { jedis ->
                val refusal = assertThrows<JedisDataException> { jedis.get("greeting") }
                // "licen" matches both licence and license, ignoring case.
                assertTrue(refusal.message!!.contains("licen", ignoreCase = true), refusal.message)
            }
        } finally {
            // Disconnecting in finally frees the port even if the assertion fails.
            mock.disconnect()
        }

        // Behind the check: the expectations RedisClient builds, answered by its embedded mock.
        val expectations = EmbeddedMockServer()
        // The stored value holds backslash-escaped quotes; the test expects Jedis to receive say
        // "hi" with the backslashes gone.
        expectations.setExpectation(RedisCommandBuilder().withKey("get").withValues(arrayOf("greeting")).withValue("say \\\"hi\\\"").build())
        expectations.setExpectation(RedisNumberCommand().withKey("incr").withValues(arrayOf("counter")).pushNumber(42).build())
        // In Redis LRANGE, an end index of -1 means the last element, so the whole list is
        // returned.
        expectations.setExpectation(RedisListCommand().withKey("lrange").withValues(arrayOf("fruits", "0", "-1")).pushValues(arrayOf("apple", "mango")).build())
        val behindPort = freePort()
        val server = serveBehindLicenceCheck(behindPort, expectations)
        try {
            Jedis("localhost", behindPort).use { jedis ->
                assertEquals("say \"hi\"", jedis.get("greeting"))
                assertEquals(42L, jedis.incr("counter"))
                assertEquals(listOf("apple", "mango"), jedis.lrange("fruits", 0, -1))
                // The key unknown has no expectation; the error names the command and its
                // parameters.
                assertNoMatch(assertThrows<JedisDataException> { jedis.get("unknown") }.message!!, "get with params: unknown")
            }
        } finally {
            // Stops the RESP server before closing the expectations it forwards to.
            server.stop()
            expectations.close()
        }
    }
}
