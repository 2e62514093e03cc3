package com.selletro.app

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start(intent: Intent? = null): MainActivity =
        (intent?.let { Robolectric.buildActivity(MainActivity::class.java, it) }
            ?: Robolectric.buildActivity(MainActivity::class.java)).setup().get()

    private val MainActivity.web: WebView get() = findViewById(R.id.dashboard_web)

    private fun loadedUrl(link: String) =
        shadowOf(start(Intent(Intent.ACTION_VIEW, Uri.parse(link))).web).lastLoadedUrl

    @Test
    fun launcherStartOpensDashboard() {
        val web = start().web
        assertEquals(UrlPolicy.DASHBOARD_URL, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(web.settings.userAgentString.endsWith("SelleTroAndroid/1.0"))
    }

    @Test
    fun dashboardLinkOpensThatPageOtherLinksTheDashboard() {
        val link = "https://siteportal.example/dashboard/orders?id=7"
        assertEquals(link, loadedUrl(link))
        assertEquals(UrlPolicy.DASHBOARD_URL, loadedUrl("https://other.example/dashboard"))
        assertEquals(UrlPolicy.DASHBOARD_URL, loadedUrl("http://siteportal.example/dashboard"))
    }
}
