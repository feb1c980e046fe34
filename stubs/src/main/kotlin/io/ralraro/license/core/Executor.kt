// Stand-in for the missing shared library: io.ralraro.license.core.Executor (written from its callers).
package io.ralraro.license.core

/** How the program was started: as the command-line jar or called from other code. */
enum class Executor {
    JAR,
    PROGRAMMATIC
}
