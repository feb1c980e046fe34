package io.ralraro.grpc

import com.google.protobuf.DynamicMessage
import io.grpc.Server
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.ralraro.core.RalraroConfig
import io.ralraro.grpc.command.config.GrpcConfig
import io.ralraro.grpc.descriptor.ProtoDescriptors
import io.ralraro.grpc.feature.GrpcFeature
import io.ralraro.grpc.proto2.ProtoSpec
import io.ralraro.grpc.scenario.GrpcScenario
import io.ralraro.grpc.stub.GrpcStub
import io.ralraro.grpc.support.JSON_PRINTER
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

internal fun freePort(): Int = ServerSocket(0).use { it.localPort }

internal val loopback: String = InetAddress.getLoopbackAddress().hostAddress

/** Copies the test proto (and its examples) into dir, with the example files given replacing the bundled one. */
internal fun specIn(dir: File, vararg examples: Pair<String, String>): File {
    File(GrpcJobsTest::class.java.getResource("/grpc")!!.toURI()).copyRecursively(dir, overwrite = true)
    if (examples.isNotEmpty()) File(dir, "orders_examples").listFiles()!!.forEach { it.delete() }
    examples.forEach { (name, text) -> File(dir, "orders_examples/$name").writeText(text) }
    return File(dir, "orders.proto")
}

/** Compiles the proto into dir/orders.pb and loads its feature, as GrpcStub.createGrpcStub does. */
internal fun featureOf(proto: File, grpcConfig: GrpcConfig): GrpcFeature =
    ProtoSpec.load(proto, pbOf(proto).path, RalraroConfig(), grpcConfig).toContract()

internal fun pbOf(proto: File) = File(proto.parentFile, "orders.pb")

/**
 * A gRPC server on loopback that handles each call as GrpcStub does after its licence check (the
 * licence stand-in always refuses): find the scenario, check unknown fields, validate the request,
 * build the response, through the stub's own (private) steps.
 */
internal fun serveBehindLicenceCheck(stub: GrpcStub, features: List<GrpcFeature>, pbFile: File, port: Int): Server {
    val set = ProtoDescriptors.loadDescriptorSet(pbFile.path)
    val proto = ProtoDescriptors.findFileProto(set, pbFile.path)
    val definitions = features.flatMap { it.scenarios }.map { it.serviceName }.distinct().mapNotNull { serviceName ->
        ProtoDescriptors.findServiceDescriptor(proto, serviceName, set)?.let { service ->
            ProtoDescriptors.buildServerServiceDefinition(service) { request, builder, method ->
                val json = JSON_PRINTER.print(request)
                val receivedAt = System.currentTimeMillis()
                val scenario = stub.step("findService", service.name, method.name, json) as GrpcScenario
                stub.step("validateUnknownFields", scenario, request, receivedAt)
                stub.step("validateRequest", json, scenario, receivedAt)
                stub.step("buildMockResponse", builder, method, scenario, proto, json, set, receivedAt) as DynamicMessage
            }
        }
    }
    return NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        .addServices(definitions).build().start()
}

internal fun Any.step(name: String, vararg args: Any): Any? {
    val method = javaClass.declaredMethods.single { it.name == name }.apply { isAccessible = true }
    try {
        return method.invoke(this, *args)
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}
