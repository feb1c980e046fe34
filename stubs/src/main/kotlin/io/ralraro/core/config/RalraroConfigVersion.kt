// Stand-in for the missing shared library: io.ralraro.core.config.RalraroConfigVersion (written from its callers).
package io.ralraro.core.config

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class RalraroConfigVersion(@get:JsonValue val value: Int) {
    VERSION_1(1),
    VERSION_2(2),
    VERSION_3(3);

    companion object {
        val latestVersion: RalraroConfigVersion = VERSION_3

        @JvmStatic
        @JsonCreator
        fun getByValue(value: Int): RalraroConfigVersion? = entries.firstOrNull { it.value == value }
    }
}
