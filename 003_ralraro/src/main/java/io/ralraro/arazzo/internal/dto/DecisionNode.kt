/*
 * Defines the JSON form of a node whose type tag is "decision". It carries the shared node fields,
 * which it passes up to NodeBase, plus a DecisionData payload under "data".
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName

/**
 * Deletable defaults to true here, unlike the false default in NodeBase.
 */
@JsonTypeName("decision")
data class DecisionNode(
    @field:JsonProperty("id") override val id: String,
    @field:JsonProperty("position") override val position: Position,
    @field:JsonProperty("deletable") override val deletable: Boolean = true,
    @field:JsonProperty("parentId") override val parentId: String? = null,
    @field:JsonProperty("extent") override val extent: String? = null,
    @field:JsonProperty("class") override val className: String? = null,
    @field:JsonProperty("data") val data: DecisionData
) : NodeBase(id, position, deletable, parentId, extent, className)
