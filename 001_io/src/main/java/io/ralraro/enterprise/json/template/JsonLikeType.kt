/*
 * Lists the node kinds an adapter can report for any node.
 */
package io.ralraro.enterprise.json.template

enum class JsonLikeType {
    NULL,
    ARRAY,
    OBJECT,
    STRING,
    NUMBER,
    BOOLEAN,
    UNKNOWN
}
