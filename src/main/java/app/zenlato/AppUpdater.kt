package app.zenlato

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks a JSON manifest for a newer build, downloads the package into the cache and hands it to
 * the system installer.
 */
internal object AppUpdater {
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    suspend fun check(): AppUpdateInfo? = withContext(Dispatchers.IO) {
        val connection = openConnection("https://updates.example/version.json", 10_000, 10_000)
        try {
            requireSuccessful(connection)
            val body = connection.inputStream.use { input ->
                readBounded(input, 65536)
            }.toString(Charsets.UTF_8)
            val manifest = parseAppUpdateManifest(body)
            // Only versions newer than this build count as updates.
            manifest.takeIf { it.versionCode > 19 }
        } finally {
            // Runs even when the status check or parsing throws.
            connection.disconnect()
        }
    }

    suspend fun download(
        context: Context,
        info: AppUpdateInfo,
        onStatus: suspend (String) -> Unit,
        onProgress: suspend (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "apk_update")
        downloadUpdateToDirectory(directory, info, onStatus, onProgress)
    }

    /** Returns the cached package if its size and SHA-256 match the manifest, otherwise null. */
    suspend fun completedDownload(context: Context, info: AppUpdateInfo): File? = withContext(Dispatchers.IO) {
        // The name embeds the expected hash, so a manifest with a new hash never matches an older
        // cached file.
        File(File(context.cacheDir, "apk_update"), "zenlato-update-${info.sha256}.apk")
            .takeIf { file ->
                file.isFile &&
                    file.length() == info.sizeBytes &&
                    sha256(file) == info.sha256
            }
    }

    fun canInstallPackages(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    fun requestInstallPermission(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${context.packageName}".toUri())
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun install(context: Context, apk: File) = context.startActivity(installIntent(context, apk))

    /** Builds the intent that opens the system installer for the given package file. */
    fun installIntent(context: Context, apk: File): Intent {
        // The authority must match a FileProvider declared under this name, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Without this grant the installer cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun openConnection(address: String, connectTimeout: Int, readTimeout: Int) =
        (URL(address).openConnection() as HttpURLConnection).apply {
            this.connectTimeout = connectTimeout
            this.readTimeout = readTimeout
            // A 3xx reply is not followed, so requireSuccessful rejects it instead of fetching
            // from another address.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Accept", "application/json, $APK_MIME_TYPE")
            // Asking for an uncompressed body means the limit applies to the bytes actually sent.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Cache-Control", "no-cache")
        }

    /**
     * Only 200 is accepted; any other code, including 204 or 206, throws IllegalArgumentException.
     */
    private fun requireSuccessful(connection: HttpURLConnection) =
        require(connection.responseCode == HttpURLConnection.HTTP_OK) {
            "Update server returned HTTP ${connection.responseCode}"
        }

    private fun readBounded(input: InputStream, maximumBytes: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // The limit is checked before each write, so an oversized body fails without being
            // buffered; exactly 65536 bytes still passes.
            require(output.size() + count <= maximumBytes) { "Update manifest is too large" }
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }
}
