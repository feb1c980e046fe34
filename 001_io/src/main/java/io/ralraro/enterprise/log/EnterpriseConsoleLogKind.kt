/*
 * Console log kinds, each flagged to be suppressed when running under an agent.
 */
package io.ralraro.enterprise.log

import io.ralraro.core.log.ConsoleLogEmissionPolicy

enum class EnterpriseConsoleLogKind(override val suppressUnderAgent: Boolean) : ConsoleLogEmissionPolicy {
    FixtureDetail(true),
    AsyncTraffic(true)
}
