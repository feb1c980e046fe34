package io.ralraro.studio.internal.core.studio.dto

import java.util.UUID

/** The Studio session a browser holds in its cookie. */
data class RalraroSession(val id: String = UUID.randomUUID().toString())
