// Stand-in for the missing shared library: io.ralraro.license.core.cli.Category (written from its callers).
package io.ralraro.license.core.cli

/** Groups a command under a heading in the usage help. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Category(val value: String)
