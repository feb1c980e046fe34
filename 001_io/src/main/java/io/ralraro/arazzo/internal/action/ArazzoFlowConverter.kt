/*
 * Turns a parsed node-and-edge flow definition into an Arazzo document and the file it should be
 * written to. convert orders the edges with a walk from the Start node and wraps each node it
 * reaches once as a FlowNode. It then folds every wrapper over an empty document in map insertion
 * order: all workflow nodes first, then the rest in walk order. Finally, source description paths
 * are rewritten relative to the output file's directory.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.conversion.toValue2
import io.ralraro.arazzo.internal.dto.ArazzoDefinition
import io.ralraro.arazzo.internal.dto.CircleData
import io.ralraro.arazzo.internal.dto.CircleNode
import io.ralraro.arazzo.internal.dto.WorkflowNode
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.SourceDescriptionObject
import java.io.File

class ArazzoFlowConverter(text: String, private val baseDirectory: File, strict: Boolean = true) {
    private val definition = ArazzoDefinition.fromString(text, strict)
    private val nodesById = definition.nodes.associateBy { it.id }

    fun convert(): FlowToSpecConversion {
        val orderedEdges = EdgeWalker(edges = definition.edges).orderEdges()

        val startNode = nodesById["Start"] as? CircleNode ?: throw IllegalArgumentException("Start node not found in the flow")

        val outputFile = outputFileFor(startNode.data)
        val responses = mutableMapOf<String, FlowNode>()
        // Workflow nodes are wrapped up front, so they are applied even when no edge reaches them,
        // and always before the nodes the walk finds; the map keeps insertion order.
        definition.nodes.filterIsInstance<WorkflowNode>().associateBy { it.id }.mapValuesTo(responses) { (_, v) -> WorkflowDataWrapper(v) }

        for (edge in orderedEdges) {
            if (edge.source !in responses) {
                val node = nodesById[edge.source] ?: throw IllegalArgumentException("Source node not found: ${edge.source}")
                // A node reached by several edges keeps the wrapper built with the handle of its
                // first edge. A null from create, which the End node gives, continues the loop and
                // so also skips this edge's target.
                responses[edge.source] = FlowNode.create(node, edge.sourceHandle) ?: continue
            }
            if (edge.target !in responses) {
                val node = nodesById[edge.target] ?: throw IllegalArgumentException("Target node not found: ${edge.target}")
                responses[edge.target] = FlowNode.create(node, edge.targetHandle) ?: continue
            }
        }

        val emptySpec = ArazzoObject(arazzo = "1.0.0", sourceDescriptions = emptyList(), workflows = emptyList())
        val applied = responses.values.fold(emptySpec) { acc, node -> node.applyTo(acc) }
        // Falls back to baseDirectory only when the output file has no parent.
        val relocatedSources = applied.sourceDescriptions.map { it.rebaseSourceUrl(baseDir = outputFile.parentFile ?: baseDirectory) }
        return FlowToSpecConversion(
            specFile = outputFile,
            inputJson = startNode.data.inputJson.toValue2(),
            settings = startNode.data.settings,
            specification = applied.copy(sourceDescriptions = relocatedSources),
            workflowOutputSelections = definition.workflowOutputSelections.orEmpty(),
        )
    }

    private fun outputFileFor(data: CircleData): File {
        // Name sources in order: the spec file name without its last extension, then the first
        // workflow node's workflowId, then "Generated".
        val baseName = data.arazzoSpec?.let { File(it).nameWithoutExtension }
            ?: nodesById.values.filterIsInstance<WorkflowNode>().firstOrNull()?.data?.workflowId
            ?: "Generated"

        // Example: arazzoSpec "flows/pay.arazzo.yaml" gives "pay.arazzo" and so "pay.arazzo.yaml";
        // with no spec and workflowId "checkout" the name is "checkout.arazzo.yaml".
        return when {
            baseName.endsWith(".arazzo") -> baseDirectory.resolve("$baseName.yaml")
            else -> baseDirectory.resolve("$baseName.arazzo.yaml")
        }
    }

    private fun SourceDescriptionObject.rebaseSourceUrl(baseDir: File): SourceDescriptionObject {
        // Blank URLs and URLs with a scheme are kept as they are, and any failure while
        // relativizing also keeps the original.
        if (url.isBlank() || "://" in url) return this
        return runCatching { relativeUrl(sourceFile = File(url), baseDir = baseDir) }
            .map { relativePath -> copy(url = relativePath) }
            .getOrDefault(this)
    }

    private fun relativeUrl(sourceFile: File, baseDir: File): String {
        val resolvedSource = if (sourceFile.isAbsolute) sourceFile else baseDir.resolve(sourceFile)
        // Canonical paths resolve ".." segments and symlinks before comparing. Example: baseDir
        // /work/out with source /work/api/pets.yaml gives "../api/pets.yaml"; source
        // /work/out/pets.yaml gives "pets.yaml", which becomes "./pets.yaml".
        val relativePath = baseDir.canonicalFile.toPath()
            .relativize(resolvedSource.canonicalFile.toPath())
            .toString()
            .replace(File.separatorChar, '/')
        return if (relativePath.startsWith(".")) relativePath else "./$relativePath"
    }
}
