/*
 * Runs an APK download as a started service. onStartCommand reads the URL and name extras and
 * hands them to a new thread, which streams the response into files/apk, broadcasts each new whole
 * percent, then opens the package installer on the file through a FileProvider Uri and broadcasts
 * done. Any exception on the way becomes an error broadcast instead, and every broadcast is
 * limited to this package.
 */
package xyz.obdanix.applib.util

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads an APK into the app's files on a worker thread, broadcasting the progress in percent,
 * then completion (and opens the installer) or the error's message.
 */
class DownloadService : Service() {

    /**
     * Binding is not supported; callers use start.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Missing extras become empty strings; an empty name falls back to "app" below.
        val url = intent?.getStringExtra(EXTRA_URL).orEmpty()
        val name = intent?.getStringExtra(EXTRA_NAME).orEmpty()
        thread {
            download(url, name)
            // stopSelf(startId) stops the service only if no later start request has arrived.
            stopSelf(startId)
        }
        // If the process is killed, the system does not restart the service to redo the download.
        return START_NOT_STICKY
    }

    private fun download(url: String, name: String) {
        try {
            val dir = File(filesDir, "apk").apply { mkdirs() }
            // Slashes are replaced so the name stays inside the folder: "a/b" saves as "a_b.apk".
            val file = File(dir, name.ifEmpty { "app" }.replace('/', '_') + ".apk")
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("empty body")
                // contentLength is -1 when the server sends no length.
                val total = body.contentLength()
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        var last = -1
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            // With total 8192 and done 4096, percent is 50; with an unknown total
                            // it is -1 and no progress is sent.
                            val percent = if (total > 0) (done * 100 / total).toInt() else -1
                            // Sent only when the whole percent changes, so many small reads within
                            // one percent send one broadcast.
                            if (percent >= 0 && percent != last) {
                                last = percent
                                send(Intent(ACTION_PROGRESS).putExtra(EXTRA_PROGRESS, percent))
                            }
                        }
                    }
                }
            }
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws and an error is broadcast.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            send(Intent(ACTION_DONE).putExtra(EXTRA_FILE, file.path))
        } catch (e: Exception) {
            send(Intent(ACTION_ERROR).putExtra(EXTRA_ERROR, e.message ?: e.toString()))
        }
    }

    /**
     * setPackage limits delivery to receivers in this app.
     */
    private fun send(intent: Intent) = sendBroadcast(intent.setPackage(packageName))

    companion object {
        const val ACTION_PROGRESS = "xyz.obdanix.applib.DOWNLOAD_PROGRESS"
        const val ACTION_DONE = "xyz.obdanix.applib.DOWNLOAD_DONE"
        const val ACTION_ERROR = "xyz.obdanix.applib.DOWNLOAD_ERROR"
        const val EXTRA_PROGRESS = "progress"
        const val EXTRA_FILE = "file"
        const val EXTRA_ERROR = "error"
        private const val EXTRA_URL = "url"
        private const val EXTRA_NAME = "name"
        // One OkHttp client shared by all downloads.
        private val client = OkHttpClient()

        fun start(context: Context, url: String, name: String) {
            context.startService(
                Intent(context, DownloadService::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_NAME, name)
            )
        }
    }
}
