/*
 * Loads the mock server JSON Schema from the classpath and converts values to string-keyed maps,
 * sharing one Jackson mapper that has the Kotlin module registered.
 */
package io.ralraro.enterprise.exec.internal.mcp.mock.tools

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.type.MapType
import com.fasterxml.jackson.module.kotlin.KotlinModule

internal object MockSchemaLoader {
    private val mapper = ObjectMapper().registerModule(KotlinModule.Builder().build())

    private val mapType: MapType = mapper.typeFactory.constructMapType(
        Map::class.java,
        String::class.java,
        Any::class.java,
    )

    /**
     * The resource is parsed into a tree and converted to a map, and the stream is closed after
     * reading. A missing resource throws IllegalArgumentException.
     */
    fun loadMockServerSchema(): Map<String, Any?> =
        javaClass.getResourceAsStream("/mcp/results/mock-server.schema.json")
            ?.use { stream ->
                mapper.convertValue(mapper.readTree(stream), mapType)
            }
            ?: throw IllegalArgumentException("Missing MCP mock server JSON Schema resource")

    fun toMap(value: Any): Map<String, Any?> = mapper.convertValue(value, mapType)
}
