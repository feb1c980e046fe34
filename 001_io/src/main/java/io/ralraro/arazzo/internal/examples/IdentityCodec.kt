/*
 * Builds example names that carry a hidden identity: a readable part joined with the workflow and
 * step ids, then a marker and those ids Base64url-encoded. parseIdentity reads it back by finding
 * the last marker, splitting the tail on dots and decoding each segment, and gives null on any
 * malformed input. matches and extractPrefix both use that parse to check the workflow id and that
 * the step id is listed. extractPrefix also removes the marker part and the readable id suffix to
 * recover the example name.
 */
package io.ralraro.arazzo.internal.examples

import java.nio.charset.StandardCharsets
import java.util.Base64

internal object IdentityCodec {
    private const val IDENTITY_MARKER = "__arazzo_identity__"

    // Produces "<exampleName>_<workflowId>_<stepIds...>" followed by the marker and the
    // dot-separated, Base64url-encoded workflow id and step ids.
    fun encode(workflowId: String, exampleName: String, stepIds: List<String>): String {
        // Duplicate step ids are dropped first, so ["a", "a"] is encoded as a single step.
        val effectiveStepIds = stepIds.distinct()
        require(effectiveStepIds.isNotEmpty()) {
            "An Arazzo example must belong to at least one step"
        }

        return listOf(exampleName, workflowId).plus(effectiveStepIds).joinToString("_") +
            IDENTITY_MARKER +
            listOf(workflowId).plus(effectiveStepIds).joinToString(".", transform = ::encodeSegment)
    }

    fun stripIdentity(value: String): String = value.substringBeforeLast(IDENTITY_MARKER)

    fun extractPrefix(value: String?, workflowId: String, stepId: String): String? {
        value ?: return null

        val identity = parseIdentity(value)
        if (identity == null || identity.workflowId != workflowId || stepId !in identity.stepIds) {
            return null
        }

        val suffix = listOf(workflowId).plus(identity.stepIds).joinToString(prefix = "_", separator = "_")
        val strippedValue = stripIdentity(value)
        if (!strippedValue.endsWith(suffix)) {
            return null
        }

        // For encode("wf", "ex", ["s1"]), the stripped value is "ex_wf_s1" and the suffix is
        // "_wf_s1", leaving "ex".
        val workflowStepPrefix = strippedValue.removeSuffix(suffix)
        // A blank example name leaves nothing before the suffix, so this gives null.
        return workflowStepPrefix.takeIf { it.isNotBlank() }
    }

    fun matches(value: String?, workflowId: String, stepId: String): Boolean {
        if (value == null || !value.contains(IDENTITY_MARKER)) {
            return false
        }

        val identity = parseIdentity(value) ?: return false
        return identity.workflowId == workflowId && stepId in identity.stepIds
    }

    private data class Identity(
        val workflowId: String,
        val stepIds: List<String>,
    )

    private fun parseIdentity(value: String): Identity? {
        val markerIndex = value.lastIndexOf(IDENTITY_MARKER)
        if (markerIndex < 0) {
            return null
        }

        val encodedIdentity = value.substring(markerIndex + IDENTITY_MARKER.length)
        val segments = encodedIdentity.split('.')
        /**
         * At least a workflow segment and one step segment are required; empty segments, such as
         * those from "a..b", are rejected.
         */
        if (segments.size < 2 || segments.any { it.isEmpty() }) {
            return null
        }

        /**
         * Invalid Base64 makes decodeSegment throw; runCatching turns that into null.
         */
        return runCatching {
            val decoded = segments.map(::decodeSegment)
            Identity(
                workflowId = decoded.first(),
                stepIds = decoded.drop(1),
            )
        }.getOrNull()
    }

    private fun encodeSegment(value: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(StandardCharsets.UTF_8))

    private fun decodeSegment(value: String): String =
        String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8)
}
