/*
 * Builds an Arazzo document from a node-and-edge flow, and also returns the output file to write
 * it to and the start node's input as a Value. build walks the edges reachable from Start and
 * wraps each node it meets in a FlowNode. It then folds those wrappers, in insertion order, over
 * an empty ArazzoObject. Afterwards, source descriptions rebuilt from the step nodes are merged
 * with the folded ones.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.dto.ArazzoDefinition
import io.ralraro.arazzo.internal.dto.CircleData
import io.ralraro.arazzo.internal.dto.CircleNode
import io.ralraro.arazzo.internal.dto.StepNode
import io.ralraro.arazzo.internal.dto.WorkflowNode
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.SourceDescriptionObject
import io.ralraro.arazzo.internal.parser.models.SourceDescriptionType
import io.ralraro.arazzo.internal.path.toValue2
import io.ralraro.core.value.Value
import java.io.File

class ArazzoBuilder(
    specText: String,
    private val outputDir: File,
) {
    private val definition = ArazzoDefinition.fromString(specText)
    private val nodesById = definition.nodes.associateBy { it.id }

    fun build(): Triple<File, ArazzoObject, Value> {
        val orderedEdges = EdgeOrdering(definition.edges).reachableEdges()
        // Start must exist and be a CircleNode, because its data supplies both the output file
        // name and the input JSON.
        val startNode = nodesById["Start"] as? CircleNode ?: throw IllegalArgumentException("Start node not found in the flow")

        // Insertion order matters because the fold applies nodes in this order: all workflow nodes
        // first, then other nodes as edges first reach them. A node already present is never
        // replaced.
        val flowNodes = LinkedHashMap<String, FlowNode>()

        // First pass: add all workflow nodes to ensure they exist
        definition.nodes.filterIsInstance<WorkflowNode>().forEach { workflowNode ->
            flowNodes[workflowNode.id] = WorkflowDataWrapper(workflowNode)
        }

        // Second pass: process nodes from edges in order
        orderedEdges.forEach { edge ->
            // For source node, use specific factory create method based on node type
            if (!flowNodes.containsKey(edge.source)) {
                val sourceNode = nodesById[edge.source] ?: throw IllegalArgumentException("Source node not found: ${edge.source}")
                // When create returns null (the End node), this returns from the current edge's
                // lambda, so that edge's target is not added.
                flowNodes[edge.source] = FlowNode.create(sourceNode, edge.sourceHandle) ?: return@forEach
            }

            // For target node, also use the factory
            if (!flowNodes.containsKey(edge.target)) {
                val targetNode = nodesById[edge.target] ?: throw IllegalArgumentException("Target node not found: ${edge.target}")
                flowNodes[edge.target] = FlowNode.create(targetNode, edge.targetHandle) ?: return@forEach
            }
        }

        val initial = ArazzoObject(arazzo = "1.0.0", sourceDescriptions = emptyList(), workflows = emptyList())
        val arazzo = flowNodes.values.fold(initial) { acc, node -> node.applyTo(acc) }
        // Step-derived sources come first, so on a canonical-path clash they are kept over those
        // already in the folded document.
        val sourceDescriptions = dedupeSources(sourceDescriptions() + arazzo.sourceDescriptions)
        val inputJson = startNode.data.inputJson.toValue2()
        return Triple(outputFile(startNode.data), arazzo.copy(sourceDescriptions = sourceDescriptions), inputJson)
    }

    private fun outputFile(circleData: CircleData): File {
        val specificationFile = nodesById.values.filterIsInstance<WorkflowNode>().firstOrNull()
        val fileName = specificationFile?.data?.workflowId ?: "Generated"
        // The name comes from arazzoSpec's file name, else the first workflow's workflowId, else
        // Generated. For example, pay.arazzo.yaml gives pay.arazzo and writes pay.arazzo.yaml,
        // while pay.yaml gives pay and also writes pay.arazzo.yaml.
        val baseName = (circleData.arazzoSpec)?.let { File(it).nameWithoutExtension } ?: fileName
        return if (baseName.endsWith(".arazzo")) outputDir.resolve("$baseName.yaml") else outputDir.resolve("$baseName.arazzo.yaml")
    }

    private fun sourceDescriptions(): List<SourceDescriptionObject> {
        return definition.nodes.filterIsInstance<StepNode>()
            .map { node ->
                val path = node.data.specificationFile.trim()
                val file = File(path)
                // Relative paths are resolved against outputDir. The set below drops repeated
                // canonical file and type pairs, but one file with two types still yields two
                // entries.
                val resolved = if (file.isAbsolute) file else File(outputDir, path)
                resolved.canonicalFile to node.data.type
            }.toSet().map { (file, type) ->
                SourceDescriptionObject(apiName(file, type), relativePath(file, outputDir), SourceDescriptionType.fromValue(type))
            }
    }

    private fun relativePath(
        file: File,
        base: File,
    ): String {
        return try {
            // Adds a ./ prefix unless the path already starts with a dot: specs/a.yaml becomes
            // ./specs/a.yaml and ../a.yaml is kept. When no relative path exists between the two
            // roots, the absolute path with forward slashes is returned.
            val relative = file.canonicalFile.toRelativeString(base.canonicalFile).replace(File.separatorChar, '/')
            if (relative.startsWith(".")) relative else "./$relative"
        } catch (e: IllegalArgumentException) {
            file.invariantSeparatorsPath
        }
    }

    private fun apiName(file: File, type: String?): String {
        val name = file.nameWithoutExtension
        // For example, petstore.yaml with type asyncapi gives AsyncPetstoreApi, and an empty base
        // name gives Api.
        val prefix = if (type == "asyncapi") "Async" else ""
        return prefix + (
            name.takeIf { it.isNotEmpty() }
                ?.replaceFirstChar { it.uppercase() }
                ?.plus("Api") ?: "Api"
        )
    }

    /**
     * Keeps only the first source for each canonical path, with each URL resolved against
     * outputDir.
     */
    private fun dedupeSources(sources: List<SourceDescriptionObject>): List<SourceDescriptionObject> {
        val seen = hashSetOf<String>()
        return sources.filter { source ->
            seen.add(outputDir.resolve(source.url).canonicalPath)
        }
    }
}
