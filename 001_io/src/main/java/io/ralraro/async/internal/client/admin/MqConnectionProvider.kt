/*
 * Builds IBM MQ client-mode JMS connection factories and started connections from a URL and a
 * loose property map. createConnectionFactory first resolves host, port and connection name, then
 * copies optional queue manager, channel, reconnect, SSL and credential settings onto the factory,
 * skipping blank or unparseable values. createConnection opens and starts a connection from such a
 * factory. The property helpers build the maps these methods read by merging admin properties with
 * producer or consumer properties.
 */
package io.ralraro.async.internal.client.admin

import com.ibm.mq.jakarta.jms.MQConnectionFactory
import com.ibm.msg.client.jakarta.wmq.WMQConstants
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import jakarta.jms.Connection
import jakarta.jms.ConnectionFactory
import java.net.URI

object MqConnectionProvider {

    fun createConnectionFactory(url: String, props: Map<String, Any>): ConnectionFactory {
        val factory = MQConnectionFactory()
        factory.transportType = WMQConstants.WMQ_CM_CLIENT
        resolveConnectionSettings(url, props).let { settings ->
            settings.host?.let { factory.setStringProperty(WMQConstants.WMQ_HOST_NAME, it) }
            settings.port?.let { factory.setIntProperty(WMQConstants.WMQ_PORT, it) }
            settings.connName?.let { factory.setStringProperty(WMQConstants.WMQ_CONNECTION_NAME_LIST, it) }
        }

        props["queueManager"]?.toString()?.takeIf { it.isNotBlank() }?.let {
            factory.setStringProperty(WMQConstants.WMQ_QUEUE_MANAGER, it)
        }
        props["channel"]?.toString()?.takeIf { it.isNotBlank() }?.let {
            factory.setStringProperty(WMQConstants.WMQ_CHANNEL, it)
        }

        (props["clientReconnectOptions"] ?: props["client.reconnect.options"])?.toString()?.toIntOrNull()?.let {
            // The camel-case key wins over the dotted key, and a value that is not an integer
            // leaves the setting unset without error.
            factory.setIntProperty(WMQConstants.WMQ_CLIENT_RECONNECT_OPTIONS, it)
        }
        (props["clientReconnectTimeout"] ?: props["client.reconnect.timeout"])?.toString()?.toIntOrNull()?.let {
            factory.setIntProperty(WMQConstants.WMQ_CLIENT_RECONNECT_TIMEOUT, it)
        }

        props["sslCipherSuite"]?.toString()?.takeIf { it.isNotBlank() }?.let {
            factory.setStringProperty(WMQConstants.WMQ_SSL_CIPHER_SUITE, it)
        }
        props["sslPeerName"]?.toString()?.takeIf { it.isNotBlank() }?.let {
            factory.setStringProperty(WMQConstants.WMQ_SSL_PEER_NAME, it)
        }
        // Only the exact strings "true" or "false" are accepted, so "TRUE" or "yes" leaves the
        // FIPS setting unset.
        props["sslFipsRequired"]?.toString()?.toBooleanStrictOrNull()?.let {
            factory.setBooleanProperty(WMQConstants.WMQ_SSL_FIPS_REQUIRED, it)
        }

        props["username"]?.toString()?.takeIf { it.isNotBlank() }?.let {
            factory.setStringProperty(WMQConstants.USERID, it)
        }
        // Unlike the username, the password is not filtered for blankness, so an empty string is
        // still set.
        props["password"]?.toString()?.let {
            factory.setStringProperty(WMQConstants.PASSWORD, it)
        }

        return factory
    }

    fun createConnection(factory: ConnectionFactory, props: Map<String, Any>): Connection {
        val username = props["username"]?.toString() ?: ""
        val password = props["password"]?.toString() ?: ""
        // The password, possibly empty, is passed only when the username is non-blank; otherwise
        // the no-argument call is used.
        val connection = if (username.isNotBlank()) {
            factory.createConnection(username, password)
        } else {
            factory.createConnection()
        }
        // JMS does not deliver incoming messages on a connection until it is started, so callers
        // receive it ready for consumers.
        connection.start()
        return connection
    }

    fun adminProperties(config: AsyncClientServerConfig): Map<String, Any> =
        config.adminProps

    fun producerProperties(config: AsyncClientServerConfig): Map<String, Any> =
        config.adminProps + config.clientProps.producerProps

    fun consumerProperties(config: AsyncClientServerConfig): Map<String, Any> =
        config.adminProps + config.clientProps.consumerProps

    private data class ConnectionSettings(
        val host: String?,
        val port: Int?,
        val connName: String?,
    )

    // An explicit connName takes precedence; otherwise host and port are derived from the URL.
    private fun resolveConnectionSettings(url: String, props: Map<String, Any>): ConnectionSettings {
        val connName = props["connName"]?.toString()?.trim()?.takeIf { it.isNotBlank() }
        if (connName != null) {
            val parsed = parseHostAndPort(connName)
            if (parsed != null) {
                // For connName "mq1(1414)", host is mq1, port is 1414 and connName is kept as
                // given.
                return ConnectionSettings(parsed.first, parsed.second, connName)
            }
            // A connName the pattern cannot parse, such as "mq1", is still passed through with no
            // host or port.
            return ConnectionSettings(null, null, connName)
        }

        val fallback = parseHostPortFallback(url)
        val inferredConnName = if (fallback.first != null && fallback.second != null) {
            "${fallback.first}(${fallback.second})"
        } else {
            null
        }
        return ConnectionSettings(fallback.first, fallback.second, inferredConnName)
    }

    private fun parseHostAndPort(connName: String): Pair<String, Int>? {
        val match = Regex("""^(.+)\((\d+)\)$""").matchEntire(connName.trim()) ?: return null
        val host = match.groupValues[1].trim()
        // toIntOrNull rejects digit strings too large for an Int, so no exception escapes.
        val port = match.groupValues[2].toIntOrNull() ?: return null
        return if (host.isBlank()) null else Pair(host, port)
    }

    private fun parseHostPortFallback(url: String): Pair<String?, Int?> {
        if (url.isBlank()) return Pair(null, null)

        runCatching { URI(url) }
            .getOrNull()
            ?.let { uri ->
                val host = uri.host?.takeIf { it.isNotBlank() }
                // URI reports -1 when no port is given, which this filter turns into null.
                val port = uri.port.takeIf { it > 0 }
                // "mq1:1414" parses as a URI with scheme mq1 and no host or port, so it falls
                // through to the manual split below.
                if (host != null || port != null) {
                    return Pair(host, port)
                }
            }

        // Not a usable URI: split a plain "host:port" string at the last colon.
        val stripped = url.removePrefix("tcp://").removePrefix("//")
        val lastColon = stripped.lastIndexOf(':')
        if (lastColon <= 0) {
            // Without a usable colon, the whole string is taken as the host, e.g. "mq1" gives host
            // mq1 and no port.
            return Pair(stripped.takeIf { it.isNotBlank() }, null)
        }
        val host = stripped.substring(0, lastColon).takeIf { it.isNotBlank() }
        // A non-numeric suffix, as in "mq1:abc", yields a null port but keeps the host.
        val port = stripped.substring(lastColon + 1).toIntOrNull()
        return Pair(host, port)
    }
}
