// Stand-in for the missing shared library: application.mcp.server.tools.captureStandardStreams (written from its callers).
package application.mcp.server.tools

import java.io.ByteArrayOutputStream
import java.io.PrintStream

private val captureLock = Any()

/**
 * Runs block with System.out and System.err sent to buffers and returns (block's value, stdout text, stderr text).
 * The streams are put back afterwards, also when block throws.
 */
fun <T> captureStandardStreams(block: () -> T): Triple<T, String, String> = synchronized(captureLock) {
    val previousOut = System.out
    val previousErr = System.err
    val out = ByteArrayOutputStream()
    val err = ByteArrayOutputStream()
    val outStream = PrintStream(out, true, Charsets.UTF_8)
    val errStream = PrintStream(err, true, Charsets.UTF_8)
    System.setOut(outStream)
    System.setErr(errStream)
    val value = try {
        block()
    } finally {
        outStream.flush()
        errStream.flush()
        System.setOut(previousOut)
        System.setErr(previousErr)
    }
    Triple(value, out.toString(Charsets.UTF_8), err.toString(Charsets.UTF_8))
}
