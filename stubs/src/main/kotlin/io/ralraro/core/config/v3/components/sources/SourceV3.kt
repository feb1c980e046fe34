// Stand-in for the missing shared library: io.ralraro.core.config.v3.components.sources.SourceV3 (written from its callers).
package io.ralraro.core.config.v3.components.sources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

/** Where specifications come from: a directory ("fileSystem") or a git repository. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class SourceV3(val filesystem: FileSystem? = null, val git: Git? = null) {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    data class FileSystem(val directory: String = ".")

    @JsonInclude(JsonInclude.Include.NON_NULL)
    data class Git(val url: String, val branch: String? = null, val matchBranch: Boolean? = null)

    companion object {
        fun create(fileSystem: FileSystem? = null, git: Git? = null): SourceV3 {
            require((fileSystem == null) != (git == null)) { "A source is either a file system directory or a git repository" }
            return SourceV3(fileSystem, git)
        }
    }
}
