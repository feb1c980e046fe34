/*
 * Jackson skips the types, exampleSetFlag and jsonSchema properties for implementers.
 */
package io.ralraro.arazzo.internal.commands

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties("types", "exampleSetFlag", "jsonSchema")
internal interface SchemaPropertyIgnores
