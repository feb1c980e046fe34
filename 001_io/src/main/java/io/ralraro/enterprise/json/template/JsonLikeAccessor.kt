/*
 * Resolves a path string to a node result and renders nodes as text.
 */
package io.ralraro.enterprise.json.template

interface JsonLikeAccessor<N> {
    fun resolve(path: String): ParseResult<N>
    fun toText(node: N): String
}
