/*
 * Encodes lists of CtrfTestQualifiers as string arrays, passing each element through
 * CtrfTestQualifiersSerializer.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

object CtrfTestQualifiersListSerializer : KSerializer<List<CtrfTestQualifiers>> by ListSerializer(CtrfTestQualifiersSerializer)
