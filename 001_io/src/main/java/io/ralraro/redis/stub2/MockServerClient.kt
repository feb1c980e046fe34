/*
 * Backend that RedisMockServer asks for replies: it takes expectations, answers each command
 * request and can be closed.
 */
package io.ralraro.redis.stub2

import io.ralraro.redis.response.CommandRequest
import io.ralraro.redis.response.RedisCommand

interface MockServerClient {
    fun setExpectation(expectation: String)
    fun execute(request: CommandRequest): RedisCommand
    fun close()
}
