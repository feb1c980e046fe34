/*
 * Checks how VaultSecretSource.resolve builds Vault read requests and maps replies to VaultResult,
 * and how ProfileInheritance merges HashicorpVaultPartial profiles. FakeVault answers by request
 * path alone and records every call together with the base URL it was bound to. Any unknown path
 * gets a 404, so a missing secret needs no setup. The source helper fixes the base URL and the
 * namespace "team" and supplies VAULT_TOKEN unless a test passes its own environment. With no
 * version and no mount, resolution starts with a mount lookup.
 */
package io.ralraro.arazzo.internal.vault2

import io.ralraro.arazzo.internal.client.Outcome
import io.ralraro.arazzo.internal.client.Session
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.arazzo.internal.profile.ProfileException
import io.ralraro.arazzo.internal.profile.ProfileInheritance
import io.ralraro.arazzo.internal.vault.VaultResult
import io.ralraro.arazzo.internal.vault.profile.HashicorpVaultPartial
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Each test builds its own FakeVault, so the recorded requests never carry over between tests.
 */
class VaultSecretResolutionTest {
    /** Answers each request path from a table; records base URL and request. */
    private class FakeVault(private val answers: Map<String, HttpResponse>, val sent: MutableList<Pair<String, HttpRequest>> = mutableListOf(), private val baseUrl: String = "") : Session {
        override fun execute(request: HttpRequest, name: String): Outcome {
            // The call is recorded before the answer is looked up, so refused and missing reads
            // also show up in sent.
            sent += baseUrl to request
            // Only the path is matched; the method, headers and base URL do not affect the answer.
            return Outcome.Response(answers[request.path] ?: HttpResponse(404, StringValue("")))
        }
        /**
         * The derived session shares the same sent list, so requests made through it stay visible
         * to the test, paired with the URL it was given.
         */
        override fun withBaseUrl(baseUrl: String): Session = FakeVault(answers, sent, baseUrl)
        override fun close() {}
    }

    private fun json(text: String) = HttpResponse(200, parsedJsonValue(text))

    private fun source(version: Int? = null, mount: String? = null, environment: Map<String, String> = mapOf("VAULT_TOKEN" to "t0k")) =
        VaultSecretSource(baseUrl = "http://127.0.0.1:8200/", kvVersion = version, mount = mount, namespace = "team", environment = ConfigValue.Value(environment))

    @Test
    fun `a KV v2 secret is read from mount data path with the token and namespace headers`() {
        val vault = FakeVault(mapOf("/v1/secret/data/app/db" to json("""{"data": {"data": {"password": "pw"}}}""")))

        // The mount "/secret/" and key "/app/db/" carry extra slashes, yet the expected path is
        // /v1/secret/data/app/db: slashes are trimmed and KV v2 puts "data" between the mount and
        // the key.
        val result = source(version = 2, mount = "/secret/").resolve("/app/db/", vault)

        assertEquals(VaultResult.Success(JSONObjectValue(mapOf("password" to StringValue("pw")))), result)
        // single() also proves that no mount lookup is made when both the version and the mount
        // are given.
        val (baseUrl, request) = vault.sent.single()
        // The base URL reaches the session exactly as configured, trailing slash included.
        assertEquals("http://127.0.0.1:8200/", baseUrl)
        assertEquals(mapOf("X-Vault-Token" to "t0k", "X-Vault-Namespace" to "team"), request.headers)
    }

    @Test
    fun `without a mount the mount and KV version are discovered from the key first`() {
        // The mount lookup reports "kv/" with empty options, and the read then goes to
        // /v1/kv/app/db with no "data" segment, which is the KV v1 layout.
        val vault = FakeVault(
            mapOf(
                "/v1/sys/internal/ui/mounts/kv/app/db" to json("""{"data": {"path": "kv/", "type": "kv", "options": {}}}"""),
                "/v1/kv/app/db" to json("""{"data": {"user": "u"}}"""),
            )
        )

        val result = source().resolve("kv/app/db", vault)

        // A KV v1 reply holds the secret directly under "data", not under "data.data" as in v2.
        assertEquals(VaultResult.Success(JSONObjectValue(mapOf("user" to StringValue("u")))), result)
        assertEquals(listOf("/v1/sys/internal/ui/mounts/kv/app/db", "/v1/kv/app/db"), vault.sent.map { it.second.path })
    }

    @Test
    fun `missing token, missing secret and refused token are told apart`() {
        val noToken = FakeVault(emptyMap())
        // Without VAULT_TOKEN the failure comes before any request, as the empty sent list
        // confirms.
        assertTrue(source(version = 2, mount = "secret", environment = emptyMap()).resolve("app", noToken) is VaultResult.VaultFailure.ConfigurationFailure)
        assertTrue(noToken.sent.isEmpty())

        // An empty table makes the fake answer 404, and the failure carries the key as given.
        assertEquals(VaultResult.VaultFailure.SecretNotFound("app"), source(version = 2, mount = "secret").resolve("app", FakeVault(emptyMap())))

        val refused = FakeVault(mapOf("/v1/secret/data/app" to HttpResponse(403, StringValue("denied"))))
        // A 403 becomes an authentication failure that keeps the status code.
        assertEquals(VaultResult.VaultFailure.AuthenticationFailure(403), source(version = 2, mount = "secret").resolve("app", refused))
    }

    @Test
    fun `a vault profile inherits unset fields from its parent and a cycle is refused`() {
        val profiles = mapOf(
            "base" to HashicorpVaultPartial(type = "hashicorp", url = "http://127.0.0.1:8200", mount = "secret", environment = mapOf("A" to "1", "B" to "2")),
            "team" to HashicorpVaultPartial(parentProfileName = "base", namespace = "team", environment = mapOf("B" to "3")),
        )

        val team = ProfileInheritance(profiles).resolveAll().getValue("team")

        // The environment maps merge key by key: the child's B=3 overrides the parent's 2, and A=1
        // is inherited. Fields the child leaves unset come from base.
        assertEquals(HashicorpVaultPartial(type = "hashicorp", url = "http://127.0.0.1:8200", mount = "secret", namespace = "team", environment = mapOf("A" to "1", "B" to "3")), team)
        val cyclic = mapOf("a" to HashicorpVaultPartial(parentProfileName = "b"), "b" to HashicorpVaultPartial(parentProfileName = "a"))
        val error = assertThrows<ProfileException> { ProfileInheritance(cyclic).resolveAll() }
        // The message lists the chain from the first profile visited and ends by repeating it,
        // closing the loop.
        assertEquals("Profile inheritance cycle detected: a -> b -> a", error.message)
    }
}
