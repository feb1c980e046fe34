/*
 * Reads example JSON files into ExternalisedExample values and ties each one to an rpc of the
 * loaded services. It then either attaches the example to that rpc's request and response patterns
 * or checks both bodies against them. loadExternalisedExamples feeds the other functions.
 * toMessagePatterns and validate both go through findRpc, so an example whose method name does not
 * match exactly is dropped or fails.
 */
package io.ralraro.grpc.example

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.grpc.internal.model.GrpcService
import io.ralraro.grpc.message.ExampleDetails
import io.ralraro.grpc.message.ExampleKind
import io.ralraro.grpc.message.MessagePattern
import io.ralraro.grpc.model.RpcContract
import io.ralraro.grpc.support.logWarning
import io.ralraro.grpc.support.resolveFilePath
import java.io.File

/**
 * One example file: {"fullMethodName": "pkg.Service/Rpc", "request": {...}, "response": {...}}.
 * path is the full method name; status names the example (its file name, or a status code).
 */
data class ExternalisedExample(
    val path: String,
    val request: String,
    val response: String,
    val status: String,
) {
    /**
     * Both getters return the stored fields unchanged: fullMethodName reads path and exampleName
     * reads status.
     */
    val fullMethodName: String get() = path
    val exampleName: String get() = status

    companion object {
        fun from(text: String, exampleName: String): ExternalisedExample {
            // A new mapper is built on each call, since the registered deserializer is constructed
            // with this call's exampleName.
            val mapper = ObjectMapper().registerModule(
                SimpleModule().addDeserializer(ExternalisedExample::class.java, ExternalisedExampleDeserializer(exampleName))
            )
            // Malformed JSON throws here; loadExternalisedExamples catches that per file and skips
            // the file.
            return mapper.readValue(text, ExternalisedExample::class.java)
        }

        /**
         * Reads every .json file of the given directories (relative ones are resolved against the
         * spec's directory) and of "<spec name>_examples" beside the spec. Files that are not
         * examples are skipped with a warning.
         */
        fun loadExternalisedExamples(specFile: File, exampleDirs: List<String>): List<ExternalisedExample> {
            // For /specs/orders.proto this is /specs/orders_examples.
            val defaultDir = File(specFile.absoluteFile.parentFile, "${specFile.nameWithoutExtension}_examples")
            // Canonical paths make a listed directory that is also the default, or one directory
            // written two ways, be read once; directories that do not exist are dropped instead of
            // failing.
            val dirs = (exampleDirs.map { resolveFilePath(specFile.absoluteFile, it) } + defaultDir)
                .map { it.canonicalFile }.distinct().filter { it.isDirectory }
            // Directories keep their listed order with the default last, and files are sorted by
            // name, so the output order is repeatable; a directory that cannot be listed yields
            // nothing.
            return dirs.flatMap { dir ->
                dir.listFiles().orEmpty().filter { it.isFile && it.extension == "json" }.sortedBy { it.name }.mapNotNull { file ->
                    runCatching { from(file.readText(), file.nameWithoutExtension) }
                        .onFailure { logWarning("Skipping example ${file.path}: ${it.message}") }
                        .getOrNull()
                }
            }
        }

        /**
         * The parameter order differs from the single-example overload, which receives specFile as
         * its specDir.
         */
        fun toMessagePatterns(
            examples: List<ExternalisedExample>,
            services: List<GrpcService>,
            specFile: File
        ): List<MessagePattern> = examples.flatMap { toMessagePatterns(it, specFile, services) }

        /**
         * The request and response message patterns of the example's rpc, each carrying the
         * example; empty when the spec has no such rpc.
         */
        fun toMessagePatterns(
            example: ExternalisedExample,
            specDir: File,
            services: List<GrpcService>
        ): List<MessagePattern> {
            // An unknown rpc adds no patterns and only logs, so the other examples still load.
            val rpc = findRpc(example, services) ?: return emptyList<MessagePattern>().also {
                logWarning("Example ${example.exampleName} names '${example.fullMethodName}', which is not in ${specDir.path}")
            }
            return listOf(
                rpc.requestType.copy(example = ExampleDetails(ExampleKind.REQUEST_EXAMPLE, example.fullMethodName, example.request, example.request, example.exampleName)),
                rpc.responseType.copy(example = ExampleDetails(ExampleKind.RESPONSE_EXAMPLE, example.fullMethodName, example.response, example.request, example.exampleName)),
            )
        }

        /**
         * Returns a failure at once when no rpc matches; otherwise both sides are checked and
         * merged, so a bad request does not hide a bad response, and breadCrumb names the failing
         * side.
         */
        fun validate(example: ExternalisedExample, services: List<GrpcService>, file: File): Result {
            val rpc = findRpc(example, services)
                ?: return Result.Failure("No gRPC method '${example.fullMethodName}' found in '${file.path}'")
            return Result.fromResults(
                listOf(
                    matches(rpc.requestType, example.request, rpc).breadCrumb("REQUEST"),
                    matches(rpc.responseType, example.response, rpc).breadCrumb("RESPONSE"),
                )
            )
        }

        private fun matches(message: MessagePattern, json: String, rpc: RpcContract): Result =
            try {
                // The JSON is parsed with the rpc's resolver, and the parsed value is matched
                // against the same pattern; a ContractException from either step becomes a failure
                // result.
                message.pattern.matches(message.pattern.parse(json, rpc.resolver), rpc.resolver)
            } catch (e: ContractException) {
                e.failure()
            }

        /**
         * Compares "package.Service/Rpc", e.g. "shop.Orders/Create", exactly and case-sensitively;
         * the first service holding a match wins.
         */
        private fun findRpc(example: ExternalisedExample, services: List<GrpcService>): RpcContract? =
            services.firstNotNullOfOrNull { service ->
                service.rpcs.firstOrNull { "${service.packageName}.${service.serviceName}/${it.name}" == example.fullMethodName }
            }
    }
}
