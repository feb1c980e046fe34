/*
 * Validates security settings in two forms: complete profiles (SecurityConfig) and partial schemes
 * (SecurityPartial). Each entry point walks its map by profile name, gathers Result.Failure values
 * from shape checks and from the credential sources it collects, and tags each failure with
 * "profiles.<name>". Profiles delegate OAuth2 checks to the config's own validate() and require an
 * mTLS key-store location. Schemes only reject values that are present but blank, or a token URL
 * that will not parse. Both paths send every credential source through validateValueSource, which
 * builds the dotted breadcrumb for the field.
 */
package io.ralraro.arazzo.internal.security

import io.ralraro.arazzo.internal.auth.ClientAuthenticationMethod
import io.ralraro.arazzo.internal.auth.CredentialSource
import io.ralraro.arazzo.internal.auth.JwtBearerOAuth2Config
import io.ralraro.arazzo.internal.auth.PasswordFlow
import io.ralraro.arazzo.internal.auth.SecurityConfig
import io.ralraro.arazzo.internal.oauth.TokenEndpointUrls
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.arazzo.internal.conversion.PointerParser
import io.ralraro.core.Result
import io.ralraro.core.config.HttpsConfiguration
import io.ralraro.core.config.KeyStoreConfiguration

/**
 * Per profile, the OAuth2 and mTLS failures get their section crumb first and the profile crumb
 * after it. Credential-source failures already carry their field path, so they only receive the
 * profile crumb.
 */
fun validateSecurityProfiles(profiles: Map<String, SecurityConfig>): Result? {
    val failures = profiles.flatMap { (profileName, config) ->
        listOfNotNull(
            (config.oauth2?.validate() as? Result.Failure)?.breadCrumb("security.oauth2")?.breadCrumb("profiles.$profileName"),
            (config.mtls?.let(::validateMtlsConfig) as? Result.Failure)?.breadCrumb("security.mtls")?.breadCrumb("profiles.$profileName")
        ) + collectSecurityValues(config).flatMap { (field, value) ->
            validateValueSource(value, field).map { it.breadCrumb("profiles.$profileName") }
        }
    }
    // Any combined result that is not a Failure becomes null, so callers read null as "no problems
    // found".
    return Result.fromResults(failures) as? Result.Failure
}

/**
 * Unlike the profile path, OAuth2 checking here uses the local validateOAuth2Settings, because a
 * partial scheme has no validate() of its own.
 */
fun validateSecuritySchemes(schemes: Map<String, SecurityPartial>): Result? {
    val failures = schemes.flatMap { (profileName, config) ->
        (validateOAuth2Settings(config) + collectSecuritySources(config).flatMap { (field, value) ->
            validateValueSource(value, field)
        }).map { it.breadCrumb("profiles.$profileName") }
    }
    return Result.fromResults(failures) as? Result.Failure
}

/**
 * Each check fires only for a value that is present and blank; absent (null) fields pass. For
 * example, an audience of "  " is reported, but a missing audience is not.
 */
private fun validateOAuth2Settings(security: SecurityPartial): List<Result.Failure> {
    val failures = mutableListOf<Result.Failure>()
    security.oauth2?.let { oauth2 ->
        oauth2.tokenUrl?.let { tokenUrl ->
            try {
                // Only IllegalArgumentException is turned into a failure; any other exception from
                // the parser propagates to the caller.
                TokenEndpointUrls.parseTokenUrl(tokenUrl)
            } catch (error: IllegalArgumentException) {
                failures += Result.Failure(
                    message = error.message ?: "OAuth2 token URL is invalid",
                    breadCrumb = "security.oauth2.tokenUrl"
                )
            }
        }
        oauth2.clientAssertionAudience?.takeIf { it.isBlank() }?.let {
            failures += Result.Failure(
                message = "OAuth2 client assertion audience must not be blank",
                breadCrumb = "security.oauth2.clientAssertionAudience"
            )
        }
        val grantAssertion = oauth2.grantAssertion
        if (grantAssertion != null) {
            grantAssertion.issuer?.takeIf { it.isBlank() }?.let {
                failures += Result.Failure(
                    message = "OAuth2 JWT Bearer grant issuer must not be blank",
                    breadCrumb = "security.oauth2.grantAssertion.issuer"
                )
            }
            grantAssertion.subject?.takeIf { it.isBlank() }?.let {
                failures += Result.Failure(
                    message = "OAuth2 JWT Bearer grant subject must not be blank",
                    breadCrumb = "security.oauth2.grantAssertion.subject"
                )
            }
            grantAssertion.audience?.takeIf { it.isBlank() }?.let {
                failures += Result.Failure(
                    message = "OAuth2 JWT Bearer grant audience must not be blank",
                    breadCrumb = "security.oauth2.grantAssertion.audience"
                )
            }
            grantAssertion.keyId?.takeIf { it.isBlank() }?.let {
                failures += Result.Failure(
                    message = "OAuth2 JWT Bearer grant key ID must not be blank",
                    breadCrumb = "security.oauth2.grantAssertion.keyId"
                )
            }
        }
    }
    // Only blank paths are flagged here. A scheme with neither file nor directory passes, unlike
    // validateMtlsConfig on the profile path.
    security.mtls?.let { mtls ->
        mtls.keyStore?.file?.takeIf { it.isBlank() }?.let {
            failures += Result.Failure(
                message = "Arazzo mTLS key-store file must not be blank",
                breadCrumb = "security.mtls.keyStore.file"
            )
        }
        mtls.keyStore?.directory?.takeIf { it.isBlank() }?.let {
            failures += Result.Failure(
                message = "Arazzo mTLS key-store directory must not be blank",
                breadCrumb = "security.mtls.keyStore.directory"
            )
        }
    }
    return failures
}

/**
 * Gathers the credential sources that the configured flow will actually use, paired with their
 * dotted field path.
 */
private fun collectSecurityValues(config: SecurityConfig): List<Pair<String, CredentialSource>> =
    buildList {
        config.oauth2?.let { oauth2 ->
            val skipEmptyClientId = oauth2.clientAuthentication.value == ClientAuthenticationMethod.NONE
                    && oauth2 is JwtBearerOAuth2Config
            if (!skipEmptyClientId || oauth2.clientId is ConfigValue.Value) {
                add("security.oauth2.clientId" to oauth2.clientId.value)
            }
            // The secret and private key are included only when the authentication method uses
            // them, so values the method ignores are not validated.
            if (oauth2.clientAuthentication.value.usesClientSecret()) {
                add("security.oauth2.clientSecret" to oauth2.clientSecret.value)
            }
            if (oauth2.clientAuthentication.value.usesPrivateKey()) {
                add("security.oauth2.privateKey" to oauth2.privateKey.value)
            }
            if (oauth2 is JwtBearerOAuth2Config) {
                add("security.oauth2.grantAssertion.privateKey" to oauth2.grantAssertion.privateKey.value)
            }
            if (oauth2 is PasswordFlow) {
                add("security.oauth2.username" to oauth2.username)
                add("security.oauth2.password" to oauth2.password)
            }
        }
        config.basic?.let {
            add("security.basic.username" to it.username)
            add("security.basic.password" to it.password)
        }
        config.bearer?.let { add("security.bearer" to it) }
        config.apiKey?.let { add("security.apiKey" to it) }
    }

/**
 * Every source present in the partial scheme is collected, whatever the authentication method,
 * since a partial scheme does not fix one.
 */
private fun collectSecuritySources(security: SecurityPartial): List<Pair<String, CredentialSource>> =
    buildList {
        security.oauth2?.let { oauth2 ->
            oauth2.clientId?.let { add("security.oauth2.clientId" to it) }
            oauth2.clientSecret?.let { add("security.oauth2.clientSecret" to it) }
            oauth2.privateKey?.let { add("security.oauth2.privateKey" to it) }
            oauth2.username?.let { add("security.oauth2.username" to it) }
            oauth2.password?.let { add("security.oauth2.password" to it) }
            oauth2.grantAssertion?.privateKey?.let {
                add("security.oauth2.grantAssertion.privateKey" to it)
            }
        }
        security.basic?.let {
            it.username?.let { source -> add("security.basic.username" to source) }
            it.password?.let { source -> add("security.basic.password" to source) }
        }
        security.bearer?.let { add("security.bearer" to it) }
        security.apiKey?.let { add("security.apiKey" to it) }
    }

/**
 * A failure first gets the last path segment as its crumb, then the remaining prefix. For example,
 * "security.oauth2.clientId" with a blank variable name gives "clientId" wrapped by
 * "security.oauth2". Sources other than environment and Vault produce no failures.
 */
private fun validateValueSource(value: CredentialSource, field: String): List<Result.Failure> =
    buildList {
        when (value) {
            is CredentialSource.EnvironmentSource -> {
                if (value.variableName.isBlank()) {
                    add(
                        Result.Failure(
                            message = "Environment variable name must not be blank",
                            breadCrumb = field.substringAfterLast('.')
                        )
                    )
                }
            }
            is CredentialSource.VaultSource -> {
                if (value.secretKey.isBlank()) {
                    add(
                        Result.Failure(
                            message = "Vault secret key must not be blank",
                            breadCrumb = field.substringAfterLast('.')
                        )
                    )
                }
                // The secret field is optional. When present it must parse as a JSON Pointer, and
                // its failure crumb gains the suffix ".field".
                value.field
                    ?.let { secretField ->
                        try {
                            PointerParser.parseJsonPointer(secretField)
                        } catch (e: IllegalArgumentException) {
                            add(
                                Result.Failure(
                                    message = "Vault secret field must be a valid JSON Pointer",
                                    breadCrumb = field.substringAfterLast('.') + ".field"
                                )
                            )
                        }
                    }
            }
        }
    }
    .map { failure ->
        val prefix = field.substringBeforeLast('.', "")
        if (prefix.isBlank()) failure else failure.breadCrumb(prefix)
    }

/**
 * A partial key store or a missing one yields no location, so it fails just like a blank file or
 * directory path. The caller then adds "security.mtls" to the breadcrumb.
 */
private fun validateMtlsConfig(config: HttpsConfiguration): Result {
    val keyStoreLocation = when (val keyStore = config.keyStore) {
        is KeyStoreConfiguration.FileBasedConfig -> keyStore.file
        is KeyStoreConfiguration.DirectoryBasedConfig -> keyStore.directory
        is KeyStoreConfiguration.PartialConfig, null -> null
    }
    if (keyStoreLocation.isNullOrBlank()) {
        return Result.Failure(
            message = "Arazzo mTLS configuration requires a keystore file or directory",
            breadCrumb = "keyStoreLocation"
        )
    }
    return Result.Success()
}

/**
 * The members call the top-level functions by fully qualified name. Inside the object, an
 * unqualified call would resolve to the member itself and recurse forever.
 */
object SecurityConfigValidator {
    fun validateSecurityProfiles(profiles: Map<String, SecurityConfig>): Result? =
        io.ralraro.arazzo.internal.security.validateSecurityProfiles(profiles)

    fun validateSecuritySchemes(schemes: Map<String, SecurityPartial>): Result? =
        io.ralraro.arazzo.internal.security.validateSecuritySchemes(schemes)
}
