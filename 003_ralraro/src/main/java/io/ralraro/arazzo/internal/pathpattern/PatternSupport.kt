package io.ralraro.arazzo.internal.pathpattern
