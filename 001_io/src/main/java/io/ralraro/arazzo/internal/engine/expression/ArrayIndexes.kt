/*
 * Holds the index that wildcard array segments become in path keys.
 */
package io.ralraro.arazzo.internal.engine.expression

const val ARRAY_ITEM_INDEX = "[0]"
