/*
 * Describes a step node made of an id, a Position, layout flags and a StepData payload, passing
 * each shared field on to NodeBase.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName

/**
 * Named "step" for Jackson's type handling; className goes out under the key "class" and defaults
 * to "w-52", unlike WorkflowNode, whose className defaults to null.
 */
@JsonTypeName("step")
data class StepNode(
    @JsonProperty("id")
    override val id: String,
    @JsonProperty("position")
    override val position: Position,
    @JsonProperty("deletable")
    override val deletable: Boolean = true,
    @JsonProperty("parentId")
    override val parentId: String? = null,
    @JsonProperty("extent")
    override val extent: String? = null,
    @JsonProperty("class")
    override val className: String? = "w-52",
    @JsonProperty("data")
    val data: StepData
) : NodeBase(id, position, deletable, parentId, extent, className)
