package io.ralraro.arazzo.internal.vault

import io.ralraro.arazzo.internal.client.Session
import io.ralraro.core.value.Value

/**
 * A store that secrets are read from by key, such as a HashiCorp Vault.
 */
interface SecretSource {
    fun resolve(key: String, session2: Session): VaultResult<Value>
}
