/*
 * Picocli options that choose a filter target; toTarget turns the parsed flags into a
 * FilterTarget.
 */
package io.ralraro.enterprise.exec.internal.config

import picocli.CommandLine

internal class FilterTargetOptions {
    @CommandLine.Option(names = ["--system-under-test"], description = ["Target systemUnderTest."])
    var systemUnderTest = false

    @CommandLine.Option(
        names = ["--dependency"],
        description = ["Target a dependency by its components.services name."],
        paramLabel = "<service-name>"
    )
    var dependency: String? = null

    /**
     * --system-under-test wins when both options are given; with neither, the empty name fails
     * requireDependencyName, and a given name is trimmed and pattern-checked.
     */
    fun toTarget(): FilterTarget {
        return if (systemUnderTest) FilterTarget.SystemUnderTest
        else FilterTarget.Dependency(requireDependencyName(dependency.orEmpty()))
    }
}
