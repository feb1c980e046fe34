/*
 * Makes a plaintext gRPC client that calls a unary method dynamically, using a compiled descriptor
 * set to turn JSON into protobuf and back. Each request loads the .pb file, resolves the request
 * and response descriptors and parses the JSON request. It then makes a blocking call under the
 * deadline, rejects responses with unknown fields and prints the result as JSON. The channel is
 * shut down in finally on every path, so an instance serves one request. sendRequest returns a
 * JSON string with errors folded into it; sendRequestWithStatus returns a
 * GrpcScenarioExecutionResult that separates local failures from server error statuses.
 */
package io.ralraro.grpc.client

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.protobuf.Descriptors.Descriptor
import com.google.protobuf.DynamicMessage
import io.grpc.CallOptions
import io.grpc.Context
import io.grpc.Deadline
import io.grpc.ManagedChannelBuilder
import io.grpc.Metadata
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.grpc.protobuf.ProtoUtils
import io.grpc.stub.ClientCalls
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.grpc.descriptor.ProtoDescriptors
import io.ralraro.grpc.model.GrpcScenarioExecutionResult
import io.ralraro.grpc.model.GrpcStatus
import io.ralraro.grpc.support.GrpcUtils
import java.util.Base64
import java.util.concurrent.TimeUnit

class GrpcClient private constructor(private val host: String, private val port: Int, requestTimeout: Long?) {
    /**
     * Computed once at construction, not per call: with a null requestTimeout it expires 5000 ms
     * after the client is built, so any delay before sending counts against it.
     */
    private val deadline: Deadline = Deadline.after(requestTimeout ?: 5000, TimeUnit.MILLISECONDS)

    /**
     * Built eagerly and closed by whichever request method runs, which is why a second request on
     * the same instance cannot reach the server.
     */
    private val channel = ManagedChannelBuilder
        .forAddress(host, port)
        .usePlaintext()
        .build()

    private val callOptions = CallOptions.DEFAULT.withDeadline(deadline)

    private data class GrpcMethodDescriptors(
        val input: Descriptor,
        val output: Descriptor
    )

    companion object {
        fun with(host: String, port: Int, requestTimeout: Long?): GrpcClient {
            return GrpcClient(host, port, requestTimeout)
        }
    }

    fun sendRequest(
        pbFilePath: String,
        requestTypeName: String,
        responseTypeName: String,
        fullMethodName: String,
        jsonRequest: String
    ): String {
        // Declared outside the try so they can be used in the call below; a lookup failure closes
        // the channel and is rethrown, not turned into error JSON.
        val requestDescriptor: Descriptor
        val responseDescriptor: Descriptor
        try {
            val fileDescriptorSet = ProtoDescriptors.loadDescriptorSet(pbFilePath)
            val fileDescriptorProto = ProtoDescriptors.findFileProto(fileDescriptorSet, pbFilePath)
            requestDescriptor =
                ProtoDescriptors.findMessageDescriptor(fileDescriptorProto, requestTypeName, fileDescriptorSet)
            responseDescriptor =
                ProtoDescriptors.findMessageDescriptor(fileDescriptorProto, responseTypeName, fileDescriptorSet)
        } catch (e: Exception) {
            channel.shutdownNow()
            throw e
        }

        try {
            val inputMessage = ProtoDescriptors.parseJsonMessage(requestDescriptor, jsonRequest)

            val requestString = GrpcUtils.jsonPrinter().print(inputMessage)

            GrpcUtils.logWarning("Sending request to ${host}:$port:${GrpcUtils.getLineSeparator()}$requestString")

            // Call the gRPC method
            val response: ByteArray = ClientCalls.blockingUnaryCall(
                channel,
                ProtoDescriptors.createUnaryMethod(fullMethodName),
                callOptions,
                inputMessage.toByteArray()
            )

            // Parse the response message
            val responseMessage = DynamicMessage.parseFrom(responseDescriptor, response)

            // Fields the descriptor does not know would not appear in the printed JSON, so they
            // are rejected here; the ContractException reaches the generic catch and comes back as
            // error JSON.
            validateNoUnknownFields(responseMessage)

            val responseString = GrpcUtils.jsonPrinterWithDefaults().print(responseMessage)

            GrpcUtils.logWarning(
                "Received response:${GrpcUtils.getLineSeparator()}$responseString${GrpcUtils.getLineSeparator()}",
            )

            return responseString
        } catch (e: StatusRuntimeException) {
            // A server error status becomes {"errorCode": code number, "errorMessage": text}; for
            // example NOT_FOUND gives errorCode 5.
            return errorToJson(e)
        } catch (e: Exception) {
            // Other failures, such as JSON parsing or the unknown-field check, are wrapped with
            // invalidArgumentException so callers always get the same errorCode/errorMessage
            // shape.
            return errorToJson(ProtoDescriptors.invalidArgumentException("Failure response.${GrpcUtils.getLineSeparator()}Reason: ${e.message}"))
        } finally {
            // Runs after every return, including those in the catch blocks, so the channel never
            // outlives the call.
            channel.shutdownNow()
        }
    }

    /**
     * Unlike sendRequest, descriptor lookup failures are caught here too and reported as a failed
     * result instead of being thrown.
     */
    internal fun sendRequestWithStatus(
        pbFilePath: String,
        requestTypeName: String,
        responseTypeName: String,
        fullMethodName: String,
        jsonRequest: String,
    ): GrpcScenarioExecutionResult {
        return try {
            val methodDescriptors = buildMethodDescriptors(pbFilePath, requestTypeName, responseTypeName)
            invokeUnaryWithStatus(methodDescriptors, fullMethodName, jsonRequest)
        } catch (e: Exception) {
            failureResult(jsonRequest, e)
        } finally {
            channel.shutdownNow()
        }
    }

    private fun buildMethodDescriptors(
        pbFilePath: String,
        requestTypeName: String,
        responseTypeName: String,
    ): GrpcMethodDescriptors {
        val fileDescriptorSet = ProtoDescriptors.loadDescriptorSet(pbFilePath)
        val fileDescriptorProto = ProtoDescriptors.findFileProto(fileDescriptorSet, pbFilePath)
        return GrpcMethodDescriptors(
            input = ProtoDescriptors.findMessageDescriptor(fileDescriptorProto, requestTypeName, fileDescriptorSet),
            output = ProtoDescriptors.findMessageDescriptor(fileDescriptorProto, responseTypeName, fileDescriptorSet),
        )
    }

    private fun invokeUnaryWithStatus(
        methodDescriptors: GrpcMethodDescriptors,
        fullMethodName: String,
        jsonRequest: String,
    ): GrpcScenarioExecutionResult {
        val inputMessage = ProtoDescriptors.parseJsonMessage(methodDescriptors.input, jsonRequest)
        val requestString = GrpcUtils.jsonPrinter().print(inputMessage)
        GrpcUtils.logWarning("Sending request to ${host}:$port:${GrpcUtils.getLineSeparator()}$requestString")

        val response =
            try {
                ClientCalls.blockingUnaryCall(
                    channel,
                    ProtoDescriptors.createUnaryMethod(fullMethodName),
                    callOptions,
                    inputMessage.toByteArray(),
                )
            } catch (e: StatusRuntimeException) {
                // Local failures become a test failure. Any other status counts as a server reply:
                // the exchange is recorded as Result.Success carrying that error status and the
                // error JSON.
                if (isTransientFailure(e)) {
                    return failureResult(jsonRequest, e)
                }
                // Trailers can be null; an empty Metadata makes buildErrorDetail fall back to the
                // status description with no details.
                val trailers = e.trailers ?: Metadata()
                val grpcResponse = errorToJson(e)
                return GrpcScenarioExecutionResult(
                    result = Result.Success(),
                    status = e.status.buildErrorDetail(trailers),
                    request = jsonRequest,
                    response = grpcResponse,
                )
            }

        val responseMessage = DynamicMessage.parseFrom(methodDescriptors.output, response)
        validateNoUnknownFields(responseMessage)

        val responseString = GrpcUtils.jsonPrinterWithDefaults().print(responseMessage)
        GrpcUtils.logWarning("Received response:${GrpcUtils.getLineSeparator()}$responseString${GrpcUtils.getLineSeparator()}")

        // Status.OK with empty metadata yields code 0, an empty message and no details.
        return GrpcScenarioExecutionResult(
            result = Result.Success(),
            status = Status.OK.buildErrorDetail(Metadata()),
            request = jsonRequest,
            response = responseString,
        )
    }

    /**
     * Example: DEADLINE_EXCEEDED after this client's deadline has passed counts as local, while
     * the same code returned before that deadline does not. A status with an attached cause or a
     * cancelled current context also counts as local.
     */
    private fun isTransientFailure(exception: StatusRuntimeException): Boolean {
        val currentContext = Context.current()
        val timedOutByClientDeadline =
            exception.status.code == Status.Code.DEADLINE_EXCEEDED &&
                (deadline.isExpired || currentContext.deadline?.isExpired == true)
        return exception.status.cause != null || currentContext.isCancelled || timedOutByClientDeadline
    }

    private fun failureResult(
        jsonRequest: String,
        exception: Exception,
    ): GrpcScenarioExecutionResult {
        // Status.fromThrowable gives UNKNOWN unless a gRPC status exception sits in the cause
        // chain. An empty status message is then replaced by the exception message, so the result
        // always tries to carry some text.
        val grpcException = exception as? StatusRuntimeException
        val grpcStatus = grpcException?.status ?: Status.fromThrowable(exception)
        val trailers = grpcException?.trailers ?: Metadata()
        val detail = grpcStatus.buildErrorDetail(trailers)

        return GrpcScenarioExecutionResult(
            result = Result.Failure(exception.message ?: "gRPC request failed"),
            status = detail.copy(message = detail.message.ifEmpty { exception.message ?: "" }),
            request = jsonRequest,
            response = "",
        )
    }

    private fun errorToJson(exception: StatusRuntimeException): String {
        // errorMessage prefers the google.rpc.Status message from the trailers, then the exception
        // message, which starts with the code (for example "NOT_FOUND: no user"), then an empty
        // string.
        val errorStatusProto: com.google.rpc.Status? =
            exception.trailers?.get(ProtoUtils.keyForProto(com.google.rpc.Status.getDefaultInstance()))
        val errorMap =
            mapOf(
                "errorCode" to exception.status.code.value(),
                "errorMessage" to (errorStatusProto?.message ?: exception.message ?: ""),
            )
        val response = ObjectMapper().writeValueAsString(errorMap)
        GrpcUtils.logWarning(
            "Received response:${GrpcUtils.getLineSeparator()}$response${GrpcUtils.getLineSeparator()}",
        )
        return response
    }

    private fun Status.buildErrorDetail(metadata: Metadata): GrpcStatus {
        val errorStatusProto = metadata.get(ProtoUtils.keyForProto(com.google.rpc.Status.getDefaultInstance()))
        return GrpcStatus(
            code = this.code.value(),
            message = errorStatusProto?.message ?: this.description.orEmpty(),
            details =
                errorStatusProto?.detailsList.orEmpty().map { any ->
                    JSONObjectValue(
                        mapOf(
                            "@type" to StringValue(any.typeUrl),
                            "value" to StringValue(Base64.getEncoder().encodeToString(any.value.toByteArray())),
                        ),
                    )
                },
        )
    }

    private fun validateNoUnknownFields(responseMessage: DynamicMessage) {
        // Parsing keeps fields with unexpected numbers or wire types as unknown fields, so a
        // nonzero size means the response no longer matches the schema.
        if (responseMessage.unknownFields.serializedSize != 0) {
            throw ContractException("The response contains fields that do not conform to the protobuf schema." +
                    "\nIt is possible that the sequence or the type of the fields have changed.")
        }
    }

}
