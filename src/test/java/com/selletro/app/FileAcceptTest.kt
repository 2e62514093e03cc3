/*
 * Checks that FileAccept.mimeTypes turns accept strings into an ordered MIME type list, covering
 * null, blank, mixed-case, comma-joined, wildcard and file-extension input.
 */
package com.selletro.app

import org.junit.Assert.assertEquals
import org.junit.Test

class FileAcceptTest {
    /**
     * Fallback pair expected after any specific types; its order matters because assertEquals
     * compares lists element by element.
     */
    private val generic = listOf("application/octet-stream", "*/*")

    @Test
    fun mimeTypes() {
        assertEquals(listOf("*/*"), FileAccept.mimeTypes(null))
        // Blank or empty entries behave the same as null input.
        assertEquals(listOf("*/*"), FileAccept.mimeTypes(arrayOf(" ", "")))
        assertEquals(listOf("image/png", "image/jpeg"), FileAccept.mimeTypes(arrayOf("image/png, IMAGE/JPEG")))
        assertEquals(listOf("application/pdf"), FileAccept.mimeTypes(arrayOf("application/pdf")))
        assertEquals(generic, FileAccept.mimeTypes(arrayOf("*/*")))
        assertEquals(listOf("image/*") + generic, FileAccept.mimeTypes(arrayOf("image/*,.csv")))
        assertEquals(listOf("image/*") + generic, FileAccept.mimeTypes(arrayOf("image/*", "xlsx")))
        // Here the extension beside an exact type adds no fallback, unlike the wildcard cases
        // above.
        assertEquals(listOf("image/png"), FileAccept.mimeTypes(arrayOf("image/png,.txt")))
        assertEquals(generic, FileAccept.mimeTypes(arrayOf(".txt")))
    }
}
