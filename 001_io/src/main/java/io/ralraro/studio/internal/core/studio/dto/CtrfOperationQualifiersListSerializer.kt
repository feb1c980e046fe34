/*
 * Encodes lists of CtrfOperationQualifiers as arrays of strings, delegating every element to
 * CtrfOperationQualifiersSerializer.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.reporter.ctrf.model.CtrfOperationQualifiers
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

object CtrfOperationQualifiersListSerializer : KSerializer<List<CtrfOperationQualifiers>> by ListSerializer(CtrfOperationQualifiersSerializer)
