/*
 * Points at a place in a source document with a reference and a '#'-rooted JSON pointer, and can
 * mark the key instead of the value. Locations are built by descending with child, while the
 * companion rewrites loosely written pointers into that canonical form.
 */
package io.ralraro.linter.internal.model

data class SourceLocation(
    val source: SourceRef,
    val pointer: String? = null,
    val reportOnKey: Boolean = false,
) {
    init {
        // Only the secondary constructor normalizes, so the primary one rejects a raw pointer like
        // "paths" that lacks a leading '#'.
        require(pointer == null || pointer.startsWith("#")) {
            "JSON pointer must start with #: $pointer"
        }
    }

    constructor(source: String, pointer: String? = null, reportOnKey: Boolean = false) :
        this(SourceRef(source), normalizePointer(pointer), reportOnKey)

    /**
     * Segments are escaped as JSON Pointer requires, so "a/b" appends "a~1b". The key flag resets
     * because a child addresses a value.
     */
    fun child(segment: String): SourceLocation = copy(
        pointer = joinPointer(pointer, escapePointerFragment(segment)),
        reportOnKey = false,
    )

    fun child(segment: Int): SourceLocation = copy(
        pointer = joinPointer(pointer, segment.toString()),
        reportOnKey = false,
    )

    fun key(): SourceLocation = copy(reportOnKey = true)

    companion object {
        fun normalizePointer(pointer: String?): String? {
            if (pointer == null) return null
            if (pointer.isBlank() || pointer == "#" || pointer == "#/") return "#/"

            val trimmed = pointer.trim().removeSuffix("/")
            val normalized = when {
                trimmed.startsWith("#/") -> trimmed
                trimmed.startsWith("/") -> "#$trimmed"
                trimmed.startsWith("#") -> "#/${trimmed.removePrefix("#")}"
                else -> "#/$trimmed"
            }

            // A comma-separated path without slashes is treated as a list of segments.
            val body = normalized.removePrefix("#/")
            // For example, "paths,users" becomes "#/paths/users", while "/paths/" loses its
            // trailing slash and gives "#/paths".
            return if (body.contains(',') && !body.contains('/')) {
                "#/${body.replace(",", "/")}"
            } else {
                normalized
            }
        }

        fun joinPointer(base: String?, key: String): String {
            val normalizedBase = normalizePointer(base) ?: "#"
            // A null or root base joins as "#/key", avoiding a doubled slash.
            return if (normalizedBase == "#" || normalizedBase == "#/") {
                "#/$key"
            } else {
                "$normalizedBase/$key"
            }
        }

        fun escapePointerFragment(fragment: String): String =
            fragment.replace("~", "~0").replace("/", "~1")
    }
}
