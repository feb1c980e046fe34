/*
 * Reads a single secret from a HashiCorp Vault KV engine over HTTP and returns it as a VaultResult
 * instead of throwing. resolve checks the configuration, takes the token from the environment map
 * and normalizes the mount and key. It then opens a session bound to baseUrl. readSecret first
 * settles a SecretLocation (mount, path below it, KV version), either from configuration or by
 * asking Vault's mount-discovery endpoint, and then issues one GET through the matching KV
 * endpoint. HTTP statuses, malformed bodies and transport exceptions are all turned into
 * VaultFailure values.
 */
package io.ralraro.arazzo.internal.vault2

import com.fasterxml.jackson.annotation.JsonProperty
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ralraro.arazzo.internal.client.Outcome
import io.ralraro.arazzo.internal.client.Session
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.arazzo.internal.vault.SecretSource
import io.ralraro.arazzo.internal.vault.VaultResult
import io.ralraro.arazzo.internal.vault.VaultResult.VaultFailure
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * Constructor properties are bound from the JSON keys named in the annotations. When no
 * environment is given, the process environment read at construction is used, and the token is
 * looked up there under the name in tokenKey.
 */
class VaultSecretSource(
    @param:JsonProperty("url") @field:JsonProperty("url") val baseUrl: String,
    @param:JsonProperty("version") @field:JsonProperty("version") val kvVersion: Int? = null,
    @param:JsonProperty("mount") @field:JsonProperty("mount") val mount: String? = null,
    @param:JsonProperty("namespace") @field:JsonProperty("namespace") val namespace: String? = null,
    @param:JsonProperty("tokenKey") @field:JsonProperty("tokenKey") val tokenKey: ConfigValue<String> = ConfigValue.Default("VAULT_TOKEN"),
    @param:JsonProperty("environment") @field:JsonProperty("environment") val environment: ConfigValue<Map<String, String>> = ConfigValue.Default(System.getenv()),
) : SecretSource {

    override fun resolve(key: String, session2: Session): VaultResult<Value> {
        // validate runs first, so a bad configuration is reported as a ConfigurationFailure
        // carrying its message and no request is sent.
        val configurationError = validate().takeIf { it is Result.Failure }
        if (configurationError is Result.Failure) return VaultFailure.ConfigurationFailure(configurationError.message)

        val envName = tokenKey.value
        // A token that is present but blank is treated the same as a missing one.
        val token = environment.value[envName]?.takeIf { it.isNotBlank() }
            ?: return VaultFailure.ConfigurationFailure("HashiCorp Vault token environment variable '$envName' is not set")

        // Leading and trailing slashes are stripped, so a key "/secret/app/" becomes "secret/app".
        // A mount that trims to nothing becomes null here and falls back to discovery by key path.
        val normalizedMount = mount?.trim('/')?.takeIf { it.isNotBlank() }
        val secretKey = key.trim('/').takeIf { it.isNotBlank() } ?: return VaultFailure.ConfigurationFailure("HashiCorp Vault secret key must not be blank")
        // The base-URL session is used only for this one read and is closed when readSecret
        // returns, whether it succeeds or fails.
        return session2.withBaseUrl(baseUrl).use { session -> readSecret(session, token, normalizedMount, secretKey) }
    }

    private fun readSecret(
        session2: Session,
        token: String,
        mount: String?,
        secretKey: String,
    ): VaultResult<Value> {
        val location = resolveLocation(session2, token, mount, secretKey)
        if (location is VaultFailure) return location
        // Only narrows the type for the compiler, since the failure case has already returned.
        require(location is VaultResult.Success)
        val value = location.value

        return when (
            val outcome =
                session2.execute(
                    request = buildRequest(selectKvEngine(value.version).buildPath(value.mount, value.secretPath), token),
                    name = "Vault (HashiCorp)",
                )
        ) {
            is Outcome.Response -> {
                // At this stage a 404 means the secret itself is missing and is reported with the
                // normalized key. Other non-2xx statuses are mapped by checkStatus.
                checkStatus(outcome.response, notFound = VaultFailure.SecretNotFound(secretKey))?.let { failure -> return failure }
                // Both a non-object body and a body without the engine's expected data field
                // become the same missing-data failure.
                val json = parseJsonBody(outcome.response) ?: return missingDataError()
                VaultResult.Success(selectKvEngine(value.version).extractData(json) ?: return missingDataError())
            }

            is Outcome.TransportFailure -> toFailure(outcome)
        }
    }

    // Without a configured mount, the mount is discovered from the secret key itself.
    private fun resolveLocation(
        session2: Session,
        token: String,
        mount: String?,
        secretKey: String,
    ): VaultResult<SecretLocation> {
        // With no mount, discovery runs on the key itself. With a mount but no version, discovery
        // runs on the mount to learn its version. With both set, no discovery request is made.
        return when {
            mount == null -> resolveByPath(session2, token, secretKey)
            kvVersion == null -> resolveWithMountDiscovery(session2, token, mount, secretKey)
            else -> locationForVersion(mount, secretKey, kvVersion)
        }
    }

    /**
     * resolve has already rejected versions outside 1..2 through validate, so on that path this
     * normally succeeds.
     */
    private fun locationForVersion(
        mount: String,
        secretKey: String,
        version: Int,
    ): VaultResult<SecretLocation> =
        KvVersion.fromValue(version)?.let { kvVersion ->
            VaultResult.Success(SecretLocation(mount, secretKey, kvVersion))
        } ?: VaultFailure.ConfigurationFailure("HashiCorp Vault KV version must be 1 or 2")

    private fun resolveWithMountDiscovery(
        session2: Session,
        token: String,
        mount: String,
        secretKey: String,
    ): VaultResult<SecretLocation> {
        return when (val discovered = discoverMount(session2, token, mount)) {
            is VaultResult.Success -> {
                // Both sides are slash-trimmed. A configured "secret" matches a reported
                // "secret/", but a configured "kv/team" fails if Vault reports the mount as "kv".
                if (discovered.value.path != mount) {
                    return VaultFailure.InvalidResponse("Vault mount discovery returned a different mount path")
                }
                VaultResult.Success(SecretLocation(mount, secretKey, discovered.value.version))
            }
            is VaultFailure -> discovered
        }
    }

    private fun resolveByPath(
        session2: Session,
        token: String,
        secretKey: String,
    ): VaultResult<SecretLocation> {
        // Discovery is queried with the full key, and Vault answers with the mount that contains
        // it.
        return when (val discovered = discoverMount(session2, token, secretKey)) {
            is VaultResult.Success -> locateInMount(discovered.value, secretKey)
            is VaultFailure -> discovered
        }
    }

    private fun locateInMount(
        discovered: DiscoveredMount,
        secretKey: String,
    ): VaultResult<SecretLocation> {
        // With discovered path "secret" and key "secret/app/db", the remainder is "app/db". A key
        // of just "secret" fails the prefix test, because the prefix carries a trailing slash.
        val prefix = "${discovered.path}/"
        if (!secretKey.startsWith(prefix)) {
            return VaultFailure.InvalidResponse("Vault mount discovery did not match the requested secret path")
        }
        val remainder = secretKey.removePrefix(prefix)
        if (remainder.isBlank()) {
            return VaultFailure.ConfigurationFailure("HashiCorp Vault secret key must include a path below its mount")
        }
        return VaultResult.Success(SecretLocation(discovered.path, remainder, discovered.version))
    }

    private fun discoverMount(
        session2: Session,
        token: String,
        mountPath: String,
    ): VaultResult<DiscoveredMount> {
        return when (
            val outcome =
                session2.execute(
                    request = buildRequest("/v1/sys/internal/ui/mounts/$mountPath", token),
                    name = "Vault (HashiCorp)",
                )
        ) {
            is Outcome.Response -> {
                // A 404 from this endpoint means discovery is unavailable, not that the secret is
                // missing.
                checkStatus(outcome.response, notFound = VaultFailure.InvalidResponse("Vault mount discovery is unavailable (HTTP 404)"))?.let { failure ->
                    return failure
                }
                val json = parseJsonBody(outcome.response)
                // The response must carry a "data" object. Any shape mismatch here or below
                // returns the same malformed-mount failure.
                val data =
                    json
                        ?.jsonObject
                        ?.get("data")
                        .takeIf { it is JSONObjectValue } as? JSONObjectValue
                    ?: return malformedMountError()
                val path = data.jsonObject["path"]
                val discoveredPath =
                    when {
                        path is io.ralraro.core.value.StringValue -> path.string
                            .trim('/')
                            .takeIf { it.isNotBlank() }
                            ?: return malformedMountError()
                        else -> return malformedMountError()
                    }
                // Only mounts whose type is the string "kv" are accepted. A missing or non-string
                // type fails as well.
                if (data.jsonObject["type"]
                        .let { it as? io.ralraro.core.value.StringValue }
                        ?.string != "kv"
                ) {
                    return VaultFailure.InvalidResponse("Discovered Vault mount is not a KV engine")
                }
                val options =
                    data.jsonObject["options"]
                        as? JSONObjectValue
                        ?: return malformedMountError()
                val version =
                    parseKvVersion(options)
                        ?: return VaultFailure.InvalidResponse("Discovered Vault KV version is unsupported")
                VaultResult.Success(DiscoveredMount(discoveredPath, version))
            }

            is Outcome.TransportFailure -> toFailure(outcome)
        }
    }

    /**
     * A missing version or a blank string counts as KV v1, and "2" gives V2. A non-string value,
     * or text such as "3" or "abc", gives null, which the caller reports as unsupported.
     */
    private fun parseKvVersion(json: JSONObjectValue): KvVersion? {
        val versionValue = json.jsonObject["version"] ?: return KvVersion.V1
        val versionText = (versionValue as? io.ralraro.core.value.StringValue)?.string ?: return null
        if (versionText.isBlank()) return KvVersion.V1
        return versionText.toIntOrNull()?.let { version -> KvVersion.fromValue(version) }
    }

    private fun buildRequest(
        path: String,
        token: String,
    ): HttpRequest =
        HttpRequest(
            method = "GET",
            path = path,
            headers =
                buildMap {
                    // The token goes in a header on every request, and the namespace header is
                    // added only when a namespace is configured.
                    put("X-Vault-Token", token)
                    namespace?.let { put("X-Vault-Namespace", it) }
                },
            body = NoBodyValue,
        )

    private fun validateUrl(): VaultResult<Unit> {
        // The validator returns an error message or null, and null turns into a successful result.
        val urlError = VaultUrlValidator.validateUrl(baseUrl)?.let { VaultFailure.ConfigurationFailure(it) }
        return VaultResult.fromFailure(urlError)
    }

    /**
     * Every problem is collected rather than stopping at the first one, and each failure is tagged
     * with the JSON field name it concerns. A single failure is returned as is, while several are
     * merged with Result.fromResults.
     */
    fun validate(): Result {
        val failures = buildList<Result> {
            validateUrl().let { if (it is VaultFailure) add(Result.Failure(it.describe(), null, "url")) }
            // A null version is not in 1..2, so null is excluded explicitly. A missing version is
            // allowed.
            if (kvVersion !in 1..2 && kvVersion != null) {
                add(Result.Failure("HashiCorp Vault KV version must be 1 or 2", null, "version"))
            }
            // The else-if means a version without a mount reports one mount error, not two.
            if (kvVersion != null && (mount == null || mount.isBlank())) {
                add(Result.Failure("HashiCorp Vault version requires a non-empty mount", null, "mount"))
            } else if (mount != null && VaultUrlValidator.isBlankPath(mount)) {
                add(Result.Failure("HashiCorp Vault mount must not be blank", null, "mount"))
            }
            if (namespace?.isBlank() == true) {
                add(Result.Failure("HashiCorp Vault namespace must not be blank", null, "namespace"))
            }
            if (tokenKey.value.isBlank()) {
                add(Result.Failure("HashiCorp Vault token key must include token key", null, "tokenKey"))
            }
        }

        return when (failures.size) {
            0 -> Result.Success()
            1 -> failures.single()
            else -> Result.fromResults(failures)
        }
    }

    private fun selectKvEngine(kvVersion: KvVersion): VaultEndpoint {
        return when (kvVersion) {
            KvVersion.V1 -> KvV1Endpoint
            KvVersion.V2 -> KvV2Endpoint
        }
    }

    /**
     * Null means the status is 2xx. The caller chooses what 404 means. Any other status outside
     * 200..299 and other than 401 or 403, for example 503, becomes "HashiCorp Vault returned HTTP
     * 503".
     */
    private fun checkStatus(
        response: HttpResponse,
        notFound: VaultFailure,
    ): VaultFailure? {
        return when (response.status) {
            404 -> notFound
            in 200..299 -> null
            401, 403 -> VaultFailure.AuthenticationFailure(response.status)
            else -> VaultFailure.InvalidResponse("HashiCorp Vault returned HTTP ${response.status}")
        }
    }

    private fun toFailure(outcome: Outcome.TransportFailure): VaultFailure.NetworkFailure {
        val exception = outcome.exception
        // The timeout check comes first so a timeout keeps its own message even if it would also
        // match IOException. Messages carry only the exception's class name, while the exception
        // itself is kept on the failure.
        val message =
            when (exception) {
                is HttpRequestTimeoutException -> "HashiCorp Vault request timed out"
                is IOException -> "HashiCorp Vault network request failed (${exception::class.java.simpleName})"
                else -> "HashiCorp Vault request failed (${exception::class.java.simpleName})"
            }
        return VaultFailure.NetworkFailure(message, outcome.exception)
    }

    /**
     * A body that is already a JSON object is used as is, and a string body is parsed. Parse
     * errors and non-object results give null, which callers turn into InvalidResponse.
     */
    private fun parseJsonBody(response: HttpResponse): JSONObjectValue? {
        return when (val body = response.body) {
            is JSONObjectValue -> body
            is io.ralraro.core.value.StringValue -> try {
                parsedJsonValue(body.string) as? JSONObjectValue
            } catch (_: ContractException) {
                null
            } catch (_: SerializationException) {
                null
            }
            else -> null
        }
    }

    private fun missingDataError(): VaultFailure.InvalidResponse =
        VaultFailure.InvalidResponse("HashiCorp Vault response did not contain the expected KV secret data")

    private fun malformedMountError(): VaultFailure.InvalidResponse =
        VaultFailure.InvalidResponse("Vault mount discovery response was malformed or did not describe a KV mount")

    private enum class KvVersion(val value: Int) {
        V1(1),
        V2(2);

        companion object {
            /**
             * Returns null for any number other than 1 or 2.
             */
            fun fromValue(version: Int): KvVersion? = entries.firstOrNull { it.value == version }
        }
    }

    /**
     * secretPath is relative to mount, and mount has no surrounding slashes.
     */
    private data class SecretLocation(
        val mount: String,
        val secretPath: String,
        val version: KvVersion,
    )

    /**
     * path is the slash-trimmed mount path reported by Vault.
     */
    private data class DiscoveredMount(
        val path: String,
        val version: KvVersion,
    )
}
