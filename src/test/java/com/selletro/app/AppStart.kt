/*
 * Runs the app once as a manual start command, not as a check. It asserts nothing, so it passes
 * whatever the screen shows, and it reads the screen only after the activity has been made
 * visible.
 */
package com.selletro.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: starts MainActivity as a launcher would (create, start, resume),
 * with the optional -Durl=... as the launch intent's data, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A missing or blank url property leaves the intent without data, so the activity sees a
        // plain launcher start.
        System.getProperty("url")?.takeIf(String::isNotBlank)?.let { intent.data = Uri.parse(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent)
            .create().start().resume().visible().get()
        val web = activity.findViewById<WebView>(R.id.dashboard_web)
        // Only VISIBLE prints as visible; INVISIBLE and GONE both print as hidden.
        fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "visible" else "hidden"
        println("loaded url: ${shadowOf(web).lastLoadedUrl}")
        println("user agent: ${web.settings.userAgentString}")
        println("web view: ${shown(R.id.dashboard_web)}")
        println("progress bar: ${shown(R.id.load_progress)}")
        println("offline panel: ${shown(R.id.offline_panel)}")
    }
}
