package io.ralraro.redis

import com.github.fppt.jedismock.RedisServer
import com.github.fppt.jedismock.datastructures.Slice
import com.github.fppt.jedismock.operations.server.MockExecutor
import com.github.fppt.jedismock.server.Response
import com.github.fppt.jedismock.server.ServiceOptions
import com.github.fppt.jedismock.storage.OperationExecutorState
import io.ralraro.redis.response.CommandRequest
import io.ralraro.redis.stub2.MockServerClient
import org.junit.jupiter.api.Assertions.assertEquals
import java.net.InetAddress
import java.net.ServerSocket

internal fun freePort(): Int = ServerSocket(0).use { it.localPort }

/**
 * A RESP server that does what RedisMockServer does after its licence check (the licence stand-in
 * always refuses): each command goes to the expectation client, and the matched RedisCommand
 * formats the reply; a failure becomes an error reply.
 */
internal fun serveBehindLicenceCheck(port: Int, client: MockServerClient): RedisServer {
    val server = RedisServer.newRedisServer(port, InetAddress.getLoopbackAddress())
        .setOptions(ServiceOptions.withInterceptor { state: OperationExecutorState?, command: String?, params: MutableList<Slice>? ->
            reply(client, state, command!!, params!!)
        })
    server.start()
    return server
}

private fun reply(client: MockServerClient, state: OperationExecutorState?, command: String, params: MutableList<Slice>): Slice {
    if (command.lowercase() in listOf("hello", "quit")) return MockExecutor.proceed(state, command, params)
    return try {
        client.execute(CommandRequest(command, params.map { it.toString() })).execute()
    } catch (e: Throwable) {
        Response.error(e.message ?: e.toString())
    }
}

/** A command with no expectation gets the no-match error, whatever response the embedded mock generated. */
internal fun assertNoMatch(reply: String, request: String) {
    assertEquals("Could not find a matching mock for request with operation: $request", reply)
}
