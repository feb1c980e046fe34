// Stand-in for the missing shared library: application.mcp.server.SpecmaticMcpServer (written from its callers).
package application.mcp.server

import application.SpecmaticApplication
import com.fasterxml.jackson.databind.ObjectMapper
import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper
import io.modelcontextprotocol.server.McpServer
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.server.McpSyncServer
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider
import io.modelcontextprotocol.spec.McpSchema
import java.io.Closeable
import java.io.FilterInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CountDownLatch

/**
 * MCP server over stdio (MCP Java SDK). Its tools come from the McpToolProviders found with ServiceLoader,
 * or from DefaultSpecmaticMcpToolProvider when none is registered. run() serves until the input ends or close() is called.
 */
class SpecmaticMcpServer(
    private val stdout: OutputStream = SpecmaticApplication.originalStdout,
    private val stdin: InputStream = System.`in`,
    private val toolProviders: List<McpToolProvider> = discoverToolProviders(),
) : Closeable {
    private val stopped = CountDownLatch(1)
    private var server: McpSyncServer? = null

    fun tools(): List<McpServerFeatures.SyncToolSpecification> =
        toolProviders.flatMap { it.tools() }.distinctBy { it.tool().name() }

    fun run() {
        val input = object : FilterInputStream(stdin) {
            override fun read(): Int = super.read().also { if (it < 0) stopped.countDown() }
            override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it < 0) stopped.countDown() }
        }
        val transport = StdioServerTransportProvider(JacksonMcpJsonMapper(ObjectMapper()), input, stdout)
        server = McpServer.sync(transport)
            // Tools run on the transport's reading thread, so every reply is sent from that one thread: the SDK's
            // outbound sink refuses a reply while another thread is still sending one ("Failed to enqueue message"),
            // and that ends the session.
            .immediateExecution(true)
            .serverInfo("ralraro", application.VersionProvider().getVersion().first())
            .capabilities(McpSchema.ServerCapabilities.builder().tools(true).build())
            .tools(tools())
            .build()
        stopped.await()
    }

    override fun close() {
        stopped.countDown()
        server?.let { runCatching { it.closeGracefully() } }
        server = null
    }

    companion object {
        fun discoverToolProviders(): List<McpToolProvider> =
            application.loadServices(McpToolProvider::class.java).ifEmpty { listOf(DefaultSpecmaticMcpToolProvider()) }
    }
}
