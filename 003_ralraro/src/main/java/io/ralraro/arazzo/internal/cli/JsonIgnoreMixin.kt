/*
 * Jackson mix-in that hides types, exampleSetFlag and jsonSchema from JSON mapping.
 */
package io.ralraro.arazzo.internal.cli

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(value = ["types", "exampleSetFlag", "jsonSchema"])
interface JsonIgnoreMixin
