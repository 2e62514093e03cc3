/*
 * Derives a download file name in priority order: the Content-Disposition header, then the last
 * URL path segment, then a generic name whose extension comes from the MIME type. The chosen name
 * is stripped of directories and reserved characters. If nothing remains, the generic name is
 * used, so choose never returns blank.
 */
package com.selletro.app

import java.net.URLDecoder

object DownloadNames {
    fun choose(url: String, contentDisposition: String?, mimeType: String?): String {
        val chosen = filenameFromDisposition(contentDisposition)
            ?: filenameFromUrl(url)
            ?: fallback(mimeType)
        return sanitize(chosen).ifBlank { fallback(mimeType) }
    }

    private fun filenameFromDisposition(header: String?): String? {
        if (header.isNullOrBlank()) return null
        // The RFC 6266 filename* form is tried first. An optional UTF-8'' prefix is skipped and
        // the value is percent-decoded, so filename*=UTF-8''r%C3%A9sum%C3%A9.pdf gives résumé.pdf.
        val encoded = Regex("filename\\*\\s*=\\s*(?:UTF-8''|utf-8'')?[\"']?([^\";]+)", RegexOption.IGNORE_CASE)
            .find(header)?.groupValues?.getOrNull(1)
        if (!encoded.isNullOrBlank()) return decode(encoded.trim().trim('"', '\''))
        // A quoted value is taken as is, without percent-decoding; filename="report 1.pdf" gives
        // report 1.pdf.
        val quoted = Regex("filename\\s*=\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE)
            .find(header)?.groupValues?.getOrNull(1)
        if (quoted != null) return quoted.trim().takeIf(String::isNotEmpty)
        // An unquoted value runs up to the next semicolon.
        val plain = Regex("filename\\s*=\\s*([^\";]+)", RegexOption.IGNORE_CASE)
            .find(header)?.groupValues?.getOrNull(1)
        return plain?.trim()?.trim('"', '\'')?.takeIf(String::isNotEmpty)
    }

    private fun filenameFromUrl(url: String): String? {
        val path = url.substringBefore('?').substringBefore('#')
        val name = path.substringAfterLast('/', "")
        return name.takeIf { it.isNotBlank() && '.' in it }?.let(::decode)
    }

    private fun decode(value: String): String {
        return try {
            // URLDecoder turns + into a space and throws on malformed escapes; when it throws, the
            // raw text is kept.
            URLDecoder.decode(value, Charsets.UTF_8.name())
        } catch (_: Exception) {
            value
        }
    }

    private fun sanitize(raw: String): String {
        // Keeps only the text after the last slash or backslash, replaces unsafe characters with
        // underscores, trims dots and spaces and caps the length at 120. For example, ../a:b.txt
        // becomes a_b.txt.
        return raw.substringAfterLast('/').substringAfterLast('\\').trim()
            .replace(Regex("[:*?\"<>|\\p{Cntrl}]"), "_")
            .trim('.', ' ')
            .take(120)
    }

    private fun fallback(mimeType: String?): String {
        // Parameters such as ;charset are dropped before matching, and null or unknown types get
        // bin.
        val extension = when (mimeType?.substringBefore(';')?.trim()?.lowercase()) {
            "application/pdf" -> "pdf"
            "image/png" -> "png"
            "image/jpeg" -> "jpg"
            "image/webp" -> "webp"
            "text/plain" -> "txt"
            else -> "bin"
        }
        return "siteportal-download.$extension"
    }
}
