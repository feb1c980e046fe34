/*
 * Jackson data model for a circle node: each constructor parameter binds to the JSON key named in
 * its annotation, and the shared node fields are both overridden here and passed on to the
 * NodeBase constructor.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName

/**
 * Jackson uses "circle" as this subtype's type name, and the JSON key "class" maps to className.
 */
@JsonTypeName("circle")
data class CircleNode(
    @JsonProperty("id") override val id: String,
    @JsonProperty("position") override val position: Position,
    @JsonProperty("deletable") override val deletable: Boolean = false,
    @JsonProperty("parentId") override val parentId: String? = null,
    @JsonProperty("extent") override val extent: String? = null,
    @JsonProperty("class") override val className: String? = null,
    @JsonProperty("data") val data: CircleData
) : NodeBase(
    id = id,
    position = position,
    deletable = deletable,
    parentId = parentId,
    extent = extent,
    className = className,
)
