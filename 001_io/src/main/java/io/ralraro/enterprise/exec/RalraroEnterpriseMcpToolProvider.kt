/*
 * Exposes the enterprise MCP tools to the MCP server by delegating tool listing to a registry,
 * which the constructor lets callers replace.
 */
package io.ralraro.enterprise.exec

import application.mcp.server.McpToolProvider
import io.modelcontextprotocol.server.McpServerFeatures
import io.ralraro.enterprise.exec.internal.mcp.McpToolRegistry

class RalraroEnterpriseMcpToolProvider(
    private val provider: McpToolRegistry = McpToolRegistry()
) : McpToolProvider {
    override fun tools(): List<McpServerFeatures.SyncToolSpecification> = provider.tools()
}
