/*
 * Defines the common shape of flow node wrappers, each of which folds its node's data into an
 * ArazzoObject through applyTo. The companion picks the wrapper for a node and holds a shared YAML
 * mapper.
 */
package io.ralraro.arazzo.internal.action

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import io.ralraro.arazzo.internal.cli.JsonIgnoreMixin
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

    fun applyTo(arazzo: ArazzoObject): ArazzoObject

    companion object NodeFactory {
        private val yamlFactory =
            YAMLFactory()
                .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
                .disable(YAMLGenerator.Feature.USE_NATIVE_TYPE_ID)

        /**
         * Writes YAML with no leading document marker and no native type ids, leaves out empty
         * values, and serializes Schema through JsonIgnoreMixin.
         */
        val mapper: ObjectMapper =
            ObjectMapper(yamlFactory)
                .setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
                .addMixIn(Schema::class.java, JsonIgnoreMixin::class.java)

        fun create(
            node: NodeBase,
            sourceHandle: String?,
        ): FlowNode? {
            // End yields no wrapper, so callers must handle null.
            if (node.id == "End") return null
            // Decision nodes split by type: success-criteria ones ignore the handle, while all
            // others become ActionDataWrapper and receive it.
            return when (node) {
                is CircleNode -> MetaDataWrapper(node)
                is WorkflowNode -> WorkflowDataWrapper(node)
                is StepNode -> StepDataWrapper(node)
                is DecisionNode -> if (node.data.type == DecisionDataType.SUCCESS_CRITERIA) SuccessCriteriaDataWrapper(node) else ActionDataWrapper(node, sourceHandle)
            }
        }
    }
}
