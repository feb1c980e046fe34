/*
 * Pairs an object property's value node with its key.
 */
package io.ralraro.enterprise.json.template

data class JsonLikeProperty<N>(val value: N, val key: String)
