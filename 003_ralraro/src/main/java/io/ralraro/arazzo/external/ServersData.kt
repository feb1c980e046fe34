/*
 * Lists string pairs of server data for one named API in a specification file.
 */
package io.ralraro.arazzo.external

import java.io.File

data class ServersData(val specFile: File, val apiName: String, val servers: List<Pair<String, String>>)
