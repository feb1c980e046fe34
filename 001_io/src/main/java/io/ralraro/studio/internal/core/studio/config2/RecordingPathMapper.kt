/*
 * Sends each path passed to map to a ReferencePlanner, tagged with its breadcrumb location, and
 * returns the planned replacement or the original path. Child mappers extend the location but
 * share one change list. After a config walk, the root mapper's changes therefore hold every
 * replacement found anywhere beneath it.
 */
package io.ralraro.studio.internal.core.studio.config2

import io.ralraro.core.BreadCrumb
import io.ralraro.core.config.ConfigPathMapper
import io.ralraro.studio.internal.core.studio.dto.PlannedContentChange
import java.io.File

internal class RecordingPathMapper(
    private val basePath: String = "",
    private val resolver: ReferencePlanner,
    val changes: MutableList<PlannedContentChange> = mutableListOf()
) : ConfigPathMapper {
    fun appendSegment(segment: String): RecordingPathMapper = withPath(BreadCrumb.combine(basePath, segment))

    fun appendIndex(index: Int): RecordingPathMapper = withPath(BreadCrumb.combine(basePath, index.toString()))

    // Maps the path and records any planned replacement in the shared change list
    override fun map(path: String, baseDirectory: File): String {
        val reference = PathReference(
            value = path,
            location = basePath,
            baseDirectory = baseDirectory.toPath()
        )

        val outcome = resolver.planChange(reference)
        if (outcome is ReferenceOutcome.Replaced) changes += outcome.change

        return when (outcome) {
            ReferenceOutcome.Unchanged -> path
            is ReferenceOutcome.Replaced -> outcome.value
        }
    }

    /**
     * Passing the same list rather than a new one is what makes changes recorded by children
     * visible on the root mapper.
     */
    private fun withPath(path: String): RecordingPathMapper = RecordingPathMapper(path, resolver, changes)

    override fun child(segment: String): ConfigPathMapper = appendSegment(segment)

    override fun child(index: Int): ConfigPathMapper = appendIndex(index)
}
