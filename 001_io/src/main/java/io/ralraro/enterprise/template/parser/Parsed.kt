/*
 * Pairs a parsed value with the cursor just past its tokens.
 */
package io.ralraro.enterprise.template.parser

data class Parsed<out T>(
    val value: T,
    val next: TemplateTokenCursor,
)
