/*
 * Describes one HashiCorp Vault profile as read from JSON, where every field is optional so that
 * partial profiles can be layered. Profiles are combined with merge, where the receiver's values
 * win, and only then turned into a VaultSecretSource by complete, which enforces the required
 * fields and fills defaults. An explicit JSON null on any property fails deserialization, while an
 * omitted key simply leaves the field null.
 */
package io.ralraro.arazzo.internal.vault.profile

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.arazzo.internal.profile.MissingProfileValueException
import io.ralraro.arazzo.internal.profile.PartialProfile
import io.ralraro.arazzo.internal.profile.requireProfileValue
import io.ralraro.arazzo.internal.vault2.VaultSecretSource

data class HashicorpVaultPartial(
    @param:JsonProperty("extends")
    @field:JsonProperty("extends")
    @param:JsonSetter(nulls = Nulls.FAIL)
    override val parentProfileName: String? = null,

    @param:JsonProperty("type")
    @field:JsonProperty("type")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val type: String? = null,

    @param:JsonProperty("url")
    @field:JsonProperty("url")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val url: String? = null,

    @param:JsonProperty("mount")
    @field:JsonProperty("mount")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val mount: String? = null,

    @param:JsonProperty("namespace")
    @field:JsonProperty("namespace")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val namespace: String? = null,

    @param:JsonProperty("tokenKey")
    @field:JsonProperty("tokenKey")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val tokenKey: String? = null,

    @param:JsonProperty("version")
    @field:JsonProperty("version")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val version: Int? = null,

    @param:JsonProperty("environment")
    @field:JsonProperty("environment")
    @param:JsonSetter(nulls = Nulls.FAIL, contentNulls = Nulls.FAIL)
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    val environment: Map<String, String>? = null
) : PartialProfile<VaultSecretSource, HashicorpVaultPartial> {
    /**
     * Construction itself fails for any type other than null or "hashicorp", so a wrong type is
     * rejected when the profile is read, before any merge.
     */
    init {
        require(type == null || type == "hashicorp") { "Vault profile type must be 'hashicorp'" }
    }

    /**
     * Each scalar field takes this profile's value when non-null and otherwise falls back to
     * other's. parentProfileName is not passed, so the merged profile always has a null parent.
     */
    override fun merge(other: HashicorpVaultPartial): HashicorpVaultPartial {
        return HashicorpVaultPartial(
            type = this.type ?: other.type,
            url = this.url ?: other.url,
            mount = this.mount ?: other.mount,
            namespace = this.namespace ?: other.namespace,
            tokenKey = this.tokenKey ?: other.tokenKey,
            version = this.version ?: other.version,
            // Entries of this profile take precedence over those of the other profile.
            environment = when {
                // For example, with other = {A=1, B=2} and this = {B=3}, the else branch yields
                // {A=1, B=3}, because the right-hand operand of Map.plus wins on duplicate keys.
                this.environment == null -> other.environment
                other.environment == null -> this.environment
                else -> other.environment + this.environment
            }
        )
    }

    /**
     * This must run only after all parents are merged. A type still null at this point is reported
     * as the missing value "vault.type", and a null url fails through requireProfileValue.
     * version, mount and namespace pass through even when null. An unset tokenKey becomes a
     * default of "VAULT_TOKEN", and an unset environment becomes a default holding the process
     * environment from System.getenv().
     */
    override fun complete(): VaultSecretSource {
        if (type != "hashicorp") {
            throw MissingProfileValueException("vault.type")
        }
        return VaultSecretSource(
            baseUrl = requireProfileValue(url, "vault.url"),
            kvVersion = version,
            mount = mount,
            namespace = namespace,
            tokenKey = tokenKey?.let { ConfigValue.Value(it) } ?: ConfigValue.Default("VAULT_TOKEN"),
            environment = environment?.let { ConfigValue.Value(it) } ?: ConfigValue.Default(System.getenv())
        )
    }
}
