/*
 * Checks how DownloadNames.choose picks a saved file name. A Content-Disposition name wins first,
 * then the last URL path segment. Failing those, a base name gets an extension from the MIME type,
 * and .bin when no type is given.
 */
package com.selletro.app

import org.junit.Assert.assertEquals
import org.junit.Test

class DownloadNamesTest {
    private val url = "https://siteportal.example/download"

    @Test
    fun nameFromDisposition() {
        assertEquals("a b.pdf", DownloadNames.choose(url, "attachment; filename*=UTF-8''\"a%20b.pdf\"", null))
        assertEquals("a.pdf", DownloadNames.choose(url, "attachment; filename*='a.pdf'", null))
        assertEquals("a.pdf", DownloadNames.choose(url, "attachment; filename='a.pdf'", null))
        assertEquals("report.pdf", DownloadNames.choose(url, "attachment; filename=\"report.pdf\"", null))
    }

    @Test
    fun nameFromUrlThenMimeFallback() {
        // The query is dropped and %20 decoded before the last path segment becomes the name.
        assertEquals("report 7.csv", DownloadNames.choose("https://siteportal.example/files/report%207.csv?x=1", null, null))
        assertEquals("siteportal-download.webp", DownloadNames.choose(url, null, "image/webp"))
        // An empty disposition counts as absent, and MIME parameters after the semicolon don't
        // affect the extension.
        assertEquals("siteportal-download.pdf", DownloadNames.choose(url, "", "application/pdf; charset=binary"))
        assertEquals("siteportal-download.bin", DownloadNames.choose(url, null, null))
    }

    @Test
    fun reservedCharactersAndEdgeDotsAreReplaced() {
        // Surrounding spaces and dots are trimmed and each reserved character becomes an
        // underscore, so " .a:b*c?d.pdf. " gives a_b_c_d.pdf.
        assertEquals("a_b_c_d.pdf", DownloadNames.choose(url, "attachment; filename=\" .a:b*c?d.pdf. \"", null))
        assertEquals("x_y.txt", DownloadNames.choose(url, "attachment; filename=\"dir/x|y.txt\"", null))
        // A name of only dots trims to nothing, so the MIME fallback is used.
        assertEquals("siteportal-download.txt", DownloadNames.choose(url, "attachment; filename=\"...\"", "text/plain"))
    }
}
