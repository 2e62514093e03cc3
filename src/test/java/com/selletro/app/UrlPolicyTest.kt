/*
 * Checks UrlPolicy.decide, which sorts every URL into InApp, External or Blocked, and
 * isDashboardLaunch, which says whether a link may open directly. assertDecides passes each URL as
 * the failure message, so a failing case names itself.
 */
package com.selletro.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UrlPolicyTest {
    private fun assertDecides(expected: Navigation, vararg urls: String?) =
        urls.forEach { assertEquals(it, expected, UrlPolicy.decide(it)) }

    /**
     * Host matching ignores case and a www prefix, and blob, data and about:blank URLs stay in the
     * WebView.
     */
    @Test
    fun sitePagesAndPaymentHostsStayInApp() = assertDecides(
        Navigation.InApp,
        UrlPolicy.DASHBOARD_URL,
        "https://WWW.siteportal.example/products/7",
        "https://www.paypal.com/checkout",
        "https://sandbox.payfast.co.za/eng/process",
        "blob:https://siteportal.example/1",
        "data:text/plain,hi",
        "about:blank",
    )

    /**
     * Site pages outside the dashboard, such as the bare homepage and login, open outside the app.
     * A host that merely ends in a payment host's name isn't treated as that host.
     */
    @Test
    fun homepageLoginOtherHttpsMailAndPhoneOpenOutside() = assertDecides(
        Navigation.External,
        "https://siteportal.example",
        "https://siteportal.example/index.html",
        "https://www.siteportal.example/mentor/login/",
        "https://notpaypal.com/",
        "https://other.example/page",
        "mailto:help@siteportal.example",
        "tel:+27110000000",
    )

    /**
     * Plain http is blocked even on the site's own host, and null, blank or malformed URLs are
     * blocked too.
     */
    @Test
    fun httpOtherSchemesBlankAndUnparsableAreBlocked() = assertDecides(
        Navigation.Blocked,
        "http://siteportal.example/dashboard",
        "javascript:alert(1)",
        "intent://scan#Intent;end",
        null,
        " ",
        "https://bad host/",
        "https:/dashboard",
    )

    /**
     * Only https links on the site host under the /dashboard path qualify; /dashboards shows the
     * match is by path segment, and the scheme's case is ignored.
     */
    @Test
    fun dashboardLaunch() {
        assertTrue(UrlPolicy.isDashboardLaunch("https://www.siteportal.example/dashboard/"))
        assertTrue(UrlPolicy.isDashboardLaunch("HTTPS://siteportal.example/dashboard/orders?id=7"))
        assertFalse(UrlPolicy.isDashboardLaunch("https://siteportal.example/dashboards"))
        assertFalse(UrlPolicy.isDashboardLaunch("https://siteportal.example/"))
        assertFalse(UrlPolicy.isDashboardLaunch("https://evil.example/dashboard"))
        assertFalse(UrlPolicy.isDashboardLaunch("http://siteportal.example/dashboard"))
        assertFalse(UrlPolicy.isDashboardLaunch(null))
    }
}
