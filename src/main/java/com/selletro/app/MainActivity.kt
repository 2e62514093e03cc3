/*
 * Hosts the dashboard in one WebView and sends each top-level navigation to one of three outcomes
 * from UrlPolicy.decide: it loads in place, opens in another app, or is refused with a toast.
 * DashboardClient handles navigation, redirects, page lifecycle and errors, while DashboardChrome
 * handles progress, popup windows and file chooser requests. The download listener either reloads
 * page-like responses in the WebView or passes https downloads to DownloadBridge. Shared fields
 * connect these callbacks: lastUrl feeds the retry button, navigationToken drops stale error
 * panels, and continuedRedirect and documentReload stop the same URL being reloaded over and over.
 */
package com.selletro.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var offline: View
    private lateinit var offlineMessage: TextView
    private lateinit var downloads: DownloadBridge
    /**
     * Holds the request between onShowFileChooser and the picker result. The WebView expects one
     * answer per request, so a pending callback is answered with null before it is replaced, and
     * it is cleared before delivery.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Last https URL a page started on. The retry button reloads it and falls back to the
     * dashboard if it is blank.
     */
    private var lastUrl = UrlPolicy.DASHBOARD_URL
    /**
     * Bumped on every page start. An error captures the current value and shows the offline panel
     * only if no newer page has started before its posted check runs.
     */
    private var navigationToken = 0
    /**
     * One popup WebView, reused for every window.open and never added to the layout. It exists
     * only to catch the URL the popup tries to load.
     */
    private var popupView: WebView? = null
    /**
     * Sanitised in-app redirect target already re-issued with loadUrl. If that same URL arrives
     * again as a redirect, it is allowed through instead of reloaded. The field is cleared when
     * that page finishes.
     */
    private var continuedRedirect: String? = null
    /**
     * Sanitised URL of the last page-like response reloaded from the download listener, so the
     * same response is not reloaded a second time.
     */
    private var documentReload: String? = null

    /**
     * True only in debuggable builds. It gates WebView remote debugging and all logNav output.
     */
    private val diagnostics: Boolean
        get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * parseResult turns the picker's result code and data into a URI array, or null when
     * cancelled. The callback is cleared before delivery so a later request starts fresh.
     */
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val callback = fileCallback ?: return@registerForActivityResult
        fileCallback = null
        callback.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data),
        )
    }

    /**
     * The result is ignored, so downloads are enqueued whether or not notifications are granted.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // The splash screen library requires installSplashScreen before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        if (diagnostics) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.dashboard_web)
        progress = findViewById(R.id.load_progress)
        offline = findViewById(R.id.offline_panel)
        offlineMessage = findViewById(R.id.offline_message)
        downloads = DownloadBridge(this)

        // Hides the offline panel and reloads the last https page, or the dashboard if none was
        // recorded.
        findViewById<Button>(R.id.retry_button).setOnClickListener {
            offline.visibility = View.GONE
            webView.visibility = View.VISIBLE
            webView.loadUrl(lastUrl.ifBlank { UrlPolicy.DASHBOARD_URL })
        }

        // Third-party cookies are allowed for this WebView only, which is why this runs after the
        // view is found.
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        webView.setBackgroundColor(getColor(R.color.black))
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            mediaPlaybackRequiresUserGesture = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = true
            // Together with multiple-window support, this routes window.open to
            // DashboardChrome.onCreateWindow instead of ignoring it.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            userAgentString = "$userAgentString SelleTroAndroid/1.0"
        }
        webView.webViewClient = DashboardClient()
        webView.webChromeClient = DashboardChrome()
        // Example: an in-app URL with mime "text/html" and no attachment disposition is reloaded
        // as a page; an https "application/pdf" attachment goes to DownloadBridge.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            logNav("download mime=${mimeType ?: "unknown"} url=${WebNav.safeUrl(url)}")
            if (isDocumentResponse(url, contentDisposition, mimeType)) {
                val safeUrl = WebNav.safeUrl(url)
                // Reloads only if this URL is neither the last reloaded response nor the page
                // already showing, so a server that keeps answering it as a download cannot loop.
                if (documentReload != safeUrl && WebNav.safeUrl(webView.url) != safeUrl) {
                    documentReload = safeUrl
                    // Posted, so loadUrl runs after the download callback returns.
                    webView.post { webView.loadUrl(url) }
                }
                return@setDownloadListener
            }
            if (!url.startsWith("https://")) {
                Toast.makeText(this, R.string.download_blocked, Toast.LENGTH_LONG).show()
                return@setDownloadListener
            }
            // The permission prompt is not awaited; the download is enqueued at once.
            requestNotificationPermission()
            downloads.enqueue(url, userAgent, contentDisposition, mimeType)
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back first dismisses the offline panel, then walks WebView history, and only
                    // then closes the activity.
                    when {
                        offline.visibility == View.VISIBLE -> {
                            offline.visibility = View.GONE
                            webView.visibility = View.VISIBLE
                        }
                        webView.canGoBack() -> webView.goBack()
                        else -> finish()
                    }
                }
            },
        )

        if (savedInstanceState == null) {
            // On a cold start, a launch URL is used only if UrlPolicy.isDashboardLaunch accepts
            // it. On recreation, the saved WebView history is restored instead of loading anew.
            webView.loadUrl(intent.dataString?.takeIf(UrlPolicy::isDashboardLaunch) ?: UrlPolicy.DASHBOARD_URL)
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the outgoing bundle carries the WebView's back/forward list.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // Pushes in-memory cookies to storage before the app can be backgrounded or killed, so the
        // session persists.
        CookieManager.getInstance().flush()
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        // Runs on every destroy, including configuration recreation, while the WebView itself is
        // destroyed only when finishing.
        downloads.release()
        popupView?.destroy()
        popupView = null
        if (isFinishing) webView.destroy()
        super.onDestroy()
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33); older versions
        // request nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * If no installed app can view the URI, a short toast replaces the crash.
     */
    private fun openExternal(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.link_unavailable, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showOffline(message: String) {
        offlineMessage.text = message
        offline.visibility = View.VISIBLE
        progress.visibility = View.GONE
    }

    private fun logNav(message: String) {
        if (diagnostics) Log.i(LOG_TAG, message)
    }

    /**
     * Checks the cookie jar for the URL only if it is https, otherwise for the dashboard. Only a
     * presence flag is logged, never the cookie value.
     */
    private fun sessionState(url: String?): String {
        val safeUrl = url?.takeIf { it.startsWith("https://") } ?: UrlPolicy.DASHBOARD_URL
        val present = WebNav.sessionPresent(CookieManager.getInstance().getCookie(safeUrl))
        return "sessionCookie=$present"
    }

    private fun isDocumentResponse(url: String, contentDisposition: String?, mimeType: String?): Boolean {
        if (UrlPolicy.decide(url) != Navigation.InApp) return false
        if ((contentDisposition ?: "").contains("attachment", ignoreCase = true)) return false
        val type = (mimeType ?: "").lowercase()
        return type.isEmpty() || type.startsWith("text/") || "html" in type || "json" in type
    }

    private inner class DashboardChrome : WebChromeClient() {
        /**
         * The bar shows only for 1 to 99, so both 0 and 100 hide it.
         */
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            progress.progress = newProgress
            progress.visibility =
                if (newProgress in 1..99) View.VISIBLE else View.GONE
        }

        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?,
        ): Boolean {
            val popup = popupView ?: WebView(this@MainActivity).also { popupView = it }
            popup.webViewClient = object : WebViewClient() {
                // Every load the popup attempts is cancelled and routed, so nothing renders in the
                // popup; in-app targets load in the main WebView instead.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    routePopup(request.url.toString())
                    return true
                }
            }
            // Without a transport, returning false reports that no window was created.
            val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
            transport.webView = popup
            resultMsg.sendToTarget()
            return true
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?,
        ): Boolean {
            // Answers any earlier unfinished request with null before taking the new one.
            fileCallback?.onReceiveValue(null)
            fileCallback = filePathCallback

            val mimeTypes = FileAccept.mimeTypes(fileChooserParams?.acceptTypes)
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                type = if (mimeTypes.size == 1) mimeTypes[0] else "*/*"
                if (mimeTypes.size > 1) {
                    putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
                }
                if (fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            }
            // If no app handles ACTION_OPEN_DOCUMENT, the request is answered with null and false
            // tells the WebView no chooser opened.
            return try {
                filePicker.launch(intent)
                true
            } catch (_: ActivityNotFoundException) {
                fileCallback = null
                filePathCallback?.onReceiveValue(null)
                false
            }
        }

        fun routePopup(url: String) {
            when (UrlPolicy.decide(url)) {
                Navigation.InApp -> webView.loadUrl(url)
                Navigation.External -> openExternal(Uri.parse(url))
                Navigation.Blocked -> Toast.makeText(
                    this@MainActivity,
                    R.string.link_blocked,
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    private inner class DashboardClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Subframe navigations always load unchanged.
            if (!request.isForMainFrame) return false
            val url = request.url.toString()
            logNav(
                "nav method=${request.method} redirect=${request.isRedirect} url=${WebNav.safeUrl(url)} ${sessionState(url)}",
            )
            // loadUrl would re-issue a POST as a GET, so in-app POSTs continue as they are and
            // only non-in-app targets are routed.
            if (request.method.equals("POST", ignoreCase = true)) {
                return if (UrlPolicy.decide(url) == Navigation.InApp) false else route(url)
            }
            // First time: cancel the in-app redirect, flush cookies, then load the target as a
            // fresh top-level load. If the chain redirects back to the same URL, the check above
            // lets it proceed.
            if (request.isRedirect && UrlPolicy.decide(url) == Navigation.InApp) {
                val safeUrl = WebNav.safeUrl(url)
                if (continuedRedirect == safeUrl) return false
                continuedRedirect = safeUrl
                CookieManager.getInstance().flush()
                view.post { view.loadUrl(url) }
                return true
            }
            return route(url)
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse? {
            // Only logs; returning null lets the WebView fetch every request normally.
            if (diagnostics && request.isForMainFrame) {
                val url = request.url.toString()
                logNav(
                    "request method=${request.method} redirect=${request.isRedirect} url=${WebNav.safeUrl(url)} ${sessionState(url)}",
                )
            }
            return null
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            navigationToken += 1
            // Non-https URLs, such as about:blank, never replace the retry target.
            if (!url.isNullOrBlank() && url.startsWith("https://")) lastUrl = url
            offline.visibility = View.GONE
            webView.visibility = View.VISIBLE
            progress.visibility = View.VISIBLE
            logNav("start url=${WebNav.safeUrl(url)} ${sessionState(url)}")
        }

        override fun onPageFinished(view: WebView, url: String?) {
            progress.visibility = View.GONE
            CookieManager.getInstance().flush()
            // Clearing here lets a later redirect to the same URL be re-issued again.
            if (WebNav.safeUrl(url) == continuedRedirect) continuedRedirect = null
            val path = try {
                Uri.parse(url).path.orEmpty()
            } catch (_: Exception) {
                ""
            }
            // Computed only for the diagnostic log line.
            val inApp = path == "/dashboard" || path.startsWith("/dashboard/")
            logNav(
                "finish url=${WebNav.safeUrl(url)} path=$path dashboard=$inApp ${sessionState(url)}",
            )
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse,
        ) {
            // HTTP error statuses are only logged; the page the server returned stays visible.
            if (!request.isForMainFrame) return
            logNav("http status=${errorResponse.statusCode} url=${WebNav.safeUrl(request.url.toString())}")
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            if (!request.isForMainFrame) return
            val description = error.description?.toString()
            logNav(
                "error code=${error.errorCode} url=${WebNav.safeUrl(request.url.toString())} desc=${description.orEmpty().take(80)}",
            )
            // Navigations WebNav treats as aborted, such as ones superseded by a new load, show no
            // offline panel.
            if (WebNav.isAbortedNavigation(error.errorCode, description)) return
            val token = navigationToken
            // Deferred so that a page start already queued can bump navigationToken first.
            view.post {
                // Skip the error page if another navigation has started since
                if (token != navigationToken) return@post
                showOffline(getString(R.string.offline_message))
            }
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError,
        ) {
            // Certificate errors always cancel the load; the user gets the SSL panel with no way
            // to proceed.
            handler.cancel()
            logNav("ssl primary=${error.primaryError} url=${WebNav.safeUrl(error.url)}")
            showOffline(getString(R.string.ssl_message))
        }

        /**
         * Returns false so the WebView loads in-app URLs itself. Returns true, consuming the
         * navigation, after opening externally or showing the blocked toast.
         */
        private fun route(url: String): Boolean {
            when (UrlPolicy.decide(url)) {
                Navigation.InApp -> return false
                Navigation.External -> openExternal(Uri.parse(url))
                Navigation.Blocked -> Toast.makeText(
                    this@MainActivity,
                    R.string.link_blocked,
                    Toast.LENGTH_SHORT,
                ).show()
            }
            return true
        }
    }

    companion object {
        /**
         * Log tag for logNav, used only in debuggable builds.
         */
        private const val LOG_TAG = "MFEA"
    }
}
