/*
 * Base for every node kind: Jackson reads the "type" property to choose the subclass, and writes
 * it back on output.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type"
)
@JsonSubTypes(
    JsonSubTypes.Type(value = CircleNode::class, name = "circle"),
    JsonSubTypes.Type(value = WorkflowNode::class, name = "workflow"),
    JsonSubTypes.Type(value = StepNode::class, name = "step"),
    JsonSubTypes.Type(value = DecisionNode::class, name = "decision")
)
/**
 * The JSON key "class" maps to className because class is a Kotlin keyword, and being sealed keeps
 * every subclass in this package.
 */
sealed class NodeBase(
    @field:JsonProperty("id") open val id: String,
    @field:JsonProperty("position") open val position: Position,
    @field:JsonProperty("deletable") open val deletable: Boolean = false,
    @field:JsonProperty("parentId") open val parentId: String? = null,
    @field:JsonProperty("extent") open val extent: String? = null,
    @field:JsonProperty("class") open val className: String? = null
)
