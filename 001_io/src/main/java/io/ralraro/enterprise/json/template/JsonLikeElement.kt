/*
 * Pairs an array element node with its index in the array.
 */
package io.ralraro.enterprise.json.template

data class JsonLikeElement<N>(val value: N, val index: Int)
