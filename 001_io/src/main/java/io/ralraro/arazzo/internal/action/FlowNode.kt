/*
 * Defines wrappers that each turn one flow node into a change to an Arazzo document, plus a
 * factory that picks the wrapper by node type. The converter folds each wrapper's applyTo over the
 * document, so every result feeds the next wrapper.
 */
package io.ralraro.arazzo.internal.action

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import io.ralraro.arazzo.internal.commands.SchemaPropertyIgnores
import io.ralraro.arazzo.internal.dto.CircleNode
import io.ralraro.arazzo.internal.dto.DecisionDataType
import io.ralraro.arazzo.internal.dto.DecisionNode
import io.ralraro.arazzo.internal.dto.NodeBase
import io.ralraro.arazzo.internal.dto.StepNode
import io.ralraro.arazzo.internal.dto.WorkflowNode
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.swagger.v3.oas.models.media.Schema

sealed interface FlowNode {
    val node: NodeBase
    fun applyTo(document: ArazzoObject): ArazzoObject

    companion object NodeFactory {
        /**
         * YAML mapper that writes no leading document marker and no native type ids, skips null
         * and empty properties, and applies the ignore mix-in to Schema.
         */
        val mapper: ObjectMapper = ObjectMapper(YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER).disable(YAMLGenerator.Feature.USE_NATIVE_TYPE_ID))
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_EMPTY)
            .addMixIn(Schema::class.java, SchemaPropertyIgnores::class.java)

        fun create(node: NodeBase, handle: String?): FlowNode? {
            // End adds nothing to the document, so callers skip the null.
            if (node.id == "End") return null
            return when(node) {
                is CircleNode -> MetaDataWrapper(node)
                is WorkflowNode -> WorkflowDataWrapper(node)
                is StepNode -> StepDataWrapper(node)
                is DecisionNode -> when (node.data.type) {
                    // Only action decisions receive the handle; success-criteria decisions do not
                    // take it.
                    DecisionDataType.SUCCESS_CRITERIA -> SuccessCriteriaDataWrapper(node)
                    else -> ActionDataWrapper(node, handle)
                }
            }
        }
    }
}
