/*
 * Checks how a mock response, given as a type name and a JSON body, becomes the Redis wire reply
 * the mock sends, and how workspace files are recognised as Redis expectations. Most tests go
 * through reply, which parses the body against one fixed get request and renders the resulting
 * command with toString. Each expected string is therefore the exact RESP text, including its CRLF
 * terminators. The remaining tests drive the embedded mock server directly, the stub detector on
 * temporary directories, and the line reader used for expectation files.
 */
package io.ralraro.redis

import com.google.gson.JsonSyntaxException
import io.ralraro.redis.files.readLines
import io.ralraro.redis.response.CommandRequest
import io.ralraro.redis.stub.containsRedisStub
import io.ralraro.redis.stub2.EmbeddedMockServer
import io.ralraro.redis.stub2.parse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The rules the Redis mock answers by: how a mock response becomes a RESP reply, and which files are Redis expectations. */
class RedisResponseRulesTest {
    /**
     * Every parsed response is bound to this get k request, and the no-match error text in later
     * tests repeats its operation and parameter.
     */
    private val request = CommandRequest("get", listOf("k"))

    /**
     * Parses type and body into a response for request, executes it and renders the result;
     * isRandom marks the response as generated rather than matched, which the tests show turns it
     * into the no-match error.
     */
    private fun reply(type: String, body: String, isRandom: Boolean = false): String =
        parse(type, body, isRandom, request).execute().toString()

    @Test
    fun `each response type is written as its RESP reply`() {
        // A bulk string carries its byte length: hello has 5 bytes, so the reply is $5 and then
        // the text, each part ended by CRLF.
        assertEquals("\$5\r\nhello\r\n", reply("string", """{"type": "string", "value": "hello"}"""))
        // A long given as a JSON string is read as a number; the last assertion shows that text
        // which is no number throws NumberFormatException instead of giving an error reply.
        assertEquals(":42\r\n", reply("long", """{"type": "long", "value": "42"}"""))
        // An array reply starts with its element count, *2, and each element is written as a bulk
        // string, so the boolean true becomes $4 true rather than a RESP integer.
        assertEquals("*2\r\n\$1\r\na\r\n\$4\r\ntrue\r\n", reply("array", """{"type": "array", "value": [{"type": "string", "value": "a"}, {"type": "boolean", "value": true}]}"""))
        assertEquals("+OK\r\n", reply("ok", """{"type": "ok"}"""))
        // A null response is the null bulk string: length -1 and no body.
        assertEquals("\$-1\r\n", reply("null", """{"type": "null"}"""))
        assertEquals("-WRONGTYPE no\r\n", reply("error", """{"type": "error", "value": "WRONGTYPE no"}"""))
        assertThrows<NumberFormatException> { reply("long", """{"type": "long", "value": "many"}""") }
    }

    @Test
    fun `an integer element of an array response is written without a decimal part`() {
        // The JSON number 5 is written as the one-byte text 5 with no decimal part, and as a bulk
        // string rather than a RESP integer.
        assertEquals("*1\r\n\$1\r\n5\r\n", reply("array", """{"type": "array", "value": [{"type": "long", "value": 5}]}"""))
    }

    @Test
    fun `generated, mismatched and unknown responses become error replies`() {
        // A response the mock generated because no expectation matched
        assertEquals("-Could not find a matching mock for request with operation: get with params: k\r\n",
            reply("string", """{"type": "string", "value": "anything"}""", isRandom = true))
        // An array response whose value is no list
        assertEquals("-The response type expected was: array but the response received is: abc\r\n",
            reply("array", """{"type": "array", "value": "abc"}"""))
        // A type that has no formatter
        assertEquals("-The response type: hash is not supported. Response received: abc\r\n",
            reply("hash", """{"type": "hash", "value": "abc"}"""))
        // An error response with a list value cannot be read (a generated one is not parsed)
        assertThrows<JsonSyntaxException> { reply("error", """{"type": "error", "value": [{"type": "string", "value": "x"}]}""", isRandom = true) }
    }

    @Test
    fun `a command that matches no expectation gets the no-match reply whatever response was generated`() {
        // With no expectation loaded, every command falls through to a generated response;
        // repeating 20 times checks that no generated value ever escapes as a real reply.
        val mock = EmbeddedMockServer()
        try {
            repeat(20) {
                assertEquals("-Could not find a matching mock for request with operation: get with params: k\r\n", mock.execute(request).execute().toString())
            }
        } finally {
            // Closed in finally so the embedded server is released even when an assertion fails.
            mock.close()
        }
    }

    @Test
    fun `a directory holds a Redis stub when one of its json files posts to redis`(@TempDir dir: File) {
        dir.resolve("other.json").writeText("""{"http-request": {"method": "POST", "path": "/orders"}}""")
        dir.resolve("notes.txt").writeText("""{"http-request": {"method": "POST", "path": "/redis"}}""")
        // Neither file counts: other.json posts to another path, and notes.txt posts to /redis but
        // is no json file, so both the directory and the file on its own are rejected.
        assertFalse(containsRedisStub(dir.path))
        assertFalse(containsRedisStub(dir.resolve("notes.txt").path))

        val get = dir.resolve("get.json").apply { writeText("""{"http-request": {"method": "GET", "path": "/redis"}}""") }
        // A GET to /redis is not enough on its own.
        assertFalse(containsRedisStub(get.path))
        dir.resolve("nested").mkdir()
        // The nested file is found, its upper-case JSON extension still counts, and a request with
        // no method is accepted, so the directory now holds a Redis stub.
        dir.resolve("nested/redis.JSON").writeText("""{"http-request": {"path": "/redis"}}""")
        assertTrue(containsRedisStub(dir.path))
    }

    @Test
    fun `expectation files are read with their line breaks dropped`(@TempDir dir: File) {
        val file = dir.resolve("e.json").apply { writeText("{\n  \"a\": 1\n}\n") }
        // Line breaks are removed with nothing put in their place, so the lines join directly and
        // the indentation after each break stays: the two spaces before "a" remain.
        assertEquals("{  \"a\": 1}", readLines(file))
        // A null file gives an empty string rather than an error.
        assertEquals("", readLines(null))
    }
}
