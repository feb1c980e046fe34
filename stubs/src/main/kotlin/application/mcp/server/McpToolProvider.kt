// Stand-in for the missing shared library: application.mcp.server.McpToolProvider (written from its callers).
package application.mcp.server

import io.modelcontextprotocol.server.McpServerFeatures

/** Supplies tools to the MCP server; implementations are found with java.util.ServiceLoader. */
interface McpToolProvider {
    fun tools(): List<McpServerFeatures.SyncToolSpecification>
}
