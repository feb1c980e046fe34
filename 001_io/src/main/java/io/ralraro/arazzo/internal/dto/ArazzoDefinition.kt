/*
 * Reads and writes a flow graph of nodes, edges and optional outputs as JSON through one shared
 * Jackson mapper. fromString parses the text, then by default validates the settings of every
 * circle node. Parse errors and validation errors both come out as ContractException with the same
 * prefix. serialize builds a tree with the shared mapper, then replaces each circle node's
 * settings subtree with one built by the mapper the settings supply.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.arazzo.internal.commands.SchemaPropertyIgnores
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.core.pattern.ContractException
import io.swagger.v3.oas.models.media.Schema

data class ArazzoDefinition(
    @field:JsonProperty("nodes") val nodes: List<NodeBase>,
    @field:JsonProperty("edges") val edges: List<Edge>,
    @field:JsonProperty("outputs") val workflowOutputSelections: List<WorkflowOutputSelection>? = null,
) {
    companion object {
        /**
         * Unknown properties are ignored, so extra fields in incoming JSON do not fail the parse.
         * NON_NULL drops null fields, such as absent outputs, from written JSON.
         */
        private val mapper: ObjectMapper = jacksonObjectMapper()
            .registerKotlinModule()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .addMixIn(Schema::class.java, SchemaPropertyIgnores::class.java)
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)

        fun fromString(value: String, validateSettings: Boolean = true): ArazzoDefinition {
            val definition = try {
                mapper.readValue(value, ArazzoDefinition::class.java)
            } catch (e: JsonProcessingException) {
                throw ContractException("Invalid Arazzo flow: ${e.message}", exceptionCause = e)
            }

            // With validateSettings false, no settings are checked. Circle nodes whose settings
            // are null are skipped by the safe calls.
            if (validateSettings) {
                try {
                    definition.nodes
                        .filterIsInstance<CircleNode>()
                        .forEach { it.data.settings?.validate()?.throwOnFailure() }
                } catch (e: ContractException) {
                    // Rewrapping gives validation failures the same prefix as parse failures, so
                    // callers see one message shape.
                    throw ContractException("Invalid Arazzo flow: ${e.message}", exceptionCause = e)
                }
            }

            return definition
        }
    }

    fun serialize(): String {
        val tree = mapper.valueToTree<ObjectNode>(this)
        // Index i is used on this array, which relies on the nodes list being written as an array
        // in the same order.
        val nodesNode = tree["nodes"] as ArrayNode

        nodes.forEachIndexed { i, node ->
            if (node !is CircleNode) return@forEachIndexed
            val settings = node.data.settings ?: return@forEachIndexed

            // This overwrites the settings the shared mapper wrote, so only the settings' own
            // mapper decides their JSON form.
            val dataNode = nodesNode[i]["data"] as ObjectNode
            dataNode.set<JsonNode>("settings", toFlowJson(settings))
        }

        return mapper.writeValueAsString(tree)
    }

    // Converts the settings to a tree using the mapper the settings supply.
    private fun toFlowJson(settings: ArazzoSettings): JsonNode {
        return settings.withMappers { mapper, _ ->
            mapper.valueToTree<JsonNode>(settings)
        }
    }
}
