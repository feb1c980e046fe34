/*
 * Describes a workflow node whose payload is a parsed WorkflowObject and whose id, position and
 * layout fields are passed on to NodeBase, just as in StepNode.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import io.ralraro.arazzo.internal.parser.models.WorkflowObject

/**
 * Named "workflow" for Jackson's type handling; deletable defaults to true and parentId, extent
 * and className to null, so a caller only has to give id, position and data.
 */
@JsonTypeName("workflow")
data class WorkflowNode(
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
    override val className: String? = null,
    @JsonProperty("data")
    val data: WorkflowObject
) : NodeBase(id, position, deletable, parentId, extent, className)
