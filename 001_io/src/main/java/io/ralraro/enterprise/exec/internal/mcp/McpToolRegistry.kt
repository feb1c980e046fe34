/*
 * Supplies the MCP server with its fixed list of tool specifications. Each tool object is created
 * once, when the registry is created, and kept in a field. tools() collects one or more
 * specifications from each in a fixed order. It also adds two specs from VersionToolSpecs and the
 * resiliency test tool taken from the default provider. To find which tool a spec comes from, go
 * by the class each field is constructed with.
 */
package io.ralraro.enterprise.exec.internal.mcp

import application.mcp.server.DefaultSpecmaticMcpToolProvider
import application.mcp.server.McpToolProvider
import io.modelcontextprotocol.server.McpServerFeatures
import io.ralraro.enterprise.exec.internal.mcp.mock.tools.MockServerManager
import io.ralraro.enterprise.exec.internal.mcp.mock.tools.MockServerTools
import io.ralraro.enterprise.exec.internal.mcp2.AddDependencyTool
import io.ralraro.enterprise.exec.internal.mcp2.ContractTestTool
import io.ralraro.enterprise.exec.internal.mcp2.CurlTools
import io.ralraro.enterprise.exec.internal.mcp2.GenerateConfigTool
import io.ralraro.enterprise.exec.internal.mcp2.GenerateOpenApiExamplesTool
import io.ralraro.enterprise.exec.internal.mcp2.LintOpenApiSpecTool
import io.ralraro.enterprise.exec.internal.mcp2.RunTestSuiteTool
import io.ralraro.enterprise.exec.internal.mcp2.ValidateAllExamplesTool
import io.ralraro.enterprise.exec.internal.mcp2.ValidateConfigTool
import io.ralraro.enterprise.exec.internal.mcp2.VersionToolSpecs

class McpToolRegistry(
): McpToolProvider {
    /**
     * Only resiliencyTestTool is taken from this provider in tools().
     */
    private val defaultProvider: DefaultSpecmaticMcpToolProvider = DefaultSpecmaticMcpToolProvider()
    /**
     * One MockServerManager is shared by the start, stop and list specifications built from this
     * field.
     */
    private val ctrfTools = MockServerTools(MockServerManager())
    private val resourceTools = ContractTestTool()
    private val proxyTools = RunTestSuiteTool()
    private val logTools = CurlTools()

    private val schemaTools = ValidateConfigTool()
    private val fixtureTools = ValidateAllExamplesTool()
    private val stubTools = LintOpenApiSpecTool()
    private val mockTools = GenerateConfigTool()
    private val reportTools = AddDependencyTool()
    private val coverageTools = GenerateOpenApiExamplesTool()
    
    /**
     * Returns a new list on each call, built from the same tool objects created with the registry.
     */
    override fun tools(): List<McpServerFeatures.SyncToolSpecification> {
        return listOf(
            resourceTools.toolSpecification(),
            proxyTools.createRunTestSuiteSpecification(),
            ctrfTools.createStartToolSpecification(),
            ctrfTools.createStopToolSpecification(),
            ctrfTools.createListToolSpecification(),
            logTools.toolSpecification(),
            VersionToolSpecs.runtimeInfoSpec(),
            VersionToolSpecs.licenseCheckSpec(),
            schemaTools.toSyncToolSpecification(),
            fixtureTools.toSyncToolSpecification(),
            stubTools.createToolSpecification(),
            mockTools.toolSpecification(),
            reportTools.addDependencyToolSpec(),
            coverageTools.createToolSpecification(),
            defaultProvider.resiliencyTestTool,
        )
    }
}
