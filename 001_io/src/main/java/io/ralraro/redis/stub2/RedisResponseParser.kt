/*
 * Turns a stub's JSON reply body into a RedisCommand by choosing a parser from the reply's type
 * name. Each parser deserializes the body with Gson into a matching response class. An unknown
 * type goes to the object parser. When the JSON shape does not fit, the string and array parsers
 * fall back to a generic ValueResponse built with a fourth true argument. The isRandom flag and
 * the original request are carried unchanged into each RedisCommand.
 */
package io.ralraro.redis.stub2

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.ToNumberPolicy
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.redis.response.ArrayResponse
import io.ralraro.redis.response.RalraroAtomResponse as AtomResponse
import io.ralraro.redis.response.CommandRequest
import io.ralraro.redis.response.RalraroErrorResponse as ErrorResponse
import io.ralraro.redis.response.ListResponse
import io.ralraro.redis.response.RedisCommand
import io.ralraro.redis.response.RalraroStringResponse as StringResponse
import io.ralraro.redis.response.ValueResponse

private var gson = Gson()
/**
 * Array values are read as untyped objects; LONG_OR_DOUBLE makes whole numbers come back as Long,
 * so 5 is written back as 5 rather than 5.0.
 */
private val arrayGson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
private val stringParser = ::parseString
private val arrayParser = ::parseArray
private val objectParser = ::parseObject
private val fallbackParser = ::parseFallback
private val okParser = ::parseOk
private val errorParser = ::parseError

/**
 * long shares the string parser, and null shares the ok parser, so both are read as an atom
 * response.
 */
private var parsers: Map<String, (body: String?, isRandom: Boolean, request: CommandRequest) -> RedisCommand> = mapOf(
    "string" to stringParser,
    "long" to stringParser,
    "array" to arrayParser,
    "error" to errorParser,
    "ok" to okParser,
    "null" to okParser,
)

fun parse(type: String, body: String?, isRandom: Boolean, request: CommandRequest): RedisCommand {
    // The lookup uses the exact type text, so "string" matches but "String" goes to parseObject.
    val parser = parsers[type]
    return if (parser != null) {
        parser(body, isRandom, request) ?: objectParser(body, isRandom, request)
    } else {
        objectParser(body, isRandom, request)
    }
}

private fun parseString(body: String?, isRandom: Boolean, request: CommandRequest): RedisCommand {
    return try {
        // Gson throws JsonSyntaxException when value is an array or object rather than a string,
        // which moves control to the catch.
        val redisResponse = gson.fromJson(body, StringResponse::class.java)!!
        RedisCommand(redisResponse, isRandom, request)
    } catch (e: JsonSyntaxException) {
        // The value is not a plain string, so keep its JSON text as the string value
        try {
            val json = body?.let { parsedJSON(body) }
            val value = (json as JSONObjectValue).jsonObject["value"]!!.toString()
            RedisCommand(StringResponse(type = "string", value = value), isRandom, request)
        } catch (e: Throwable) {
            // When the body is not a JSON object or has no value key, the fallback reads it as a
            // generic ValueResponse.
            fallbackParser(body, isRandom, request)
        }
    }
}

private fun parseArray(body: String?, isRandom: Boolean, request: CommandRequest): RedisCommand {
    return try {
        val redisResponse = arrayGson.fromJson(body, ArrayResponse::class.java)
        // Non-string values are written back as JSON text, so number 3 becomes "3" and an object
        // becomes its JSON; strings are kept as they are.
        val listResponse = redisResponse.values.map { value ->
            val stringValue = if (value.value !is String) ObjectMapper().writeValueAsString(value.value) else value.value.toString()
            StringResponse(value = stringValue, type = "string")
        }
        // ListResponse is filled through its mutable items and type properties after construction.
        val resp = ListResponse()
        resp.items = listResponse.toTypedArray()
        resp.type = "array"

        RedisCommand(resp, isRandom, request)
    } catch (e: JsonSyntaxException) {
        fallbackParser(body, isRandom, request)
    }
}

private fun parseObject(body: String?, isRandom: Boolean, request: CommandRequest): RedisCommand {
    // Used for unknown types; the !! throws NullPointerException when Gson yields null, as it does
    // for a null body.
    val redisResponse = gson.fromJson(body, ValueResponse::class.java)!!
    return RedisCommand(redisResponse, isRandom, request)
}

private fun parseFallback(body: String?, isRandom: Boolean, request: CommandRequest): RedisCommand {
    val redisResponse = gson.fromJson(body, ValueResponse::class.java)!!
    // This reads the body the same way as parseObject; the only difference is that it passes true
    // as the fourth RedisCommand argument.
    return RedisCommand(redisResponse, isRandom, request, true)
}

private fun parseOk(body: String?, isRandom: Boolean, request: CommandRequest): RedisCommand {
    val redisResponse = gson.fromJson(body, AtomResponse::class.java)!!
    return RedisCommand(redisResponse, isRandom, request)
}

private fun parseError(body: String?, isRandom: Boolean, request: CommandRequest): RedisCommand {
    val redisResponse = gson.fromJson(body, ErrorResponse::class.java)!!
    return RedisCommand(redisResponse, isRandom, request)
}
