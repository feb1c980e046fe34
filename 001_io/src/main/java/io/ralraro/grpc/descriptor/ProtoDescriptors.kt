/*
 * Compiles a .proto file with protoc into a binary descriptor set, loads it, builds file
 * descriptors together with their dependencies, and looks up messages and services in them. A
 * service descriptor becomes a gRPC server definition: every method is registered as unary with
 * DynamicMessage marshallers, and each call is forwarded to one caller-supplied handler. JSON text
 * or nested maps are turned into DynamicMessages for a given message descriptor. The usual order
 * is generateDescriptorSet, then loadDescriptorSet, then findFileProto, then the descriptor
 * lookups. ProtoDescriptors re-exposes most of these functions.
 */
package io.ralraro.grpc.descriptor

import com.github.os72.protocjar.Protoc
import com.google.protobuf.DescriptorProtos
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.Descriptors
import com.google.protobuf.DynamicMessage
import com.google.protobuf.util.JsonFormat
import com.google.rpc.Status
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.ServerServiceDefinition
import io.grpc.StatusRuntimeException
import io.grpc.protobuf.ProtoUtils
import io.grpc.protobuf.services.BinaryLogProvider
import io.grpc.stub.ServerCalls
import io.grpc.stub.StreamObserver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import io.ralraro.grpc.command.config.GrpcConfig
import io.ralraro.grpc.support.jsonPrinterWithDefaults
import io.ralraro.grpc.support.lineSeparator
import io.ralraro.grpc.support.logWarning
import io.ralraro.grpc.support.resolveFilePath
import io.ralraro.grpc.support.toFileFromPath
import java.io.File
import java.io.FileInputStream

/**
 * The stream is closed by use even when parsing throws.
 */
fun loadDescriptorSet(path: String): DescriptorProtos.FileDescriptorSet =
    FileInputStream(path).use { input -> DescriptorProtos.FileDescriptorSet.parseFrom(input) }

/**
 * Every failure ends up as a ContractException whose text starts with errorMessage. This includes
 * a nonzero protoc exit, which is caught by the same catch and rethrown with its message appended.
 */
fun generateDescriptorSet(protoPath: String, descriptorSetOutPath: String, config: GrpcConfig? = null) {
    val errorMessage = "Failed while generating the descriptor set for $protoPath. Try setting protoc version that you are using with the help of the environment variable or system property PROTOC_VERSION"
    try {
        val protoFile = protoPath.toFileFromPath()
        // Config values take precedence over flags, and flags over the defaults. For example, with
        // no config and neither flag set, the import paths are empty and protoc 3.11.4 is
        // requested.
        val importPaths = config?.importPaths ?: Flags.getCommaSeparatedList("IMPORT_PATHS") ?: emptyList()
        val protocVersion = config?.protocVersion ?: Flags.getStringValue("PROTOC_VERSION") ?: "3.11.4"

        val protocArgs = mutableListOf<String>()
        protocArgs += "-v$protocVersion"
        protocArgs += "--include_std_types"
        // Including imports puts every dependency into the output set, which resolveDependencies
        // later looks up by file name.
        protocArgs += "--include_imports"
        // The proto file's own directory is searched first. If the file has no parent directory,
        // the argument is written with an empty path.
        protocArgs += "--proto_path=${protoFile.parentFile?.absolutePath ?: ""}"
        protocArgs += "--proto_path=build/extracted-include-protos/main"
        protocArgs += "--proto_path=.ralraro_grpc_working_dir"
        // Each import path is resolved relative to the proto file, and paths that do not exist are
        // skipped without any message.
        for(importPath in importPaths) {
            val resolvedImportPath = resolveFilePath(protoFile, importPath)
            if (resolvedImportPath.exists()) {
                protocArgs += "--proto_path=${resolvedImportPath.canonicalPath}"
            }
        }
        protocArgs += "--descriptor_set_out=$descriptorSetOutPath"
        protocArgs += protoFile.absolutePath

        // The exit code decides success; protoc's own error text is not captured here.
        val exitStatus = runProtoc(protocArgs)
        if (exitStatus != 0) throw ContractException(errorMessage)
        logWarning("Successfully generated the descriptor set for $protoPath")
    } catch (e: Exception) {
        throw ContractException("$errorMessage: ${e.message}")
    }
}

/**
 * protoc-jar carries x86_64 protoc binaries only. On other machines the protoc on PATH (e.g.
 * Debian's protobuf-compiler) runs with the same arguments, less the protoc-jar options
 * (-v<version>, --include_std_types); it finds the well-known types in its own include directory.
 */
private fun runProtoc(protocArgs: List<String>): Int {
    // On amd64 or x86_64 the bundled protoc always runs. Elsewhere it runs only when PATH holds no
    // executable named protoc.
    val protocOnPath = if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) null else findProtocOnPath()
    if (protocOnPath == null) return Protoc.runProtoc(protocArgs.toTypedArray())
    // All other arguments start with "--", so the "-v" test drops only the version option.
    val arguments = protocArgs.filterNot { it.startsWith("-v") || it == "--include_std_types" }
    // inheritIO sends protoc's output to this process's console, and waitFor blocks until protoc
    // exits and returns its exit code.
    return ProcessBuilder(listOf(protocOnPath.path) + arguments).inheritIO().start().waitFor()
}

/**
 * The first PATH directory holding an executable regular file named protoc wins. An unset PATH
 * gives null.
 */
private fun findProtocOnPath(): File? =
    System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }
        .map { File(it, "protoc") }.firstOrNull { it.isFile && it.canExecute() }

/**
 * The byte array marshallers pass payloads through unparsed. fullMethodName has the gRPC form
 * "package.Service/Method".
 */
fun createUnaryMethod(fullMethodName : String?): MethodDescriptor<ByteArray, ByteArray> {
    return MethodDescriptor.newBuilder(BinaryLogProvider.BYTEARRAY_MARSHALLER, BinaryLogProvider.BYTEARRAY_MARSHALLER)
        .setType(MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(fullMethodName)
        .build()
}

/**
 * Files are searched in the order buildFileDescriptors returns them, so a message in the main file
 * wins over a same-named one in a dependency. findMessageTypeByName matches names relative to each
 * file's package.
 */
fun findMessageDescriptor(
    proto: FileDescriptorProto,
    messageName: String,
    set: FileDescriptorSet
): Descriptors.Descriptor {
    // Look for the message in the main proto file and its dependencies
    buildFileDescriptors(proto, set).forEach { fileDescriptor ->
        // Search for the message type in this file
        val descriptor = fileDescriptor.findMessageTypeByName(messageName)
        if (descriptor != null) {
            return descriptor
        }
    }
    // Reached only when no file in the list defines the name.
    throw IllegalArgumentException("Message type $messageName not found in descriptor set.")
}

/**
 * Returns the file descriptor of the proto file followed by the file descriptors
 * of its dependencies, collected recursively.
 */
fun buildFileDescriptors(proto: FileDescriptorProto, set: FileDescriptorSet): List<Descriptors.FileDescriptor> {
    // Each call rebuilds every FileDescriptor from its proto. Nothing is cached between calls.
    val dependencies = resolveDependencies(proto, set)
    val fileDescriptor = Descriptors.FileDescriptor.buildFrom(proto, dependencies)
    val dependencyNames = dependencies.map { file -> file.name }
    val dependencyProtos = set.fileList.filter { file -> dependencyNames.contains(file.name) }
    // The list can hold one file more than once. For example, a dependency D of A appears among
    // A's dependencies and again at the head of the recursive call for D.
    return listOf(fileDescriptor) + dependencies.toList() + dependencyProtos.flatMap { buildFileDescriptors(it, set) }
}

/**
 * Returns null when the file defines no service with that simple name.
 */
fun findServiceDescriptor(proto: FileDescriptorProto, serviceName: String, set: FileDescriptorSet): Descriptors.ServiceDescriptor? =
    Descriptors.FileDescriptor.buildFrom(proto, resolveDependencies(proto, set)).findServiceByName(serviceName)


/**
 * Only files of the set named in proto's dependency list are built, each after its own
 * dependencies via recursion. The result follows the order of the set, not the order of the
 * dependency list.
 */
fun resolveDependencies(proto: FileDescriptorProto, set: FileDescriptorSet): Array<Descriptors.FileDescriptor> =
    set.fileList.filter { proto.dependencyList.contains(it.name) }.map {
        Descriptors.FileDescriptor.buildFrom(it, resolveDependencies(it, set))
    }.toTypedArray<Descriptors.FileDescriptor>()


/**
 * Methods are registered as unary whatever streaming flags the descriptor carries.
 */
fun buildServerServiceDefinition(
    service: Descriptors.ServiceDescriptor,
    handler: (DynamicMessage, DynamicMessage.Builder, Descriptors.MethodDescriptor) -> DynamicMessage
): ServerServiceDefinition {
    val builder = ServerServiceDefinition.builder(service.fullName)

    service.methods.forEach { method: Descriptors.MethodDescriptor ->
        val fullMethodName = MethodDescriptor.generateFullMethodName(service.fullName, method.name)
        // The request and response marshallers parse and write bytes against the method's input
        // and output types.
        val methodDescriptor = MethodDescriptor.newBuilder<DynamicMessage, DynamicMessage>()
            .setType(MethodDescriptor.MethodType.UNARY)
            .setFullMethodName(fullMethodName)
            .setRequestMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(method.inputType)))
            .setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(method.outputType)))
            .build()
        // Each lambda captures its own method, so the shared handler can tell which RPC it is
        // serving.
        val handlerCall = ServerCalls.UnaryMethod<DynamicMessage, DynamicMessage> { message: DynamicMessage, observer: StreamObserver<DynamicMessage> ->
            handleUnaryCall(method, handler, message, observer)
        }
        builder.addMethod(methodDescriptor, ServerCalls.asyncUnaryCall(handlerCall))
    }
    return builder.build()
}


/**
 * The default JsonFormat parser throws InvalidProtocolBufferException for unknown fields or values
 * that do not fit the field types.
 */
fun parseJsonMessage(descriptor: Descriptors.Descriptor, json: String): DynamicMessage {
    val builder = DynamicMessage.newBuilder(descriptor)
    // Merge JSON data into the builder, which will handle all nested messages correctly
    JsonFormat.parser().merge(json, builder)
    return builder.build()
}

/**
 * Keys that match no field are ignored. Repeated values must be Lists and message values Maps,
 * otherwise the casts throw. Proto map fields are repeated entry messages, so they are expected as
 * a List of maps with "key" and "value". For example, {"tags": ["a", "b"], "status": "ACTIVE"}
 * adds two tags and sets the enum value named ACTIVE.
 */
fun mapToMessage(map: Map<String, Any>, descriptor: Descriptors.Descriptor): DynamicMessage {
    val builder = DynamicMessage.newBuilder(descriptor)
    map.forEach { (key, value) ->
        descriptor.findFieldByName(key)?.let { field ->
            if (field.isRepeated) {
                // For repeated fields, check if it's a message or a scalar
                (value as List<*>).forEach { item ->
                    val element = if (field.type == Descriptors.FieldDescriptor.Type.MESSAGE) {
                        mapToMessage(item as Map<String, Any>, field.messageType) // handle repeated message
                    } else {
                        // Scalar items, enums included, go through convertFieldValue one by one.
                        item?.let { convertFieldValue(field, it) } // handle repeated scalar
                    }
                    builder.addRepeatedField(field, element)
                }
            } else {
                // For singular fields, check if it's a message or a scalar
                if (field.type == Descriptors.FieldDescriptor.Type.MESSAGE) {
                    builder.setField(field, mapToMessage(value as Map<String, Any>, field.messageType)) // nested message
                } else {
                    // Non-enum values are stored unchanged. They must already have the Java type
                    // DynamicMessage expects, such as Long for int64, or setField throws.
                    builder.setField(field, convertFieldValue(field, value))
                }
            }
        }
    }
    return builder.build()
}

/**
 * Enum values must be Strings naming a constant. For example, "ACTIVE" becomes that constant's
 * EnumValueDescriptor, and an unknown name throws.
 */
fun convertFieldValue(field: Descriptors.FieldDescriptor, value: Any): Any {
    return if (isEnumField(field)) {
        field.enumType.findValueByName(value as String)  // Convert string to enum
            ?: throw IllegalArgumentException("Value $value is not defined in enum ${field.enumType.fullName}.")
    } else {
        value  // Leave it as is for other types (String, Int32, etc.)
    }
}

/**
 * getEnumType throws for fields that are not enums, which the catch turns into false.
 */
fun isEnumField(field: Descriptors.FieldDescriptor): Boolean =
    try {
        field.enumType != null
    } catch (e: Exception) {
        false
    }

/**
 * Example: "protos/order.proto" yields "order" and matches a set entry "api/order.proto". For
 * "order.v1.proto", "order.v1" matches no entry "order.proto", so the fallback compares the text
 * before the first dot ("order" with "order") and picks that entry. When neither matches, first
 * throws NoSuchElementException.
 */
fun FileDescriptorSet.findFileProto(path: String): FileDescriptorProto {
    // Try to match based on filename without extension
    val fileNameWithoutExt = File(path).nameWithoutExtension
    return fileList.firstOrNull { file ->
        File(file.name).nameWithoutExtension == fileNameWithoutExt
    } ?: fileList.first { file ->
        // Fallback: match based on the first part of the filename
        file.name.split(".").first() == path.split(".").first()
    }
}

/**
 * The code and message are carried twice: as the gRPC status description, and as a
 * google.rpc.Status in the trailers under the key derived from that proto type. This lets clients
 * reading rich error details see the same values.
 */
fun invalidArgumentException(message: String): StatusRuntimeException {
    val errorStatus = Status.newBuilder()
        .setCode(io.grpc.Status.INVALID_ARGUMENT.code.value())
        .setMessage(message)
        .build()

    val metadata = Metadata().apply {
        put(ProtoUtils.keyForProto(Status.getDefaultInstance()), errorStatus)
    }

    return io.grpc.Status.INVALID_ARGUMENT
        .withDescription(message)
        .asRuntimeException(metadata)
}

private fun handleUnaryCall(
    method: Descriptors.MethodDescriptor,
    handler: (DynamicMessage, DynamicMessage.Builder, Descriptors.MethodDescriptor) -> DynamicMessage,
    message: DynamicMessage,
    observer: StreamObserver<DynamicMessage>
) {
    // An empty builder of the output type is handed to the handler to fill or to ignore.
    val response = DynamicMessage.newBuilder(method.outputType)
    try {
        val result = handler(message, response, method)
        logWarning("Response: ${jsonPrinterWithDefaults().print(result)}")
        observer.onNext(result)
        observer.onCompleted()
    } catch (cex: ContractException) {
        val responseStatus = cex.message ?: "Invalid argument"
        observer.onError(invalidArgumentException(responseStatus))
    }
    catch (ex: StatusRuntimeException) {
        // Pass gRPC status errors through to the caller
        observer.onError(ex)
    }
    // Other exception types are not caught here. They propagate out of this function, skipping
    // this log line.
    logWarning("<< Served Request${lineSeparator}")
}

/**
 * Callers reach the functions of this file as ProtoDescriptors.fn().
 */
object ProtoDescriptors {
    /**
     * Each member calls the top-level function by its qualified name, because inside the object an
     * unqualified call would resolve to the member itself and recurse.
     */
    fun loadDescriptorSet(path: String): FileDescriptorSet = io.ralraro.grpc.descriptor.loadDescriptorSet(path)
    fun generateDescriptorSet(protoPath: String, descriptorSetOutPath: String, config: GrpcConfig? = null) =
        io.ralraro.grpc.descriptor.generateDescriptorSet(protoPath, descriptorSetOutPath, config)
    fun createUnaryMethod(fullMethodName: String?): MethodDescriptor<ByteArray, ByteArray> =
        io.ralraro.grpc.descriptor.createUnaryMethod(fullMethodName)
    fun findMessageDescriptor(proto: FileDescriptorProto, messageName: String, set: FileDescriptorSet): Descriptors.Descriptor =
        io.ralraro.grpc.descriptor.findMessageDescriptor(proto, messageName, set)
    fun findServiceDescriptor(proto: FileDescriptorProto, serviceName: String, set: FileDescriptorSet): Descriptors.ServiceDescriptor? =
        io.ralraro.grpc.descriptor.findServiceDescriptor(proto, serviceName, set)
    /**
     * Takes the set as a parameter so callers need not import the extension function.
     */
    fun findFileProto(set: FileDescriptorSet, path: String): FileDescriptorProto = set.findFileProto(path)
    fun buildServerServiceDefinition(
        service: Descriptors.ServiceDescriptor,
        handler: (DynamicMessage, DynamicMessage.Builder, Descriptors.MethodDescriptor) -> DynamicMessage
    ): ServerServiceDefinition = io.ralraro.grpc.descriptor.buildServerServiceDefinition(service, handler)
    fun parseJsonMessage(descriptor: Descriptors.Descriptor, json: String): DynamicMessage =
        io.ralraro.grpc.descriptor.parseJsonMessage(descriptor, json)
    fun mapToMessage(map: Map<String, Any>, descriptor: Descriptors.Descriptor): DynamicMessage =
        io.ralraro.grpc.descriptor.mapToMessage(map, descriptor)
    fun convertFieldValue(field: Descriptors.FieldDescriptor, value: Any): Any =
        io.ralraro.grpc.descriptor.convertFieldValue(field, value)
    fun invalidArgumentException(message: String): StatusRuntimeException =
        io.ralraro.grpc.descriptor.invalidArgumentException(message)
}
