package com.selletro.app

object FileAccept {
    fun mimeTypes(acceptTypes: Array<String>?): List<String> {
        val tokens = acceptTypes.orEmpty()
            .flatMap { it.split(',') }
            .mapNotNull { token ->
                token.trim().lowercase().takeIf(String::isNotEmpty)
            }
        // No usable tokens means anything is accepted.
        if (tokens.isEmpty()) return listOf("*/*")

        val result = linkedSetOf<String>()
        var genericFallback = false
        for (token in tokens) {
            when {
                token.startsWith("image/") -> result += token
                token == "application/octet-stream" || token == "*/*" -> genericFallback = true
                // Bare csv, xlsx or zip also match here, through the added dot.
                token in extensionFallbackTokens ||
                    ".${token.removePrefix(".")}" in extensionFallbackTokens -> genericFallback = true
                token.startsWith(".") && token.drop(1) in extensionFallbackExtensions -> genericFallback = true
                "/" in token -> result += token
            }
        }

        if (genericFallback || result.isEmpty()) {
            result += "application/octet-stream"
            result += "*/*"
        }
        return result.toList()
    }

    private val extensionFallbackExtensions = setOf("csv", "xlsx", "zip")
    private val extensionFallbackTokens = setOf(
        ".csv",
        ".xlsx",
        ".zip",
    )
}
