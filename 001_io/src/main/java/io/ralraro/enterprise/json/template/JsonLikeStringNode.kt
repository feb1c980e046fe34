/*
 * Carries a string node, its text and the JSON pointer that locates it.
 */
package io.ralraro.enterprise.json.template

import com.fasterxml.jackson.core.JsonPointer

data class JsonLikeStringNode<N>(val value: N, val text: String, val pointer: JsonPointer)
