/*
 * Renders a RedisCommand as a Redis protocol reply Slice, with one function per response type
 * name. The formatters map covers six types, while three public formatters outside it build error
 * replies. Those error replies cover unsupported types, type mismatches and requests with no
 * matching mock. Scalar replies come from rawValue and array replies from arguments.
 */
package io.ralraro.redis.mockserver

import com.github.fppt.jedismock.datastructures.Slice
import com.github.fppt.jedismock.server.Response
import io.ralraro.redis.response.RedisCommand

private val stringFormatter = ::formatString
private val longFormatter = ::formatLong
private val arrayFormatter = ::formatArray
private val okFormatter = ::formatOk
private val nullFormatter = ::formatNull
private val errorFormatter = ::formatError
val unsupportedTypeFormatter = ::formatUnsupportedType
val unexpectedTypeFormatter = ::formatUnexpectedType
val noMatchFormatter = ::formatNoMatch

/**
 * Keys match the type names the parsers accept; for example "null" maps to Response.NULL and "ok"
 * to Response.OK.
 */
var formatters: Map<String, (command: RedisCommand) -> Slice> = mapOf(
    "string" to stringFormatter,
    "long" to longFormatter,
    "array" to arrayFormatter,
    "ok" to okFormatter,
    "null" to nullFormatter,
    "error" to errorFormatter,
)

private fun formatString(command: RedisCommand): Slice {
    return Response.bulkString(Slice.create(command.rawValue))
}

private fun formatLong(command: RedisCommand): Slice {
    // toLong throws NumberFormatException unless rawValue is a whole number: "12" gives integer
    // 12, while "1.5" throws.
    return Response.integer(command.rawValue.toLong())
}

private fun formatArray(command: RedisCommand): Slice {
    // Each argument becomes its own bulk string, so arguments ["a", "b"] reply as a two-element
    // array.
    return Response.array(command.arguments.map { value -> Response.bulkString(Slice.create(value)) })
}

private fun formatOk(command: RedisCommand): Slice {
    return Response.OK
}

private fun formatNull(command: RedisCommand): Slice {
    return Response.NULL
}

private fun formatError(command: RedisCommand): Slice {
    return Response.error(command.rawValue)
}

private fun formatUnsupportedType(command: RedisCommand): Slice {
    return Response.error("The response type: ${command.commandName} is not supported. Response received: ${command.rawValue}")
}

private fun formatUnexpectedType(command: RedisCommand): Slice {
    return Response.error("The response type expected was: ${command.commandName} but the response received is: ${command.rawValue}")
}

private fun formatNoMatch(command: RedisCommand): Slice {
    // joinToString separates params with ", ", so operation get with params [k1, k2] reports
    // params: k1, k2.
    return Response.error("Could not find a matching mock for request with operation: ${command.request.operation} with params: ${command.request.params.joinToString()}")
}
