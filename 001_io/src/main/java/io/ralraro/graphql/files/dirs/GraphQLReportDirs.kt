package io.ralraro.graphql.files.dirs

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/** Where GraphQL contract test reports are written. */
object GraphQLReportDirs {
    fun reportDir(): Path = Paths.get("build", "reports", "ralraro", "graphql")

    fun ensureDir(path: Path): Path = Files.createDirectories(path)
}
