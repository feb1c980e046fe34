package io.ralraro.enterprise.exec.internal.jsonrpc

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets

/**
 * Splits the written output into lines. Each line that is a JSON-RPC 2.0 message
 * (a JSON object whose "jsonrpc" is "2.0" and that has a "method" or an "id") is
 * forwarded to [jsonRpcStream]; every other line is forwarded to [otherStream].
 *
 * Lines are split on '\n'. An incomplete line is buffered until a newline arrives or
 * [close] is called, at which point whatever is in the buffer is classified and
 * written out.
 */
internal class JsonRpcFilterStream(private val jsonRpcStream: OutputStream, private val otherStream: OutputStream) :
    OutputStream() {
    private val buffer = ByteArrayOutputStream()


    /**
     * Lines are split on the raw '\n' byte. In UTF-8 that byte never appears inside a multibyte
     * character, so a character is never cut in two. A '\r' before it stays part of the line.
     */
    @Synchronized override fun write(b: Int) {
        if (b == '\n'.code) {
            flushLine()
        } else {
            buffer.write(b)
        }
    }

    /**
     * Each byte goes through write(Int), so bulk writes split lines the same way. The lock is
     * reentrant, so the nested synchronized call does not block.
     */
    @Synchronized override fun write(b: ByteArray, off: Int, len: Int) {
        for (i in off until off + len) {
            write(b[i].toInt())
        }
    }

    @Synchronized override fun flush() {
        jsonRpcStream.flush()
        otherStream.flush()
    }

    /**
     * Only a non-empty partial line is emitted, and it gets a '\n' added. The two target streams
     * are flushed but not closed.
     */
    @Synchronized override fun close() {
        if (buffer.size() > 0) {
            flushLine()
        }
        flush()
    }

    /**
     * The buffer is reset before writing, so if a target stream throws, the line is dropped rather
     * than sent again later. Every line is flushed at once so the two outputs stay in order.
     */
    private fun flushLine() {
        val bytes = buffer.toByteArray()
        buffer.reset()

        val text = String(bytes, StandardCharsets.UTF_8)
        if (isJsonRpcMessage(text)) {
            jsonRpcStream.write(bytes)
            jsonRpcStream.write('\n'.code)
            jsonRpcStream.flush()
        } else {
            otherStream.write(bytes)
            otherStream.write('\n'.code)
            otherStream.flush()
        }
    }

    /**
     * Any parse failure means "not JSON-RPC", so plain log lines go to otherStream.
     */
    private fun isJsonRpcMessage(text: String): Boolean {
        return try {
            val node = mapper.readTree(text)
            node.isObject && node.path("jsonrpc").asText() == "2.0" && (node.has("method") || node.has("id"))
        } catch (e: Throwable) {
            false
        }
    }

    private companion object {
        val mapper = ObjectMapper()
    }
}
