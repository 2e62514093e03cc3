/*
 * Classifies URLs for navigation. decide allows only https for web pages. It keeps the site's own
 * hosts and a fixed set of payment domains, with their subdomains, in the app, and sends every
 * other https host outside. mailto and tel go outside, while blob, data and about stay in the app.
 * isDashboardLaunch separately checks whether a URL is an https dashboard path on the site's
 * hosts.
 */
package com.selletro.app

import java.net.URI

object UrlPolicy {
    const val DASHBOARD_URL = "https://siteportal.example/dashboard"

    private val siteHosts = setOf("siteportal.example", "www.siteportal.example")
    private val paymentSuffixes = listOf(
        "payfast.co.za",
        "paypal.com",
        "paypalobjects.com",
        "nowpayments.io",
    )

    fun decide(raw: String?): Navigation {
        if (raw.isNullOrBlank()) return Navigation.Blocked
        val uri = parse(raw) ?: return Navigation.Blocked
        val scheme = uri.scheme?.lowercase() ?: return Navigation.Blocked
        if (scheme == "mailto" || scheme == "tel") return Navigation.External
        if (scheme == "blob" || scheme == "data" || scheme == "about") return Navigation.InApp
        // Plain http and any other unlisted scheme are blocked, even on the site's hosts.
        if (scheme != "https") return Navigation.Blocked
        val host = uri.host?.lowercase() ?: return Navigation.Blocked
        if (host in siteHosts) {
            // On the site itself, the public homepage and the mentor login open externally, and
            // every other path stays in the app.
            return if (isPublicHomepage(uri) || isMentorLogin(uri)) Navigation.External else Navigation.InApp
        }
        // The host must equal a suffix or end with a dot plus that suffix. Subdomains therefore
        // match, but a host that merely ends in the same letters does not.
        if (paymentSuffixes.any { host == it || host.endsWith(".$it") }) return Navigation.InApp
        return Navigation.External
    }

    fun isDashboardLaunch(raw: String?): Boolean {
        val uri = parse(raw) ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        val host = uri.host?.lowercase() ?: return false
        if (host !in siteHosts) return false
        val path = normalize(uri.path)
        return path == "/dashboard" || path.startsWith("/dashboard/")
    }

    private fun isPublicHomepage(uri: URI): Boolean {
        val path = normalize(uri.path)
        return path == "/" || path == "/index.html"
    }

    private fun isMentorLogin(uri: URI): Boolean =
        normalize(uri.path).lowercase() == "/mentor/login"

    private fun normalize(path: String?): String {
        // Null or blank paths become /, and one trailing slash is dropped except on the root, so
        // /dashboard/ compares equal to /dashboard.
        val value = path?.takeIf(String::isNotBlank) ?: "/"
        return if (value.length > 1 && value.endsWith("/")) value.dropLast(1) else value
    }

    private fun parse(raw: String?): URI? {
        if (raw.isNullOrBlank()) return null
        return try {
            // URI throws on spaces and other illegal characters. That turns into null here, which
            // callers treat as Blocked or false.
            URI(raw.trim())
        } catch (_: Exception) {
            null
        }
    }
}
