/*
 * Starts file downloads through the system DownloadManager and reports how each one ends with a
 * toast. enqueue picks a file name and copies the WebView cookies and user agent onto the request.
 * It then records the download id against that name and registers one shared completion receiver
 * if none exists. That receiver looks up each finished id, queries its status and shows a
 * completed or failed message. release unregisters the receiver, and a later enqueue registers a
 * new one.
 */
package com.selletro.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.content.ContextCompat

class DownloadBridge(private val context: Context) {
    /**
     * Maps each enqueued download id to its file name. The receiver removes entries as they
     * finish, so completion broadcasts for ids not stored here are ignored.
     */
    private val startedNames: MutableMap<Long, String> = LinkedHashMap()
    private var receiver: BroadcastReceiver? = null

    fun enqueue(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        // A blank result from DownloadNames falls back to the platform's guess from the URL,
        // header and MIME type.
        val filename = DownloadNames.choose(url, contentDisposition, mimeType)
            .ifBlank { URLUtil.guessFileName(url, contentDisposition, mimeType) }
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            // The download runs outside the WebView, so the request must carry the WebView's
            // cookies for this URL; without them the server sees no session.
            CookieManager.getInstance().getCookie(url)
                ?.takeIf { it.isNotBlank() }
                ?.let { addRequestHeader("Cookie", it) }
            userAgent?.takeIf { it.isNotBlank() }?.let { addRequestHeader("User-Agent", it) }
            setMimeType(mimeType)
            setTitle(filename)
            setDescription(context.getString(R.string.download_description))
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            setAllowedOverMetered(true)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        }
        val downloadId = context.getSystemService(DownloadManager::class.java).enqueue(request)
        // The name is stored before the receiver is ensured, so it is known whenever this id's
        // completion broadcast arrives.
        startedNames[downloadId] = filename
        ensureReceiver()
        Toast.makeText(
            context,
            context.getString(R.string.download_started, filename),
            Toast.LENGTH_SHORT,
        ).show()
    }

    fun release() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that exception is swallowed here.
        receiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: IllegalArgumentException) {
                // Already unregistered.
            }
        }
        receiver = null
    }

    private fun ensureReceiver() {
        // Only one receiver is registered however many downloads are queued, and it serves every
        // id in startedNames.
        if (receiver != null) return
        val newReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // A broadcast without an id yields -1, which finds no entry and is ignored.
                val finishedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // Removing the entry means each download is reported at most once.
                val filename = startedNames.remove(finishedId) ?: return
                val manager = ctx.getSystemService(DownloadManager::class.java)
                val query = DownloadManager.Query().setFilterById(finishedId)
                // use closes the cursor after reading it. An empty cursor or any status other than
                // successful is reported as failed.
                manager.query(query).use { cursor ->
                    val message = if (cursor.moveToFirst() &&
                        cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS),
                        ) == DownloadManager.STATUS_SUCCESSFUL
                    ) {
                        ctx.getString(R.string.download_complete, filename)
                    } else {
                        ctx.getString(R.string.download_failed, filename)
                    }
                    Toast.makeText(ctx, message, Toast.LENGTH_LONG).show()
                }
            }
        }
        // RECEIVER_NOT_EXPORTED marks the receiver as not exported, and ContextCompat applies the
        // flag in a way that works across API levels.
        ContextCompat.registerReceiver(
            context,
            newReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        receiver = newReceiver
    }
}
