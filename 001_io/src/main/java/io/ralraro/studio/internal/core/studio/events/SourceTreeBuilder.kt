/*
 * Turns one API source file into a two-level tree of TreeNode values for Protobuf, GraphQL,
 * OpenAPI or AsyncAPI sources. Each builder groups the file's items under parent nodes of type
 * Operation, with one leaf per callable item, and gives every node the file's canonical path,
 * isUsedByTest false and isFilterable true. Only leaves carry jsonDocumentMetadata: the source
 * description name derived from the file and type, plus reference strings for the item. The
 * builder holds no state, so its methods can be called in any order and repeatedly.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.arazzo.internal.parser.models.SourceDescriptionObject
import io.ralraro.arazzo.internal.parser.models.SourceDescriptionType
import io.ralraro.async.api.ChannelDTO
import io.ralraro.core.utilities.capitalizeFirstChar
import io.ralraro.graphql.GraphQLRootFields
import io.ralraro.grpc.command.config.GrpcImportConfig
import io.ralraro.grpc.proto2.ProtoSpec
import io.ralraro.studio.internal.core.studio.dto.OperationDTO
import io.ralraro.studio.internal.core.studio.dto.TreeNode
import io.ralraro.studio.internal.core.studio.dto.TreeNodeType
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.io.File

internal class SourceTreeBuilder {
    fun buildProtobufNodes(file: File): List<TreeNode> {
        // Computed once per call and embedded in every leaf below, so all leaves of one file name
        // the same source description.
        val sourceDescriptionName = SourceDescriptionObject.defaultNameForFile(file, SourceDescriptionType.Protobuf)
        // The environment-derived import config is extended via addParentDirectory with this file
        // before ProtoSpec.load parses it.
        val config = GrpcImportConfig.fromEnvironment().addParentDirectory(file)
        val protoFeatures = ProtoSpec.load(file, config)
        // Each loaded feature becomes one parent named by its serviceName; each rpc becomes an Rpc
        // leaf whose cardinality comes from its request and response streaming flags.
        return protoFeatures.map { feature ->
            TreeNode(
                name = feature.serviceName,
                type = TreeNodeType.Operation,
                path = file.canonicalPath,
                isUsedByTest = false,
                displayName = feature.serviceName,
                isFilterable = true,
                children = feature.rpcs.map { rpc ->
                    TreeNode(
                        name = rpc.name,
                        type = TreeNodeType.Rpc(
                            cardinality = TreeNodeType.RpcCardinality.from(
                                requestStreaming = rpc.requestStreaming,
                                responseStreaming = rpc.responseStreaming
                            )
                        ),
                        path = file.canonicalPath,
                        isUsedByTest = false,
                        displayName = rpc.name,
                        isFilterable = true,
                        jsonDocumentMetadata = buildJsonObject {
                            put("sourceDescriptionName", JsonPrimitive(sourceDescriptionName))
                            // For example, source X, package shop, service Cart and rpc Add give
                            // "$sourceDescriptions.X.shop.Cart/Add"; the backslash keeps
                            // "$sourceDescriptions" literal rather than a Kotlin template.
                            put("rpcMethod", JsonPrimitive("\$sourceDescriptions.$sourceDescriptionName.${feature.packageName}.${feature.serviceName}/${rpc.name}"))
                        }
                    )
                },
            )
        }
    }

    fun buildGraphqlNodes(file: File): List<TreeNode> {
        val sourceDescriptionName = SourceDescriptionObject.defaultNameForFile(file, SourceDescriptionType.Graphql)
        // Root fields are grouped by their operationType string, giving one parent per distinct
        // type in order of first appearance, and each leaf converts that same string with
        // GraphQLOperationType.from.
        return GraphQLRootFields
            .fromFile(file)
            .groupBy { field -> field.operationType }
            .map { (operationType, fields) ->
                TreeNode(
                    name = operationType,
                    type = TreeNodeType.Operation,
                    path = file.canonicalPath,
                    isUsedByTest = false,
                    displayName = operationType,
                    isFilterable = true,
                    children = fields.map { field ->
                        TreeNode(
                            name = field.name,
                            type = TreeNodeType.GraphQLOperation(operationType = TreeNodeType.GraphQLOperationType.from(value = operationType)),
                            path = file.canonicalPath,
                            isUsedByTest = false,
                            displayName = field.name,
                            isFilterable = true,
                            jsonDocumentMetadata = buildJsonObject {
                                put("sourceDescriptionName", JsonPrimitive(sourceDescriptionName))
                                // GraphQL leaves record returnsCompositeType and, unlike the other
                                // builders, get no reference expression.
                                put("returnsCompositeType", JsonPrimitive(field.returnsCompositeType))
                            }
                        )
                    },
                )
            }
    }

    fun buildOpenApiNodes(file: File, featureOperations: List<OperationDTO>): List<TreeNode> {
        val sourceDescriptionName = SourceDescriptionObject.defaultNameForFile(file, SourceDescriptionType.OpenApi)
        // Operations sharing a path become siblings under one parent; toMap drops nothing here
        // because the groupBy keys are already distinct, and first-seen order is kept.
        return featureOperations
            .groupBy { it.path }
            .map { (apiPath, operationDTOs) ->
                // JSON pointer escaping of the path for the operation reference
                val escapedPath = apiPath.replace("/", "~1")
                // Leaves are named by operationId when metadata has one, otherwise by the
                // lowercased method, while the pointer below uses dto.method unchanged.
                apiPath to TreeNode(
                    name = apiPath,
                    type = TreeNodeType.Operation,
                    path = file.canonicalPath,
                    isUsedByTest = false,
                    displayName = apiPath,
                    isFilterable = true,
                    children = operationDTOs.map { dto ->
                        TreeNode(
                            name = dto.metadata?.operationId ?: dto.method.lowercase(),
                            type = TreeNodeType.Method(method = dto.method),
                            displayName = dto.metadata?.operationId ?: dto.method.lowercase(),
                            path = file.canonicalPath,
                            isUsedByTest = false,
                            isFilterable = true,
                            jsonDocumentMetadata = buildJsonObject {
                                put("sourceDescriptionName", JsonPrimitive(sourceDescriptionName))
                                // For example, apiPath /pets and method get under source X give
                                // "{$sourceDescriptions.X.url}#/paths/~1pets/get".
                                put("operationPath", JsonPrimitive("{\$sourceDescriptions.$sourceDescriptionName.url}#/paths/$escapedPath/${dto.method}"))
                                // Written only when metadata and operationId are non-null; unlike
                                // the AsyncAPI builder, a blank id is not filtered out.
                                dto.metadata?.operationId?.let { operationId ->
                                    put("operationId", JsonPrimitive("\$sourceDescriptions.$sourceDescriptionName.$operationId"))
                                }
                            }
                        )
                    },
                )
            }.toMap().values.toList()
    }

    fun buildAsyncApiNodes(file: File, featureChannels: List<ChannelDTO>): List<TreeNode> {
        val sourceDescriptionName = SourceDescriptionObject.defaultNameForFile(file, SourceDescriptionType.AsyncApi)
        // Names used by more than one channel operation get the action appended
        val duplicateOperationIds = featureChannels
            .map { channelDTO -> channelDTO.operationId?.takeIf { it.isNotBlank() } ?: channelDTO.channelAddress }
            .groupingBy { it }
            .eachCount()
            .filter { it.value > 1 }
            .keys

        // Channels are grouped by address into one parent each, with the same pair-map-values
        // round trip as the OpenAPI builder.
        return featureChannels
            .groupBy { channelDTO -> channelDTO.channelAddress }
            .map { (channelAddress, channelDTOs) ->
                channelAddress to TreeNode(
                    name = channelAddress,
                    type = TreeNodeType.Operation,
                    path = file.canonicalPath,
                    isUsedByTest = false,
                    displayName = channelAddress,
                    isFilterable = true,
                    children = channelDTOs.map { channelDTO ->
                        val defaultName = channelDTO.operationId?.takeIf { it.isNotBlank() } ?: channelAddress
                        // Duplicates are counted across every channel in the file, not per
                        // address, so the suffix applies whenever a default name occurs twice
                        // anywhere; for example, two operations on "orders" without operationIds,
                        // with actions send and receive, each get "orders" followed by
                        // capitalizeFirstChar of their action value.
                        val name = if (defaultName in duplicateOperationIds) {
                            "$defaultName${capitalizeFirstChar(channelDTO.action.value)}"
                        } else defaultName
                        // The node type takes action.toString(), whereas the name suffix above
                        // uses action.value.
                        TreeNode(
                            name = name,
                            type = TreeNodeType.Action(action = channelDTO.action.toString()),
                            displayName = name,
                            path = file.canonicalPath,
                            isUsedByTest = false,
                            isFilterable = true,
                            jsonDocumentMetadata = buildJsonObject {
                                put("sourceDescriptionName", JsonPrimitive(sourceDescriptionName))
                                // The channel address is placed into the pointer, e.g.
                                // "{$sourceDescriptions.<name>.url}#/channels/orders". Like the
                                // OpenAPI path, its slashes get "~1" escaping.
                                put("channelPath", JsonPrimitive("{\$sourceDescriptions.$sourceDescriptionName.url}#/channels/${channelAddress.replace("/", "~1")}"))
                                // Blank operationIds are skipped, matching how defaultName ignores
                                // them.
                                channelDTO.operationId?.takeIf(String::isNotBlank)?.let { operationId ->
                                    put("operationId", JsonPrimitive("\$sourceDescriptions.$sourceDescriptionName.$operationId"))
                                }
                            }
                        )
                    }
                )
            }.toMap().values.toList()
    }
}
