// Stand-in for the missing shared library: io.ralraro.reporter.model.OpenAPIOperation, AsyncAPIOperation,
// GraphQLAPIOperation, GrpcAPIOperation (written from their callers).
package io.ralraro.reporter.model

import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.ctrf.model.operation.AsyncAPICtrfOperation
import io.ralraro.reporter.ctrf.model.operation.GraphQLCtrfOperation
import io.ralraro.reporter.ctrf.model.operation.GrpcCtrfOperation
import io.ralraro.reporter.ctrf.model.operation.OpenAPICtrfOperation
import io.ralraro.reporter.internal.dto.ctrf.CtrfOperation
import io.ralraro.reporter.internal.dto.operation.APIOperation

data class OpenAPIOperation(
    val path: String,
    val method: String,
    val contentType: String?,
    val responseCode: Int,
    val responseContentType: String? = null,
    val protocol: RalraroProtocol = RalraroProtocol.HTTP
) : APIOperation {
    override val protocolKey: String get() = protocol.key

    override fun toCtrfOperation(): CtrfOperation =
        OpenAPICtrfOperation(path = path, method = method, contentType = contentType, responseCode = responseCode, responseContentType = responseContentType)
}

data class AsyncAPIOperation(
    val method: String,
    val nativeOperation: String,
    val operationId: String?,
    val protocol: RalraroProtocol
) : APIOperation {
    override val protocolKey: String get() = protocol.key

    override fun toCtrfOperation(): CtrfOperation =
        AsyncAPICtrfOperation(action = method, channel = nativeOperation, operation = operationId.orEmpty(), protocol = protocol.key)
}

data class GraphQLAPIOperation(
    val operationType: String,
    val operationName: String
) : APIOperation {
    override val protocolKey: String get() = RalraroProtocol.GRAPHQL.key

    override fun toCtrfOperation(): CtrfOperation =
        GraphQLCtrfOperation(operationType = operationType, operationName = operationName)
}

data class GrpcAPIOperation(
    val packageName: String,
    val serviceName: String,
    val rpc: String
) : APIOperation {
    override val protocolKey: String get() = RalraroProtocol.GRPC.key

    override fun toCtrfOperation(): CtrfOperation =
        GrpcCtrfOperation(packageName = packageName, service = serviceName, rpc = rpc)
}
