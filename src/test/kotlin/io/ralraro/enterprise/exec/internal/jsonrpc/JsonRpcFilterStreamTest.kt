/*
 * Writes lines through a PrintStream wrapped around JsonRpcFilterStream and checks how they are
 * split between two byte buffers. Lines carrying jsonrpc 2.0 with an id or a method reach the
 * protocol buffer, and every other line, including plain text, jsonrpc 1.0 and a bare 2.0 object,
 * reaches the other buffer, each side in write order.
 */
package io.ralraro.enterprise.exec.internal.jsonrpc

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** What `mcp server` prints goes through this filter, so only JSON-RPC messages reach the client's stdout. */
class JsonRpcFilterStreamTest {
    @Test
    fun `JSON-RPC lines go to the protocol stream and every other line to the other stream, in order`() {
        val protocol = ByteArrayOutputStream()
        val other = ByteArrayOutputStream()
        val out = PrintStream(JsonRpcFilterStream(protocol, other), true)

        out.println("""{"jsonrpc":"2.0","id":1,"result":{}}""")
        out.println("Starting mock on port 9000")
        out.println("""{"jsonrpc":"2.0","method":"notifications/message"}""")
        out.println("""{"jsonrpc":"1.0","id":2}""")
        out.println("""{"jsonrpc":"2.0"}""")
        // The last message arrives in two print calls with no line end and a non-ASCII character,
        // so it is routed only as a whole line; close then flushes it even without a trailing
        // newline.
        out.print("""{"jsonrpc":"2.0","id":3""")
        out.print(""","result":"é"}""")
        out.close()

        assertEquals(
            listOf("""{"jsonrpc":"2.0","id":1,"result":{}}""", """{"jsonrpc":"2.0","method":"notifications/message"}""", """{"jsonrpc":"2.0","id":3,"result":"é"}"""),
            protocol.toString(Charsets.UTF_8).lines().filter(String::isNotEmpty),
        )
        assertEquals(
            listOf("Starting mock on port 9000", """{"jsonrpc":"1.0","id":2}""", """{"jsonrpc":"2.0"}"""),
            other.toString(Charsets.UTF_8).lines().filter(String::isNotEmpty),
        )
    }
}
