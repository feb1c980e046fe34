/*
 * Picks AWS credentials and quiets AWS SDK logging for a client. createCredentialsProvider reads
 * keys from the config's admin properties and otherwise falls back to the SDK's default provider
 * chain, while configureAwsLogging raises SDK log thresholds through system properties and
 * java.util.logging.
 */
package io.ralraro.async.internal.client.messaging

import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import java.util.logging.Level
import java.util.logging.Logger
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider

internal object AwsClientSupport {
    fun createCredentialsProvider(config: AsyncClientServerConfig): AwsCredentialsProvider {
        val adminProps = config.adminProps
        val accessKeyId = adminProps["aws.access.key.id"] as? String
        val secretAccessKey = adminProps["aws.secret.access.key"] as? String
        // Static credentials are used only when both keys are non-blank strings; a missing key, a
        // non-String value or a blank one leads to DefaultCredentialsProvider.
        return if (accessKeyId.isNullOrBlank() || secretAccessKey.isNullOrBlank()) {
            DefaultCredentialsProvider.create()
        } else {
            StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId, secretAccessKey))
        }
    }

    fun configureAwsLogging(serviceName: String, verboseLogging: Boolean) {
        // Verbose mode leaves every logging setting as it was.
        if (verboseLogging) return

        System.setProperty("org.slf4j.simpleLogger.log.software.amazon.awssdk", "ERROR")
        System.setProperty("org.slf4j.simpleLogger.log.software.amazon.awssdk.request", "ERROR")
        System.setProperty("org.slf4j.simpleLogger.log.software.amazon.awssdk.services.$serviceName", "ERROR")
        System.setProperty("aws.crt.debugnative", "false")

        try {
            Logger.getLogger("software.amazon.awssdk").level = Level.SEVERE
        } catch (_: Exception) {
            // Ignore
        }
    }
}
