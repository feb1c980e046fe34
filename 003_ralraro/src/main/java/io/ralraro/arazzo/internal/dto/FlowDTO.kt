/*
 * Builds an ArazzoDefinition by running the init block on a fresh builder, then calling build().
 */
package io.ralraro.arazzo.internal.dto

fun buildArazzoDefinition(init: ArazzoDefinitionBuilder.() -> Unit): ArazzoDefinition {
    return ArazzoDefinitionBuilder().apply(init).build()
}
