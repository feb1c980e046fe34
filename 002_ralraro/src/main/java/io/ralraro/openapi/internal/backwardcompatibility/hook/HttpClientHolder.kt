package io.ralraro.openapi.internal.backwardcompatibility.hook

import java.net.http.HttpClient
import java.time.Duration

// HttpClient is thread-safe, so a single shared instance is reused for all requests.
val httpClient: HttpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(5))
    .followRedirects(HttpClient.Redirect.ALWAYS)
    .build()
