/*
 * Kinds emitted by TemplateLexer; every successful token list ends with EOF.
 */
package io.ralraro.enterprise.template2

enum class TokenKind { EOF, TEXT, TEMPLATE_START, TEMPLATE_END, PIPE, COLON, LOOKUP_NAME, WHITESPACE, DEFAULT_VALUE }
