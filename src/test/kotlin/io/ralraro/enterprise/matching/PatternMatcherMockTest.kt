/*
 * Checks the $match and $repeat matchers of example values in two ways. End to end, it starts a
 * stub on a free port from a copied pets.yaml and posts requests that do or do not satisfy the
 * example's matcher. Directly, it parses matcher strings with Matcher.findValueMatch and runs
 * ExactMatcherEngine on expected and actual JSON values. The last test drives PatternStubMatcher
 * by hand: match, then utilize, then match again.
 */
package io.ralraro.enterprise.matching

import application.StubCommand
import io.ralraro.core.BreadCrumb
import io.ralraro.core.HttpRequest
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpResponse.BodyHandlers

/** The HTTP mock's pattern matchers ($match(...) in example requests) and the rules they rest on. */
class PatternMatcherMockTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `mock answers from the example only when the request satisfies its matcher`() {
        // The whole matching resource directory is copied, so the stub finds its examples beside
        // pets.yaml.
        File(javaClass.getResource("/enterprise/matching/pets.yaml")!!.toURI()).parentFile.copyRecursively(dir)
        // The socket serves only to learn a free port and is closed at once.
        val port = ServerSocket(0).use { it.localPort }
        val mock = StubCommand().apply {
            contractPaths = listOf(dir.resolve("pets.yaml").path)
            host = "127.0.0.1"
            this.port = port
        }
        // call returns 0 once the stub has started, and the stub keeps serving until close in the
        // finally block.
        assertEquals(0, mock.call())
        try {
            fun post(name: String) = HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(URI("http://127.0.0.1:$port/pets"))
                    .header("Content-Type", "application/json")
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString("""{"name": "$name", "tag": "dog"}""")).build(),
                BodyHandlers.ofString()
            )
            val matched = post("fido")
            assertEquals(201, matched.statusCode())
            // Spaces are stripped so that the check holds whatever JSON spacing the stub uses.
            assertTrue(matched.body().replace(" ", "").contains("\"id\":7"), matched.body())
            // The regex [a-z]+ refuses upper case and digits, so the answer is generated from the spec.
            val unmatched = post("Fido9")
            assertEquals(201, unmatched.statusCode())
            // The header value random marks a response generated from the specification rather
            // than taken from the example.
            assertEquals("random", unmatched.headers().firstValue("X-Ralraro-Type").orElse(null))
        } finally {
            mock.close()
        }
    }

    private val context = MatcherContext(resolver = Resolver())

    /**
     * parse yields a HasValue holding the matcher, a HasFailure holding the reason, or null when
     * the text is no matcher.
     */
    private fun parse(text: String) = Matcher.findValueMatch(BreadCrumb("body.items"), StringValue(text), context)

    @Test
    fun `match arguments are parsed into matchers and bad combinations are refused`() {
        val composite = parse("\$match(minLength: 1, maxLength: 3)") as HasValue
        // minLength and maxLength together fold into one ArrayLengthMatcher inside the composite.
        assertTrue((composite.value as CompositeMatcher).matchers.single() is ArrayLengthMatcher)

        // The refusals below cover four rules: length excludes the range keys, the range must not
        // be inverted, lengths must be whole and non-negative, and count needs contains.
        assertTrue((parse("\$match(length: 2, minLength: 1)") as HasFailure).reportString()
            .contains("cannot combine 'length' with 'minLength'"))
        assertTrue((parse("\$match(minLength: 3, maxLength: 1)") as HasFailure).reportString()
            .contains("'minLength' to be less than or equal to 'maxLength'"))
        assertTrue((parse("\$match(minLength: 2.5)") as HasFailure).reportString()
            .contains("non-negative integer"))
        assertTrue((parse("\$match(count: 2)") as HasFailure).reportString()
            .contains("cannot use 'count' without 'contains'"))
        // A string that is not a keyed matcher is no matcher at all.
        assertEquals(null, parse("plain text"))
    }

    @Test
    fun `response values are checked against the matchers of the expected value`() {
        val engine = ExactMatcherEngine()
        // items expects at least two elements, and code expects a string matching the regex A
        // followed by digits.
        val expected = JSONObjectValue(mapOf("items" to StringValue("\$match(minLength: 2)"), "code" to StringValue("\$match(pattern: 'A[0-9]+')")))
        fun actual(items: Int, code: String) = JSONObjectValue(mapOf(
            "items" to JSONArrayValue(List(items) { NumberValue(it) }), "code" to StringValue(code)))

        // actual(2, "A12") satisfies both matchers; one item breaks minLength, and B12 breaks the
        // pattern.
        assertTrue(engine.matchResponseValue(expected, actual(2, "A12"), Resolver()).isSuccess())
        val short = engine.matchResponseValue(expected, actual(1, "A12"), Resolver())
        assertFalse(short.isSuccess())
        assertTrue(short.reportString().contains("at least 2"), short.reportString())
        assertFalse(engine.matchResponseValue(expected, actual(3, "B12"), Resolver()).isSuccess())
    }

    @Test
    fun `contains counts the array items that match its operand`() {
        val engine = ExactMatcherEngine()
        // contains takes a type operand in parentheses, and count asks for exactly that many
        // matching items.
        val expected = JSONObjectValue(mapOf("items" to StringValue("\$match(contains: (number), count: 2)")))
        fun items(vararg values: io.ralraro.core.value.Value) = JSONObjectValue(mapOf("items" to JSONArrayValue(values.toList())))

        // The list 1, "a", 2 holds two numbers and passes; without the 2 it holds one, and the
        // failure message gives that count.
        assertTrue(engine.matchResponseValue(expected, items(NumberValue(1), StringValue("a"), NumberValue(2)), Resolver()).isSuccess())
        val tooFew = engine.matchResponseValue(expected, items(NumberValue(1), StringValue("a")), Resolver())
        assertFalse(tooFew.isSuccess())
        assertTrue(tooFew.reportString().contains("expected exactly 2 array items to match (number), but found 1 match"), tooFew.reportString())
    }

    @Test
    fun `a transient stub with a repeat matcher stops matching once its count is used up`() {
        // The example body carries $repeat(times: 1) on name, and the stub is built around that
        // example.
        val example = HttpRequest("POST", "/pets", body = JSONObjectValue(mapOf("name" to StringValue("\$repeat(times: 1)"))))
        val stub = io.ralraro.stub.HttpStubData(
            requestType = io.ralraro.core.HttpRequestPattern(),
            response = io.ralraro.core.HttpResponse(200),
            resolver = Resolver(),
            scenario = io.ralraro.core.Scenario(),
            scenarioStub = io.ralraro.mock.ScenarioStub(request = example, stubToken = "token"),
        )
        val matcher = PatternStubMatcher(stub)
        val request = HttpRequest("POST", "/pets", body = JSONObjectValue(mapOf("name" to StringValue("fido"))))
        // The first request matches; utilize then returns false, and after it the same request no
        // longer matches.
        assertTrue(matcher.matches(request).isSuccess())
        assertFalse(matcher.utilize())
        assertFalse(matcher.matches(request).isSuccess())
    }
}
