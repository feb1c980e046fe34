package io.ralraro.redis.internal.client.mock.expectation.command.builder

/**
 * Builds an expectation answering a command with a string. The key is the command's operation
 * (e.g. get) and the values are its params (e.g. the Redis key).
 *
 * The text is placed into the JSON as given, so a value holding double quotes must be escaped
 * first (RedisClient.sendQuoted does that).
 */
class RedisCommandBuilder {
    private lateinit var key: String
    private lateinit var values: Array<String>
    private lateinit var value: String

    fun withKey(key: String): RedisCommandBuilder {
        this.key = key
        return this
    }

    fun withValues(values: Array<String>): RedisCommandBuilder {
        this.values = values
        return this
    }

    fun withValue(value: String): RedisCommandBuilder {
        this.value = value
        return this
    }

    fun build(): String = redisExpectation(key, values, """{"type": "string", "value": "$value"}""")
}

/**
 * The expectation format of the embedded mock: a JSON POST to /redis whose body holds the
 * operation and its params, answered with the given response body.
 */
internal fun redisExpectation(operation: String, params: Array<String>, responseBody: String): String {
    val paramsJson = params.joinToString(", ") { "\"$it\"" }
    return """{"http-request": {"method": "POST", "path": "/redis", "headers": {"Content-Type": "application/json"}, "body": {"operation": "$operation", "params": [$paramsJson]}}, "http-response": {"status": 200, "body": $responseBody}}"""
}
