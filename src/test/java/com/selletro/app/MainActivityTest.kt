/*
 * Drives MainActivity under Robolectric and checks how it wires its WebView: the launch page, link
 * routing, popups, downloads through DownloadManager, the file picker, error panels, back
 * handling, progress, state restore and debug logging. Each test reaches the WebViewClient and
 * WebChromeClient through the WebView's shadow. It calls their callbacks directly with requests,
 * errors and chooser parameters built as anonymous objects. Where the activity's reaction appears
 * only later, the test idles the main looper before asserting.
 */
package com.selletro.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new test instance per test, so every test gets its own controller and
     * activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Lazy, so the activity runs its full start lifecycle only when a test first touches it; the
     * lazies below share that one activity.
     */
    private val activity: MainActivity by lazy { controller.setup().get() }
    private val web by lazy { activity.web }
    private val client by lazy { shadowOf(web).webViewClient }
    private val chrome by lazy { shadowOf(web).webChromeClient }
    private val page = "https://siteportal.example/dashboard/orders"

    /**
     * An extension property, so the same lookup also works on the recreated activity in the
     * history test.
     */
    private val MainActivity.web: WebView get() = findViewById(R.id.dashboard_web)

    /**
     * Launches a separate activity with a VIEW intent for the link and returns what its WebView
     * loaded, leaving the shared activity untouched.
     */
    private fun loadedUrl(link: String) = shadowOf(
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get().web,
    ).lastLoadedUrl

    /**
     * Only url, main-frame, redirect and method vary between cases; every request claims a user
     * gesture and carries no headers.
     */
    private fun request(url: String, mainFrame: Boolean = true, redirect: Boolean = false, method: String = "GET") =
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = redirect
            override fun hasGesture() = true
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

    private fun error(code: Int, text: String) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = text
    }

    /**
     * createIntent returns an empty intent, so the picker action and MIME extras asserted later
     * must come from the activity itself.
     */
    private fun chooser(mode: Int, accept: String) = object : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    /**
     * Runs everything queued on the main looper, so posted reactions take effect before the
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun offlineText() = activity.findViewById<TextView>(R.id.offline_message).text.toString()
    /**
     * The shadow records enqueued requests in order, and the tests use their indexes 0 and 1 as
     * the download ids.
     */
    private fun downloads() = shadowOf(activity.getSystemService(DownloadManager::class.java))
    /**
     * Fires the download listener the activity set on the given WebView, with a fixed user agent
     * and a content length of 10.
     */
    private fun download(url: String, disposition: String?, mimeType: String?, view: WebView = web) =
        shadowOf(view).downloadListener.onDownloadStart(url, "agent/1", disposition, mimeType, 10)
    /**
     * Idling lets the completion receiver run before the test checks the toast.
     */
    private fun finishDownload(id: Long) {
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
    }

    @Test
    fun launcherStartOpensDashboard() {
        assertEquals(UrlPolicy.DASHBOARD_URL, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        // The app's marker is appended to the WebView's agent string rather than replacing it, so
        // only the ending is checked.
        assertTrue(web.settings.userAgentString.endsWith("SelleTroAndroid/1.0"))
    }

    @Test
    fun dashboardLinkOpensThatPageOtherLinksTheDashboard() {
        val link = "https://siteportal.example/dashboard/orders?id=7"
        // A dashboard link opens as given, query included; another host or plain http falls back
        // to the dashboard.
        assertEquals(link, loadedUrl(link))
        assertEquals(UrlPolicy.DASHBOARD_URL, loadedUrl("https://other.example/dashboard"))
        assertEquals(UrlPolicy.DASHBOARD_URL, loadedUrl("http://siteportal.example/dashboard"))
    }

    @Test
    fun linksStayOpenOutsideOrAreBlocked() {
        // false lets the WebView load the page itself; true means the activity took over, here by
        // sending the URL to another app with ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(web, request(page)))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/page")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://other.example/page", opened.dataString)

        // A blocked URL is swallowed with a toast and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://siteportal.example/dashboard")))
        assertEquals(activity.getString(R.string.link_blocked), toast())
        assertNull(shadowOf(activity).nextStartedActivity)
        // Subframe loads and POST requests are not intercepted, even over plain http.
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://ads.example/frame", mainFrame = false)))
        assertFalse(client.shouldOverrideUrlLoading(web, request(page, method = "POST")))

        // With activity checking on, an intent that no app resolves fails to start, so the tel
        // link gives the unavailable toast instead.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+27110000000")))
        assertEquals(activity.getString(R.string.link_unavailable), toast())
    }

    @Test
    fun inAppRedirectIsReplayedOnceThenFollowed() {
        // The first in-app redirect is cancelled and its URL is loaded afresh after a post. When
        // the same redirect comes a second time, it is let through.
        assertTrue(client.shouldOverrideUrlLoading(web, request(page, redirect = true)))
        idle()
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(web, request(page, redirect = true)))
    }

    @Test
    fun popupUrlIsRoutedAndNeverRendered() {
        // onCreateWindow fills the transport with a new WebView whose client only routes. Outside
        // links open externally, in-app links load in the main WebView, and the popup itself never
        // loads anything.
        val transport = web.WebViewTransport()
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popup = transport.webView
        val popupClient = shadowOf(popup).webViewClient
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://other.example/share")))
        assertEquals("https://other.example/share", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request(page)))
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertNull(shadowOf(popup).lastLoadedUrl)
    }

    @Test
    fun httpsDownloadIsEnqueuedAndReported() {
        // The session cookie and the page's user agent must be copied onto the DownloadManager
        // request, because the system downloader makes its own HTTP request outside the WebView.
        CookieManager.getInstance().setCookie("https://siteportal.example", "ea_hosting_session=abc")
        download("https://siteportal.example/files/export", "attachment; filename=\"orders.csv\"", "text/csv")
        val request = shadowOf(downloads().getRequest(0))
        assertEquals("orders.csv", request.title)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("ea_hosting_session=abc", headers["Cookie"])
        assertEquals("agent/1", headers["User-Agent"])
        assertEquals(activity.getString(R.string.download_started, "orders.csv"), toast())
        // The status set on the shadow request decides whether completion gives the complete or
        // the failed toast.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        finishDownload(0)
        assertEquals(activity.getString(R.string.download_complete, "orders.csv"), toast())

        // With no disposition, the name comes from the URL path.
        download("https://siteportal.example/files/report.pdf", null, "application/pdf")
        shadowOf(downloads().getRequest(1)).status = DownloadManager.STATUS_FAILED
        finishDownload(1)
        assertEquals(activity.getString(R.string.download_failed, "report.pdf"), toast())
    }

    @Test
    fun httpDownloadIsRefusedAndInAppPageReloadsOnce() {
        // A plain http download is refused before anything is enqueued.
        download("http://siteportal.example/files/report.pdf", null, "application/pdf")
        assertEquals(activity.getString(R.string.download_blocked), toast())
        assertEquals(0, downloads().requestCount)

        // An in-app page delivered as a download is loaded once in the WebView after a post. A
        // repeat for the same URL is not reloaded, even after another page has loaded in between,
        // and nothing is ever enqueued.
        download(page, null, "text/html")
        idle()
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        web.loadUrl(UrlPolicy.DASHBOARD_URL)
        download(page, null, "text/html")
        idle()
        assertEquals(UrlPolicy.DASHBOARD_URL, shadowOf(web).lastLoadedUrl)
        assertEquals(0, downloads().requestCount)
    }

    @Test
    fun fileChooserOpensDocumentsAndDeliversThePick() {
        val answers = mutableListOf<Array<Uri>?>()
        // Multiple mode uses ACTION_OPEN_DOCUMENT with the mapped MIME list and allow-multiple
        // set.
        assertTrue(chrome.onShowFileChooser(web, { answers += it }, chooser(FileChooserParams.MODE_OPEN_MULTIPLE, "image/*,.csv")))
        val several = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, several.action)
        assertArrayEquals(arrayOf("image/*", "application/octet-stream", "*/*"), several.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(several.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        // Opening a second chooser while the first is pending answers the first callback with
        // null, so no callback is left waiting.
        assertTrue(chrome.onShowFileChooser(web, { answers += it }, chooser(FileChooserParams.MODE_OPEN, "application/pdf")))
        assertEquals(listOf(null), answers)
        val one = shadowOf(activity).nextStartedActivityForResult.intent
        // A single concrete type goes into the intent's type, and single mode sets no
        // allow-multiple extra.
        assertEquals("application/pdf", one.type)
        assertFalse(one.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))
        val picked = Uri.parse("content://files/report.pdf")
        // A RESULT_OK answer reaches the callback as a one-element array holding the picked URI.
        shadowOf(activity).receiveResult(one, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), answers[1]?.toList())

        chrome.onShowFileChooser(web, { answers += it }, chooser(FileChooserParams.MODE_OPEN, "image/*"))
        // Cancelling delivers null. When no picker app can start, onShowFileChooser returns false
        // and still answers the callback with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        shadowOf(activity.application).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(web, { answers += it }, chooser(FileChooserParams.MODE_OPEN, "image/*")))
        assertEquals(listOf(null, null), answers.drop(2))
    }

    @Test
    fun mainFrameErrorShowsOfflinePanelOthersLeaveThePage() {
        // Aborted loads, HTTP error statuses and subframe failures never show the panel. A
        // main-frame failure followed by onPageStarted for another page leaves it hidden once
        // idle.
        client.onReceivedError(web, request(page), error(-6, "net::ERR_ABORTED"))
        client.onReceivedHttpError(web, request(page), WebResourceResponse("text/html", "utf-8", 500, "Error", emptyMap(), null))
        client.onReceivedError(web, request("https://cdn.example/app.js", mainFrame = false), error(-2, "net::ERR_NAME_NOT_RESOLVED"))
        client.onReceivedError(web, request(page), error(-2, "net::ERR_NAME_NOT_RESOLVED"))
        client.onPageStarted(web, UrlPolicy.DASHBOARD_URL, null)
        idle()
        assertFalse(shown(R.id.offline_panel))

        // A main-frame disconnect shows the panel with the offline text.
        client.onReceivedError(web, request(page), error(-2, "net::ERR_INTERNET_DISCONNECTED"))
        idle()
        assertTrue(shown(R.id.offline_panel))
        assertEquals(activity.getString(R.string.offline_message), offlineText())
    }

    @Test
    fun sslErrorIsCancelledAndRetryReloadsLastHttpsPage() {
        // The retry target is the last https page, so the later http start doesn't replace it.
        client.onPageStarted(web, page, null)
        client.onPageStarted(web, "http://siteportal.example/plain", null)
        var cancelled = false
        // The handler records cancel, which the activity must call instead of proceeding.
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        client.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, page))
        assertTrue(cancelled)
        assertTrue(shown(R.id.offline_panel))
        assertEquals(activity.getString(R.string.ssl_message), offlineText())

        // Retry hides the panel at once and reloads the remembered https page.
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertFalse(shown(R.id.offline_panel))
        assertEquals(page, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun backClosesPanelThenStepsBackThenFinishes() {
        // Two history entries, so one step back is possible after the panel closes.
        shadowOf(web).pushEntryToHistory(UrlPolicy.DASHBOARD_URL)
        shadowOf(web).pushEntryToHistory(page)
        client.onReceivedError(web, request(page), error(-2, "net::ERR_INTERNET_DISCONNECTED"))
        idle()
        // The first back only closes the panel. The second steps back in history. The third
        // finishes, because the WebView can no longer go back.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(shown(R.id.offline_panel))
        assertEquals(0, shadowOf(web).goBackInvocations)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun progressBarShowsOnlyWhileLoading() {
        // The bar is visible strictly between 0 and 100, and onPageFinished hides it even in
        // mid-progress.
        val visible = listOf(0, 1, 99, 100).map { chrome.onProgressChanged(web, it); shown(R.id.load_progress) }
        assertEquals(listOf(false, true, true, false), visible)
        chrome.onProgressChanged(web, 50)
        client.onPageFinished(web, page)
        assertFalse(shown(R.id.load_progress))
    }

    @Test
    fun historySurvivesRecreationAndDestroyReleasesReceiver() {
        shadowOf(web).pushEntryToHistory(UrlPolicy.DASHBOARD_URL)
        shadowOf(web).pushEntryToHistory(page)
        // Recreation restores the WebView's history from saved state, so the new WebView sits on
        // the last page and can still go back.
        controller.recreate()
        val restored = controller.get().web
        assertTrue(restored.canGoBack())
        assertEquals(page, restored.url)

        // A download registers one completion receiver on the application, and destroy must
        // unregister it or the receiver would outlive the activity.
        download("https://siteportal.example/a.pdf", null, "application/pdf", restored)
        val registered = { shadowOf(activity.application).registeredReceivers.count { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) } }
        assertEquals(1, registered())
        controller.pause().stop().destroy()
        assertEquals(0, registered())
    }

    @Test
    fun diagnosticsLogOnlyInDebuggableBuildsWithoutSecrets() {
        CookieManager.getInstance().setCookie("https://siteportal.example", "ea_hosting_session=secret42")
        val link = "$page?token=xyz"
        // Toggling the flag on the live activity changes the outcome, so debuggability is read at
        // each navigation rather than once at start.
        activity.applicationInfo.flags = activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        client.shouldOverrideUrlLoading(web, request(link))
        assertTrue(ShadowLog.getLogsForTag("MFEA").isEmpty())

        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        client.shouldOverrideUrlLoading(web, request(link))
        val lines = ShadowLog.getLogsForTag("MFEA").map { it.msg }
        // The logged line drops the query and reports only whether the session cookie exists,
        // never its value.
        assertEquals(listOf("nav method=GET redirect=false url=$page sessionCookie=true"), lines)
    }
}
