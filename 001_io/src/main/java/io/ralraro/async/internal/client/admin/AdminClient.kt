package io.ralraro.async.internal.client.admin

/** The callers' name for [AdminClient2]. */
typealias AdminClient = AdminClient2
