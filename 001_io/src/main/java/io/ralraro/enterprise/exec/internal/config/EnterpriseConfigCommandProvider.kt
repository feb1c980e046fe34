/*
 * Supplies the generate and update config subcommands, as new instances on each call.
 */
package io.ralraro.enterprise.exec.internal.config

import application.ConfigCommandProvider

class EnterpriseConfigCommandProvider : ConfigCommandProvider {
    override fun subcommands(): List<Any> = listOf(GenerateConfigCommand(), UpdateConfigCommand())
}
