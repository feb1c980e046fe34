/*
 * Categories OpenApiAstWalker assigns to each visited JSON node from its pointer; UNKNOWN covers
 * any location no branch of kindOf matches.
 */
package io.ralraro.linter.internal.engine.rule

enum class OpenApiNodeKind {
    DOCUMENT,
    PATHS,
    PATH_ITEM,
    OPERATION,
    PARAMETERS,
    PARAMETER,
    REQUEST_BODY,
    RESPONSES,
    RESPONSE,
    CONTENT,
    MEDIA_TYPE,
    SCHEMA,
    COMPONENTS,
    TAGS,
    TAG,
    SERVERS,
    SERVER,
    SERVER_VARIABLES,
    SERVER_VARIABLE,
    HEADERS,
    HEADER,
    LINKS,
    LINK,
    CALLBACKS,
    CALLBACK,
    EXAMPLES,
    EXAMPLE,
    INFO,
    UNKNOWN
}
