/*
 * Expands path arguments that contain glob characters into the sorted absolute paths of matching
 * regular files, walking only from the pattern's literal directory prefix. Patterns without glob
 * characters, and globs that match nothing, pass through unchanged, and the output keeps the order
 * of the input patterns.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.nio.file.Files
import java.nio.file.Path

object GlobPathExpander {
    private const val globMetaChars = "*?[]{}"

    fun expandGlobs(paths: List<String>, baseDir: Path): List<String> {
        val resolvedBaseDir = baseDir.toAbsolutePath().normalize()
        return paths.flatMap { pattern -> expandPattern(pattern, resolvedBaseDir) }
    }

    private fun expandPattern(pattern: String, baseDir: Path): List<String> {
        if (!containsGlobChars(pattern)) {
            return listOf(pattern)
        }

        val matches = matchGlobFiles(pattern, baseDir)
        // An unmatched glob is returned as written rather than dropped.
        return if (matches.isEmpty()) listOf(pattern) else matches
    }

    private fun matchGlobFiles(pattern: String, baseDir: Path): List<String> {
        val globPath = resolvePath(Path.of(pattern), baseDir)
        val searchRoot = globBaseDir(pattern, baseDir)
        if (!Files.exists(searchRoot)) {
            return emptyList()
        }

        // The matcher is built from the absolute normalized pattern, so it is compared against
        // normalized full paths.
        val matcher = globPath.fileSystem.getPathMatcher("glob:$globPath")
        // Files.walk returns a stream that holds open directories, so use closes it.
        return Files.walk(searchRoot).use { paths ->
            paths
                .filter(Files::isRegularFile)
                .map(Path::normalize)
                .filter(matcher::matches)
                .map(::toNormalizedString)
                .sorted()
                .toList()
        }
    }

    // Leading part of the pattern up to the first segment that contains glob characters.
    private fun globBaseDir(pattern: String, baseDir: Path): Path {
        val patternPath = Path.of(pattern)
        var prefix = patternPath.root
        for (segment in patternPath) {
            if (containsGlobChars(segment.toString())) {
                break
            }
            prefix = prefix?.resolve(segment) ?: segment
        }
        // A pattern that begins with a glob segment searches from baseDir itself.
        return prefix?.let { resolvePath(it, baseDir) } ?: baseDir
    }

    private fun resolvePath(path: Path, baseDir: Path): Path {
        return if (path.isAbsolute) path.normalize() else baseDir.resolve(path).normalize()
    }

    private fun containsGlobChars(pattern: String): Boolean = pattern.any { it in globMetaChars }

    private fun toNormalizedString(path: Path): String = path.toAbsolutePath().normalize().toString()
}
