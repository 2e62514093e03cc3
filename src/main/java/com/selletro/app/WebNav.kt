/*
 * Helpers for WebView navigation: removing the query and fragment from a URL, checking a Cookie
 * header for a non-empty session cookie, and recognising aborted loads from an error code and
 * description.
 */
package com.selletro.app

object WebNav {
    const val SESSION_COOKIE = "ea_hosting_session"

    fun safeUrl(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        // The URL is cut at whichever of ? or # comes first, so a/b#x?y gives a/b.
        val cut = listOf(raw.indexOf('?'), raw.indexOf('#')).filter { it >= 0 }.minOrNull()
        return if (cut != null) raw.substring(0, cut) else raw
    }

    fun sessionPresent(cookieHeader: String?): Boolean {
        if (cookieHeader.isNullOrBlank()) return false
        return cookieHeader.split(';').any { cookie ->
            val name = cookie.substringBefore('=').trim()
            val value = cookie.substringAfter('=', "").trim()
            // A value of null in any case counts as no session.
            name == SESSION_COOKIE && value.isNotEmpty() && !value.equals("null", ignoreCase = true)
        }
    }

    fun isAbortedNavigation(errorCode: Int, description: CharSequence?): Boolean {
        val text = description?.toString().orEmpty()
        if (text.contains("ERR_ABORTED", ignoreCase = true)) return true
        return errorCode == -1 && text.contains("abort", ignoreCase = true)
    }
}
