/*
 * Token categories the lexer assigns; each two-character operator has its own kind, and EOF ends
 * every successful list.
 */
package io.ralraro.arazzo.internal.criterion2

enum class TokenKind {
    EOF,
    WHITESPACE,
    DOLLAR,
    IDENTIFIER,
    NUMBER,
    STRING,
    BOOLEAN,
    NULL,
    DOT,
    HASH_POINTER,
    LEFT_BRACE,
    RIGHT_BRACE,
    LEFT_BRACKET,
    RIGHT_BRACKET,
    LEFT_PAREN,
    RIGHT_PAREN,
    BANG,
    EQ,
    NEQ,
    LT,
    LTE,
    GT,
    GTE,
    AND,
    OR
}
