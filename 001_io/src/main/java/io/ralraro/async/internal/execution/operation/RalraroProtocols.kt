package io.ralraro.async.internal.execution.operation

import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.license.core.RalraroProtocol

/** The licence protocol of an AsyncAPI server protocol name; null for an unknown name. */
internal fun toRalraroProtocol(protocol: String): RalraroProtocol? =
    AsyncProtocol.entries.find { it.value == protocol.lowercase() }?.licenseProtocol
