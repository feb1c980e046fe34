/*
 * Names what a filter applies to: the system under test, or one named dependency.
 */
package io.ralraro.enterprise.exec.internal.config

sealed interface FilterTarget {
    data object SystemUnderTest : FilterTarget

    data class Dependency(val name: String) : FilterTarget
}
