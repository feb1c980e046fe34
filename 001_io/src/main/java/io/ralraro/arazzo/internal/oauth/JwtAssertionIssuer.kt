/*
 * Builds and signs compact JWS tokens used as OAuth2 assertions. Both public methods build a claim
 * map with baseClaims and hand it to sign. sign encodes the header and claims as base64url JSON,
 * picks a JCA Signature for the algorithm, loads the PKCS#8 key and appends the signature. ECDSA
 * output is rewritten from DER into the fixed-length JWS form before encoding. The instance holds
 * only the token lifetime, so it can sign many assertions, each with a fresh jti and fresh
 * timestamps.
 */
package io.ralraro.arazzo.internal.oauth

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.arazzo.internal.auth.SigningAlgorithm
import java.math.BigInteger
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.PSSParameterSpec
import java.time.Instant
import java.util.Base64
import java.util.UUID

/**
 * Signs the JWTs of RFC 7523: the private_key_jwt client assertion and the JWT Bearer grant
 * assertion. Bad keys or settings are reported as IllegalArgumentException.
 */
internal class JwtAssertionIssuer(private val lifetimeSeconds: Long = 300) {
    fun signClientAssertion(
        tokenRequestConfig: TokenRequestConfig,
        privateKeyPem: String,
        algorithm: SigningAlgorithm,
        keyId: String?,
    ): String {
        // A null, empty or blank client ID fails with IllegalArgumentException. The ID serves as
        // both issuer and subject.
        val clientId = requireNotNull(tokenRequestConfig.clientId?.takeIf { it.isNotBlank() }) {
            "OAuth2 client ID is required for 'private_key_jwt'"
        }
        // The audience falls back to the token URL when no assertion audience is configured.
        val claims = baseClaims(
            issuer = clientId,
            subject = clientId,
            audience = tokenRequestConfig.clientAssertionAudience ?: tokenRequestConfig.tokenUrl,
        )
        return sign(claims, privateKeyPem, algorithm, keyId)
    }

    fun signGrantAssertion(
        issuer: String,
        subject: String,
        audience: String,
        scopes: String?,
        privateKeyPem: String,
        algorithm: SigningAlgorithm,
        keyId: String?,
    ): String {
        val claims = baseClaims(issuer, subject, audience)
        // scope is added only when given, after the base claims, so it comes last in the encoded
        // JSON.
        scopes?.let { claims["scope"] = it }
        return sign(claims, privateKeyPem, algorithm, keyId)
    }

    private fun baseClaims(issuer: String, subject: String, audience: String): MutableMap<String, Any> {
        // Times are whole epoch seconds. With the default lifetime of 300, a token issued at 1000
        // expires at 1300.
        val now = Instant.now().epochSecond
        return linkedMapOf(
            "iss" to issuer,
            "sub" to subject,
            "aud" to audience,
            "jti" to UUID.randomUUID().toString(),
            "iat" to now,
            "exp" to now + lifetimeSeconds,
        )
    }

    private fun sign(claims: Map<String, Any>, privateKeyPem: String, algorithm: SigningAlgorithm, keyId: String?): String {
        val header = linkedMapOf<String, Any>("alg" to algorithm.value, "typ" to "JWT")
        keyId?.let { header["kid"] = it }
        // The signing input is the base64url header and claims joined by a dot. The signature
        // becomes the third segment.
        val signingInput = "${encodeJson(header)}.${encodeJson(claims)}"
        val signature = try {
            val signer = signatureFor(algorithm)
            signer.initSign(parsePrivateKey(privateKeyPem, algorithm))
            signer.update(signingInput.toByteArray(Charsets.US_ASCII))
            signer.sign().let { if (algorithm.getKeyType() == "EC") derToJose(it, ecPartLength(algorithm)) else it }
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from key parsing is rethrown unchanged so its message
            // survives. Every other exception is wrapped with the algorithm name.
            throw e
        } catch (e: Exception) {
            throw IllegalArgumentException("OAuth2 assertion could not be signed with ${algorithm.value}: ${e.message}", e)
        }
        return "$signingInput.${base64Url(signature)}"
    }

    private fun signatureFor(algorithm: SigningAlgorithm): Signature = when (algorithm) {
        SigningAlgorithm.RS256 -> Signature.getInstance("SHA256withRSA")
        SigningAlgorithm.RS384 -> Signature.getInstance("SHA384withRSA")
        SigningAlgorithm.RS512 -> Signature.getInstance("SHA512withRSA")
        // The PSS salt length equals the digest length in bytes, and the trailer field is 1.
        SigningAlgorithm.PS256 -> pss("SHA-256", MGF1ParameterSpec.SHA256, 32)
        SigningAlgorithm.PS384 -> pss("SHA-384", MGF1ParameterSpec.SHA384, 48)
        SigningAlgorithm.PS512 -> pss("SHA-512", MGF1ParameterSpec.SHA512, 64)
        SigningAlgorithm.ES256 -> Signature.getInstance("SHA256withECDSA")
        SigningAlgorithm.ES384 -> Signature.getInstance("SHA384withECDSA")
        SigningAlgorithm.ES512 -> Signature.getInstance("SHA512withECDSA")
    }

    private fun pss(digest: String, mgf: MGF1ParameterSpec, saltLength: Int): Signature =
        Signature.getInstance("RSASSA-PSS").apply {
            setParameter(PSSParameterSpec(digest, "MGF1", mgf, saltLength, 1))
        }

    /**
     * Gives the byte length of each signature coordinate. Every algorithm other than ES384 and
     * ES512 gets 32.
     */
    private fun ecPartLength(algorithm: SigningAlgorithm): Int = when (algorithm) {
        SigningAlgorithm.ES384 -> 48
        SigningAlgorithm.ES512 -> 66
        else -> 32
    }

    // JWS wants the two ECDSA integers as fixed-length big-endian values, not the DER sequence.
    private fun derToJose(der: ByteArray, partLength: Int): ByteArray {
        var offset = 2
        // If the DER sequence length byte has its high bit set, its low bits count the extra
        // length bytes to skip, so offset lands on the first INTEGER tag.
        if (der[1].toInt() and 0x80 != 0) offset += der[1].toInt() and 0x7f
        fun readInt(): ByteArray {
            val length = der[offset + 1].toInt() and 0xff
            val value = der.copyOfRange(offset + 2, offset + 2 + length)
            offset += 2 + length
            // A sign byte added by BigInteger is trimmed off, and short values are left-padded
            // with zeros. For example, a 33-byte ES256 integer with a leading 0x00 becomes 32
            // bytes.
            return BigInteger(1, value).toByteArray().let { bytes ->
                val trimmed = if (bytes.size > partLength) bytes.copyOfRange(bytes.size - partLength, bytes.size) else bytes
                ByteArray(partLength - trimmed.size) + trimmed
            }
        }
        return readInt() + readInt()
    }

    /**
     * Jackson writes the LinkedHashMap in insertion order, so the claim order follows baseClaims.
     */
    private fun encodeJson(value: Map<String, Any>): String = base64Url(ObjectMapper().writeValueAsBytes(value))

    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun parsePrivateKey(pem: String, algorithm: SigningAlgorithm): PrivateKey {
        // Accepts a PKCS#8 PEM or bare base64 without dashes. Any other PEM block, such as one
        // headed RSA PRIVATE KEY, is rejected here.
        require("BEGIN PRIVATE KEY" in pem || !pem.contains("-----")) {
            "OAuth2 private key must be a PKCS#8 PEM ('BEGIN PRIVATE KEY')"
        }
        // Drops every header and footer line and joins the remaining trimmed lines into one base64
        // string.
        val base64 = pem.lines().filterNot { it.startsWith("-----") }.joinToString("") { it.trim() }
        return try {
            // Both bad base64 and an invalid key spec become an IllegalArgumentException naming
            // the expected key type.
            KeyFactory.getInstance(algorithm.getKeyType())
                .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)))
        } catch (e: Exception) {
            throw IllegalArgumentException("OAuth2 private key is not a valid ${algorithm.getKeyType()} key for ${algorithm.value}", e)
        }
    }
}
