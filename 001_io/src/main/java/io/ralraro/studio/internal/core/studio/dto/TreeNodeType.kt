package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = TreeNodeTypeSerializer::class)
sealed class TreeNodeType {
    data object Folder : TreeNodeType()

    @Serializable
    enum class FileType {
        @SerialName("openapi") OPENAPI,
        @SerialName("asyncapi") ASYNC_API,
        @SerialName("arazzo") ARAZZO,
        @SerialName("soap") SOAP,
        @SerialName("json") JSON,
        @SerialName("yaml") YAML,
        @SerialName("file") FILE,
        @SerialName("config") CONFIG,
        @SerialName("protobuf") PROTOBUF,
        @SerialName("graphql") GRAPHQL
    }

    data class File(val fileType: FileType) : TreeNodeType() {
        /**
         * True for six of the ten file types: every type except JSON, YAML, FILE and CONFIG.
         */
        fun isTypeSpec(): Boolean {
            return fileType == FileType.OPENAPI || fileType == FileType.ASYNC_API || fileType == FileType.ARAZZO || fileType == FileType.SOAP || fileType == FileType.PROTOBUF || fileType == FileType.GRAPHQL
        }
        /**
         * A strict subset of isTypeSpec: ARAZZO and SOAP count as spec files but are not
         * drillable.
         */
        fun isDrillable(): Boolean {
            return fileType == FileType.OPENAPI || fileType == FileType.ASYNC_API || fileType == FileType.PROTOBUF || fileType == FileType.GRAPHQL
        }
        fun isYamlOrJson(): Boolean {
            return fileType == FileType.YAML || fileType == FileType.JSON
        }
    }

    @Serializable
    enum class MethodType {
        @SerialName("get") GET,
        @SerialName("post") POST,
        @SerialName("put") PUT,
        @SerialName("delete") DELETE,
        @SerialName("patch") PATCH,
        @SerialName("head") HEAD,
    }

    data class Method(val methodType: MethodType) : TreeNodeType() {
        /**
         * Upper-cases the input before the enum lookup, so "get" resolves to GET; a name with no
         * matching constant, such as "options", makes valueOf throw IllegalArgumentException.
         */
        constructor(method: String) : this(MethodType.valueOf(method.uppercase()))
    }

    @Serializable
    enum class ActionType {
        @SerialName("send") SEND,
        @SerialName("receive") RECEIVE,
    }

    data class Action(val actionType: ActionType) : TreeNodeType() {
        /**
         * Same lookup as Method: "send" becomes SEND, and any other word throws
         * IllegalArgumentException.
         */
        constructor(action: String) : this(ActionType.valueOf(action.uppercase()))
    }

    data object Operation : TreeNodeType()

    enum class RpcCardinality(val treeType: String) {
        UNARY("rpc_unary"),
        CLIENT_STREAMING("rpc_client_streaming"),
        SERVER_STREAMING("rpc_server_streaming"),
        BIDIRECTIONAL("rpc_bidirectional");

        companion object {
            /**
             * The order of the branches matters: the both-true case must be tested first,
             * otherwise (true, true) would stop at CLIENT_STREAMING; (false, true) gives
             * SERVER_STREAMING and (false, false) gives UNARY.
             */
            fun from(requestStreaming: Boolean, responseStreaming: Boolean): RpcCardinality = when {
                requestStreaming && responseStreaming -> BIDIRECTIONAL
                requestStreaming -> CLIENT_STREAMING
                responseStreaming -> SERVER_STREAMING
                else -> UNARY
            }
        }
    }

    data class Rpc(val cardinality: RpcCardinality) : TreeNodeType()

    enum class GraphQLOperationType(val treeType: String) {
        QUERY("query"),
        MUTATION("mutation"),
        SUBSCRIPTION("subscription");

        companion object {
            fun from(value: String): GraphQLOperationType {
                // Matches treeType exactly, so only lowercase "query", "mutation" or
                // "subscription" succeed; "Query" or any other string makes first throw
                // NoSuchElementException.
                return entries.first { it.treeType == value }
            }
        }
    }

    data class GraphQLOperation(val operationType: GraphQLOperationType) : TreeNodeType()

    /**
     * False for every non-File node, whatever its subtype.
     */
    val isSpecFile: Boolean
        get() = this is File && this.isTypeSpec()

    val isDrillableSpecFile: Boolean
        get() = this is File && this.isDrillable()

    val isSelectable: Boolean
        get() {
            // Every node that is not a File is selectable. Among files, FILE, PROTOBUF and GRAPHQL
            // are not, even though PROTOBUF and GRAPHQL are spec files and drillable.
            return if (this !is File)
                true
            else when (this.fileType) {
                FileType.CONFIG -> true
                FileType.OPENAPI,
                FileType.ASYNC_API,
                FileType.ARAZZO,
                FileType.SOAP -> true
                FileType.JSON,
                FileType.YAML -> true
                FileType.FILE,
                FileType.PROTOBUF,
                FileType.GRAPHQL -> false
            }
        }
}
