/*
 * Checks WebNav's helpers for diagnostic logs. safeUrl cuts everything from the first ? or #.
 * sessionPresent looks for a non-empty ea_hosting_session cookie, and isAbortedNavigation
 * recognises aborted loads.
 */
package com.selletro.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WebNavTest {
    @Test
    fun safeUrlCutsQueryAndFragment() {
        assertEquals("https://a.example/p", WebNav.safeUrl("https://a.example/p?token=1#f"))
        assertEquals("https://a.example/p", WebNav.safeUrl("https://a.example/p#f?x=1"))
        assertEquals("", WebNav.safeUrl(null))
    }

    @Test
    fun sessionPresent() {
        assertTrue(WebNav.sessionPresent("a=1; ea_hosting_session=abc; b=2"))
        assertFalse(WebNav.sessionPresent("a=1; ea_hosting_session="))
        // The literal text null counts as no session.
        assertFalse(WebNav.sessionPresent("ea_hosting_session=null"))
        assertFalse(WebNav.sessionPresent("other_session=abc"))
        assertFalse(WebNav.sessionPresent(null))
    }

    @Test
    fun abortedNavigation() {
        assertTrue(WebNav.isAbortedNavigation(-6, "net::ERR_ABORTED"))
        assertTrue(WebNav.isAbortedNavigation(-1, "Request aborted"))
        // Neither the code nor the word alone decides. Code -6 with a bare "aborted" fails while
        // -1 with "Request aborted" passes, and a null description never matches.
        assertFalse(WebNav.isAbortedNavigation(-6, "aborted"))
        assertFalse(WebNav.isAbortedNavigation(-2, "net::ERR_NAME_NOT_RESOLVED"))
        assertFalse(WebNav.isAbortedNavigation(-1, null))
    }
}
