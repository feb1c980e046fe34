/*
 * Classifies a normalized path by its prefix or an embedded '#/' marker, so error wording can
 * differ by form.
 */
package io.ralraro.arazzo.internal.conversion

internal enum class PathMode {
    FullNormalPath,
    PointerFragment,
    RelativeDotFragment,
    FullPathWithPointerSuffix;

    companion object {
        /**
         * Checks run in order: "#/x" is a pointer fragment, "a#/x" is a full path with a suffix,
         * and "a#b" throws.
         */
        fun resolve(originalPath: String, path: String): PathMode = when {
            path.startsWith("#/") || path.startsWith("/") -> PointerFragment
            path.startsWith(".") -> RelativeDotFragment
            path.contains("#/") -> FullPathWithPointerSuffix
            '#' in path -> throw IllegalArgumentException("Invalid path: $originalPath. Invalid JSON Pointer marker")
            else -> FullNormalPath
        }
    }
}
