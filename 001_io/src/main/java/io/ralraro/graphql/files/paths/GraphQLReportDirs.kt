package io.ralraro.graphql.files.paths

import java.io.File
import java.nio.file.Path

/** Where GraphQL mock usage reports are written. */
object GraphQLReportDirs {
    fun baseDirectory(): File = File("build/reports/ralraro/graphql")

    fun reportsPath(baseDirectory: File): Path = baseDirectory.toPath().also { it.toFile().mkdirs() }
}
