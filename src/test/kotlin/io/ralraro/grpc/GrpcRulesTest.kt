/*
 * Checks three things about gRPC specs. First, whether an externalised example validates against a
 * proto3 spec's validate.rules options, required flag and repeated fields. Second, that the mock
 * builds a reply from the spec when no example matches. Third, that backward compatibility accepts
 * an added reply field but rejects a retyped one. Each validation case writes the spec into the
 * JUnit temporary directory, loads its services with ProtoSpec and passes both to
 * ExternalisedExample.validate. The mock case starts a stub server on a free port and shuts it
 * down in finally.
 */
package io.ralraro.grpc

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.grpc.backwardcompat.GrpcBackwardCompatibilityCommand
import io.ralraro.grpc.client.GrpcClient
import io.ralraro.grpc.command.config.GrpcMockConfig
import io.ralraro.grpc.descriptor.ProtoDescriptors
import io.ralraro.grpc.example.ExternalisedExample
import io.ralraro.grpc.feature.GrpcFeature
import io.ralraro.grpc.proto2.ProtoSpec
import io.ralraro.grpc.stub.GrpcStub
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class GrpcRulesTest {
    /**
     * The shared spec sets these rules: code needs at least 2 characters, count must be above 5,
     * owner is required and tags is repeated. The double-field case replaces the count line by its
     * exact text, so that line must stay as written.
     */
    private val rulesProto = """
        syntax = "proto3";
        package shop;
        service Items { rpc Put (Item) returns (Item); }
        message Item {
          string code = 1 [(validate.rules).string.min_len = 2];
          int32 count = 2 [(validate.rules).int32.gt = 5];
          string owner = 3 [(validate.rules).required = true];
          repeated string tags = 4;
        }
    """.trimIndent()

    /**
     * Wraps the given item JSON in an example for shop.Items/Put. The other arguments stay fixed,
     * so only item varies between cases.
     */
    private fun itemExample(item: String) =
        ExternalisedExample("shop.Items/Put", item, """{"owner": "x"}""", "item")

    @Test
    fun `field validation options, required fields and repeated fields become rules of the message`(@TempDir dir: File) {
        val proto = dir.resolve("items.proto").apply { writeText(rulesProto) }
        val services = ProtoSpec.loadServices(proto)
        // Reduces each validation to whether it succeeded, so every case below reads as one
        // boolean.
        fun valid(item: String) = ExternalisedExample.validate(itemExample(item), services, proto).isSuccess()

        // Passes every rule: code has 2 characters, 6 is above 5, owner is present and tags is an
        // array.
        assertTrue(valid("""{"code": "ab", "count": 6, "owner": "x", "tags": ["a"]}"""))
        assertFalse(valid("""{"code": "a", "count": 6, "owner": "x"}"""), "min_len")
        // gt is strict, so a count of 5 fails because 5 > 5 is false.
        assertFalse(valid("""{"code": "ab", "count": 5, "owner": "x"}"""), "gt is exclusive")
        assertFalse(valid("""{"code": "ab", "count": 6}"""), "required")
        // tags is given as a plain string instead of an array, which a repeated field does not
        // accept.
        assertFalse(valid("""{"owner": "x", "tags": "a"}"""), "repeated")
    }

    @Test
    fun `a strict lower bound on a double field admits fractions just above it`(@TempDir dir: File) {
        val proto = dir.resolve("items.proto").apply {
            // Swaps the int32 count line for a double weight that must be above 0. If the original
            // line's text differs, replace changes nothing.
            writeText(rulesProto.replace("int32 count = 2 [(validate.rules).int32.gt = 5];", "double weight = 2 [(validate.rules).double.gt = 0];"))
        }
        fun valid(item: String) = ExternalisedExample.validate(itemExample(item), ProtoSpec.loadServices(proto), proto).isSuccess()

        // 0.5 lies just above the exclusive bound 0 and passes; 0 sits on the bound and fails.
        assertTrue(valid("""{"code": "ab", "weight": 0.5, "owner": "x"}"""))
        assertFalse(valid("""{"code": "ab", "weight": 0, "owner": "x"}"""), "gt is exclusive")
    }

    @Test
    fun `an example naming a method the spec lacks fails validation`(@TempDir dir: File) {
        val proto = dir.resolve("items.proto").apply { writeText(rulesProto) }
        // shop.Items declares only Put, so Remove is a method the spec lacks.
        val example = ExternalisedExample("shop.Items/Remove", "{}", "{}", "remove")

        val result = ExternalisedExample.validate(example, ProtoSpec.loadServices(proto), proto)

        assertFalse(result.isSuccess())
        // The report must name the missing method; the report text also serves as the assertion
        // message.
        assertTrue(result.reportString().contains("shop.Items/Remove"), result.reportString())
    }

    @Test
    fun `the mock answers a request that matches no example from the spec instead of the example`(@TempDir dir: File) {
        val proto = specIn(dir)
        val feature = featureOf(proto, GrpcMockConfig())
        val pb = pbOf(proto)
        val port = freePort()
        // The stub receives the feature and a map from the loaded descriptor set to the path it
        // was read from.
        val stub = GrpcStub(port, listOf(feature), mapOf(ProtoDescriptors.loadDescriptorSet(pb.path) to pb.path), RalraroConfig())
        val server = serveBehindLicenceCheck(stub, listOf(feature), pb, port)
        try {
            // Request id 11 matches no example. The reply must therefore be built from the spec
            // with exactly the three reply fields, and item must differ from the example's book.
            val reply = GrpcClient.with(loopback, port, 5000)
                .sendRequest(pb.path, "OrderRequest", "OrderReply", "shop.OrderService/GetOrder", """{"id": 11}""")
            val body = ObjectMapper().readValue(reply, Map::class.java)

            assertEquals(setOf("id", "item", "status"), body.keys)
            assertNotEquals("book", body["item"])
        } finally {
            // shutdownNow followed by awaitTermination frees the port even when an assertion
            // fails.
            server.shutdownNow().awaitTermination()
        }
    }

    @Test
    fun `a field added to a reply is backward compatible, a changed field type is not`(@TempDir dir: File) {
        val old = specIn(dir.resolve("old"))
        // Writes a changed copy of a spec as name.proto in dir, using the old spec as the base
        // unless from is given.
        fun changed(name: String, from: File = old, change: (String) -> String) =
            dir.resolve("$name.proto").apply { writeText(change(from.readText())) }
        // Inserts genre = 4 after status. The match includes the two-space indent and the newline,
        // so the spec must use exactly that layout.
        val addGenre = { text: String -> text.replace("  Status status = 3;\n", "  Status status = 3;\n  string genre = 4;\n") }
        val added = changed("added", change = addGenre)
        // item keeps its number 2 but changes from string to int32, which is the breaking case.
        val retyped = changed("retyped") { it.replace("  string item = 2;", "  int32 item = 2;") }
        // A reply with a oneof: an option doesn't take another option's key as one it doesn't declare.
        val oneOf = changed("oneof") { it.replace("  string item = 2;", "  oneof what { string item = 2; string gift = 5; }") }
        // These variants repeat the add and retype cases with the oneof spec as their base, so it
        // is gift that changes type here.
        val oneOfAdded = changed("oneof_added", oneOf, addGenre)
        val oneOfRetyped = changed("oneof_retyped", oneOf) { it.replace("string gift", "int32 gift") }

        // Under the test profile the command registers no shutdown tasks; the check runs after the licence check.
        System.setProperty("isTestProfile", "true")
        // Clearing the property in finally keeps it from reaching other tests, even if the
        // constructor throws.
        val command = try { GrpcBackwardCompatibilityCommand() } finally { System.clearProperty("isTestProfile") }
        // Runs the findIncompatibleResults step for each scenario of the base spec against the new
        // feature and gathers every result.
        fun check(new: File, from: File = old): List<Result> {
            val newFeature = command.getFeatureFromSpecPath(new.path) as GrpcFeature
            @Suppress("UNCHECKED_CAST")
            return (command.getFeatureFromSpecPath(from.path) as GrpcFeature).scenarios.flatMap { command.step("findIncompatibleResults", newFeature, it) as List<Result> }
        }

        // Each addition is compared with its own base and must produce no failure; on failure the
        // joined reports appear as the message.
        val addedResults = check(added) + check(oneOfAdded, oneOf)
        assertTrue(addedResults.all { it.isSuccess() }, addedResults.joinToString { it.reportString() })
        assertFalse(check(retyped).all { it.isSuccess() })
        assertFalse(check(oneOfRetyped, oneOf).all { it.isSuccess() })
    }
}
