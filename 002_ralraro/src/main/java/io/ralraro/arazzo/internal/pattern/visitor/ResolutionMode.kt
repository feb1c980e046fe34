/*
 * Two resolution modes, NORMAL and FLATTEN, as plain constants without fields.
 */
package io.ralraro.arazzo.internal.pattern.visitor

enum class ResolutionMode {
    NORMAL,
    FLATTEN
}
