/*
 * Acts as a MockServerClient by running an in-process HTTP contract stub built from an inline
 * OpenAPI spec with a single POST /redis operation. Construction picks a free local port and then
 * creates the stub on it. setExpectation forwards expectation text to the stub, and close shuts it
 * down. execute posts each Redis command as JSON and parses the reply's type and value into a
 * RedisCommand. The spec limits reply types to string, long, array, ok, null and error, with value
 * being either a string or a list of type/value objects.
 */
package io.ralraro.redis.stub2

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.StringValue
import io.ralraro.redis.response.CommandRequest
import io.ralraro.redis.response.RalraroAtomResponse
import io.ralraro.redis.response.RedisCommand
import io.ralraro.stub.ContractStub
import io.ralraro.stub.HttpStub
import java.io.IOException
import java.net.ServerSocket

class EmbeddedMockServer : MockServerClient {
    private var stub: ContractStub
    private val host = "localhost"
    private var port: Int

    init {
        // The request body schema requires operation and params, which is the shape execute posts;
        // the response schema's type enum matches the keys the parser map knows.
        val feature = OpenApiSpecification
            .fromYAML("""openapi: 3.0.1
info:
  title: New Feature
  version: "1"
paths:
  /redis:
    post:
      summary: New scenario
      parameters: []
      requestBody:
        content:
          application/json:
            schema:
              ${"$"}ref: '#/components/schemas/Redis_RequestBody'
      responses:
        "200":
          description: New scenario
          content:
            application/json:
              schema:
                ${"$"}ref: '#/components/schemas/Redis_ResponseBody'
components:
  schemas:
    ListOfValues:
      type: array
      items:
        ${"$"}ref: '#/components/schemas/Value'
    Value:
      type: object
      required:
      - type
      - value
      properties:
        type:
          type: string
        value:
          type: string
    Redis_RequestBody:
      required:
        - operation
        - params
      properties:
        operation:
          type: string
        params:
          type: array
          items:
            type: string
    Redis_ResponseBody:
      required:
        - type
      properties:
        type:
          type: string
          enum:
            - string
            - long
            - array
            - ok
            - "null"
            - error
        value:
          oneOf:
            - ${"$"}ref: '#/components/schemas/ListOfValues'
            - type: string
""", "")
            .toFeature()
        // The port must be chosen before the stub is built, since HttpStub takes it as an
        // argument.
        port = findFreePort()
        stub = HttpStub(feature, host = host, port = port, log = { msg -> consoleLog(msg) })
        println("Ralraro mock server started at http://$host:$port")
    }

    override fun setExpectation(expectation: String) {
        stub.setExpectation(expectation)
    }

    override fun execute(request: CommandRequest): RedisCommand {
        val headers = mapOf("Content-Type" to "application/json")
        // A new ObjectMapper per call turns the request into the JSON body the /redis schema
        // expects, for example operation get with params [k].
        val requestBody = ObjectMapper().writeValueAsString(request)
        val httpRequest = HttpRequest("POST", "/redis", headers = headers, body = StringValue(requestBody))
        val httpResponse = stub.client.execute(httpRequest)
        // A generated (random) body means no expectation matched; it is not parsed, since it may
        // not fit its type, and the command gives the no-match reply.
        if (isRandomResponse(httpResponse)) return RedisCommand(RalraroAtomResponse("error"), true, request)
        // Reaching here the response is not random, so the isRandom argument passed is always
        // false; the type is read first to pick the parser, and the whole body is passed on.
        return parse(
            extractType(httpResponse.body.toStringLiteral()),
            httpResponse.body.toStringLiteral(),
            isRandomResponse(httpResponse),
            request
        )
    }

    override fun close() {
        stub.close()
    }

    private fun extractType(body: String?): String {
        // A null body gives an empty type, which parse does not find in its map and so hands to
        // the object parser; a body without a type key throws NullPointerException.
        return body?.let {
            val json = parsedJSONObject(body).jsonObject
            (json["type"]!!).toStringLiteral()
        }.orEmpty()
    }

    private fun isRandomResponse(httpResponse: HttpResponse): Boolean {
        // A missing header gives an empty string, so only the exact value random counts.
        return httpResponse.headers["X-Ralraro-Type"].orEmpty() == "random"
    }

    private fun findFreePort(): Int {
        var port = 0
        try {
            // Port 0 lets the operating system pick any free port; the socket closes when use
            // ends, so the number is free again for the stub.
            ServerSocket(0).use { socket ->
                socket.reuseAddress = true
                port = socket.localPort
            }
        } catch (e: IOException) {
            // Ignore
        }
        // The port stays 0 when opening the socket failed, which leads to the exception below.
        if (port > 0) {
            return port
        }
        throw RuntimeException("Could not find a free port")
    }
}
