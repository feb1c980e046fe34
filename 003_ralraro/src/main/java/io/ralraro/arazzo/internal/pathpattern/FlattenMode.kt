/*
 * Defines two modes, NORMAL and FLATTEN, for choosing between behaviours.
 */
package io.ralraro.arazzo.internal.pathpattern

enum class FlattenMode {
    NORMAL,
    FLATTEN
}
