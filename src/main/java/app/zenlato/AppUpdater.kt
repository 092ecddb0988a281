/*
 * Checks an update manifest for a newer build, downloads the package in resumable ranged chunks
 * into the app cache, verifies it and hands it to the system installer. check fetches and parses
 * the manifest. download or downloadUpdateToDirectory then calls downloadUpdateRange in a loop,
 * appending each range of up to 512 KiB to a .part file named after the manifest hash, and retries
 * network failures with growing delays. The part file is renamed to the final name, which
 * completedDownload also looks for, only after both its size and its SHA-256 match. Callers can
 * use canInstallPackages and requestInstallPermission before calling install.
 */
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
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import javax.net.ssl.SSLException
import kotlinx.coroutines.delay

internal object AppUpdater {
    /**
     * Serves both as the Accept type for downloads and as the intent data type, so that the system
     * installer handles the file.
     */
    const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    /**
     * A status other than 200 fails in requireSuccessful with IllegalArgumentException, and
     * readBounded rejects a body larger than 64 KiB. The connection is disconnected on every path.
     */
    suspend fun check(): AppUpdateInfo? = withContext(Dispatchers.IO) {
        val connection = openConnection(UPDATE_MANIFEST_URL, 10_000, 10_000)
        try {
            requireSuccessful(connection)
            val body = connection.inputStream.use { input ->
                readBounded(input, 65536)
            }.toString(Charsets.UTF_8)
            val manifest = parseAppUpdateManifest(body)
            // Only versions newer than this build count as updates.
            manifest.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
        } finally {
            connection.disconnect()
        }
    }

    suspend fun download(
        context: Context,
        info: AppUpdateInfo,
        onStatus: suspend (String) -> Unit,
        onProgress: suspend (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // This must be the same directory and naming that completedDownload checks, or a finished
        // download would not be found later.
        val directory = File(context.cacheDir, "apk_update")
        downloadUpdateToDirectory(directory, info, onStatus, onProgress)
    }

    /** Returns the cached package if its size and SHA-256 match the manifest, otherwise null. */
    suspend fun completedDownload(context: Context, info: AppUpdateInfo): File? = withContext(Dispatchers.IO) {
        // Hashes the whole file on each call, so the cost grows with package size. The comparison
        // is case-sensitive against the lowercase hex that sha256 produces.
        File(File(context.cacheDir, "apk_update"), "zenlato-update-${info.sha256}.apk")
            .takeIf { file ->
                file.isFile &&
                    file.length() == info.sizeBytes &&
                    file.sha256() == info.sha256
            }
    }

    fun canInstallPackages(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    fun requestInstallPermission(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an activity.
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${context.packageName}".toUri())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun install(context: Context, apk: File) = context.startActivity(installIntent(context, apk))

    /** Builds the intent that opens the system installer for the given package file. */
    fun installIntent(context: Context, apk: File): Intent {
        // getUriForFile throws IllegalArgumentException unless a provider with this authority is
        // configured with a path that covers the apk_update cache directory.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the content URI, which is otherwise private to this app.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun openConnection(address: String, connectTimeout: Int, readTimeout: Int) =
        (URL(address).openConnection() as HttpURLConnection).apply {
            this.connectTimeout = connectTimeout
            this.readTimeout = readTimeout
            // Redirects are not followed, so a 3xx response fails the status checks instead of
            // fetching from another location.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Accept", "application/json, $APK_MIME_TYPE")
            // Identity encoding keeps the body as raw bytes, so byte counts line up with
            // Content-Length and the manifest size.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Cache-Control", "no-cache")
        }

    private fun requireSuccessful(connection: HttpURLConnection) =
        require(connection.responseCode == HttpURLConnection.HTTP_OK) {
            "Update server returned HTTP ${connection.responseCode}"
        }

    /**
     * Checks the total before writing, so the buffer never grows past maximumBytes, and a body of
     * exactly the limit is accepted. With a limit of 65536, an 8192-byte read after 61440 bytes
     * would reach 69632 and throw IllegalArgumentException.
     */
    private fun readBounded(input: InputStream, maximumBytes: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            require(output.size() + count <= maximumBytes) { "Update manifest is too large" }
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }
}

/**
 * The maximum size of one Range request, for example bytes=0-524287.
 */
private const val DOWNLOAD_CHUNK_BYTES = 524_288L
private const val DOWNLOAD_CONNECT_TIMEOUT_MILLIS = 30_000
private const val DOWNLOAD_READ_TIMEOUT_MILLIS = 120_000
/**
 * The number of consecutive attempts that add no bytes before the download gives up. Any progress
 * resets the count.
 */
private const val MAX_RETRIES_WITHOUT_PROGRESS = 10
private const val MAX_RETRY_DELAY_SECONDS = 10
private const val HTTP_PARTIAL_CONTENT = 206
private const val HTTP_RANGE_NOT_SATISFIABLE = 416
/**
 * Matches only the fully numeric "bytes start-end/total" form. Forms that use "*" do not match, so
 * parseContentRange returns null for them.
 */
private val contentRangePattern =
    Regex("""^bytes (\d+)-(\d+)/(\d+)$""")

/**
 * Returns the verified file. It throws IOException on a failure that cannot be retried or after
 * repeated failures with no progress, and throws SecurityException when the hash does not match.
 */
internal suspend fun downloadUpdateToDirectory(
    updateDirectory: File,
    info: AppUpdateInfo,
    onStatus: suspend (String) -> Unit = {},
    onProgress: suspend (Float) -> Unit,
): File {
    if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
        error("Unable to create the update cache")
    }

    // Because the names include the hash, a part file from a different manifest is never resumed,
    // and removeStaleUpdateFiles deletes such leftovers.
    val partialFile = File(updateDirectory, "zenlato-update-${info.sha256}.apk.part")
    val completedFile = File(updateDirectory, "zenlato-update-${info.sha256}.apk")
    removeStaleUpdateFiles(updateDirectory, partialFile, completedFile)

    if (
        completedFile.isFile &&
        completedFile.length() == info.sizeBytes &&
        completedFile.sha256() == info.sha256
    ) {
        onProgress(1f)
        return completedFile
    }

    // This is reached when the completed file is missing or fails the size or hash check, so it is
    // discarded.
    completedFile.delete()

    var downloadedBytes = if (partialFile.isFile) partialFile.length() else 0L
    // A part file longer than the manifest size cannot be a prefix of this package.
    if (downloadedBytes > info.sizeBytes) {
        partialFile.delete()
        downloadedBytes = 0L
    }
    onProgress(downloadedBytes.toFloat() / info.sizeBytes)
    onStatus("正在分片下载，网络中断后会自动从断点继续")

    var failuresWithoutProgress = 0
    while (downloadedBytes < info.sizeBytes) {
        val previousBytes = downloadedBytes
        try {
            val outcome = downloadUpdateRange(
                partialFile = partialFile,
                info = info,
                offset = downloadedBytes,
                onProgress = onProgress,
            )
            // The server refused the saved offset, so the file is truncated and the download
            // restarts from zero. The failure count is reset because this is not a network fault.
            if (outcome == DownloadOutcome.RESTART_REQUIRED) {
                partialFile.delete()
                downloadedBytes = 0L
                failuresWithoutProgress = 0
                onProgress(0f)
                onStatus("下载服务器未接受旧断点，正在从头重新下载")
                continue
            }

            // A range that reports COMPLETE without growing the file becomes an EOFException,
            // which the catch below retries as a failure with no progress.
            val currentBytes = partialFile.length()
            if (currentBytes <= previousBytes) {
                throw EOFException("Update download made no progress")
            }
            downloadedBytes = currentBytes
            failuresWithoutProgress = 0
        } catch (failure: IOException) {
            // Protocol errors and errors that are not network failures propagate at once, and the
            // partial bytes stay on disk for a later call.
            if (!failure.isRetryableNetworkFailure()) throw failure

            // Bytes written before the failure are kept, so resuming starts from the file length
            // rather than from this attempt's offset.
            downloadedBytes = partialFile.length()
            if (downloadedBytes > previousBytes) {
                failuresWithoutProgress = 0
                onProgress(downloadedBytes.toFloat() / info.sizeBytes)
            } else {
                failuresWithoutProgress++
            }

            if (failuresWithoutProgress >= MAX_RETRIES_WITHOUT_PROGRESS) {
                throw IOException("网络连续中断，已保留下载进度，请稍后再次点击更新", failure)
            }

            // The delay is 2 seconds after progress or a first failure, then 4, 6 and 8 seconds,
            // and it stays at the 10-second cap from the fifth consecutive failure onward.
            val retrySeconds = minOf(
                failuresWithoutProgress.coerceAtLeast(1) * 2,
                MAX_RETRY_DELAY_SECONDS,
            )
            // The percentage is an integer rounded down, so 1572864 of 10485760 bytes gives 15.
            val percent = (downloadedBytes * 100L / info.sizeBytes)
            onStatus("网络波动，已保留 $percent%，$retrySeconds 秒后自动续传")
            delay(retrySeconds * 1_000L)
            onStatus("正在从 ${(downloadedBytes * 100L / info.sizeBytes)}% 的断点继续下载")
        }
    }

    if (partialFile.length() != info.sizeBytes) {
        throw IOException(
            "Update download paused at ${partialFile.length()} of ${info.sizeBytes} bytes",
        )
    }

    onStatus("下载完成，正在校验安装包完整性")
    // A full-length file with the wrong hash is deleted, so the next call starts from zero instead
    // of resuming from corrupt bytes.
    if (partialFile.sha256() != info.sha256) {
        partialFile.delete()
        throw SecurityException("Update integrity verification failed")
    }

    // renameTo returns false on failure, and check turns that into an IllegalStateException.
    check(partialFile.renameTo(completedFile)) {
        "Unable to finalize the update download"
    }
    onProgress(1f)
    return completedFile
}

/**
 * Requests one byte range that starts at offset and appends it to the part file. It returns
 * RESTART_REQUIRED when the server cannot continue from that offset.
 */
private suspend fun downloadUpdateRange(
    partialFile: File,
    info: AppUpdateInfo,
    offset: Long,
    onProgress: suspend (Float) -> Unit,
): DownloadOutcome {
    // This is the inclusive last byte of the chunk. For example, offset 1048576 with sizeBytes
    // 1200000 gives min(1572863, 1199999) = 1199999.
    val requestedEnd = minOf(
        offset + DOWNLOAD_CHUNK_BYTES - 1L,
        info.sizeBytes - 1L,
    )
    val connection = URL(info.apkUrl).openConnection() as HttpURLConnection
    connection.connectTimeout = DOWNLOAD_CONNECT_TIMEOUT_MILLIS
    connection.readTimeout = DOWNLOAD_READ_TIMEOUT_MILLIS
    connection.instanceFollowRedirects = false
    connection.useCaches = false
    connection.setRequestProperty("Accept", AppUpdater.APK_MIME_TYPE)
    connection.setRequestProperty("Accept-Encoding", "identity")
    connection.setRequestProperty("Cache-Control", "no-cache")
    connection.setRequestProperty("Range", "bytes=$offset-$requestedEnd")

    try {
        val responseCode = connection.responseCode
        // The server rejected the stored offset or ignored the range: start over from zero.
        if (responseCode == HTTP_RANGE_NOT_SATISFIABLE) {
            return DownloadOutcome.RESTART_REQUIRED
        }
        if (offset > 0L && responseCode == HttpURLConnection.HTTP_OK) {
            return DownloadOutcome.RESTART_REQUIRED
        }
        // Any other status throws an IOException whose message starts with "Update server
        // returned", which isRetryableNetworkFailure treats as not retryable.
        if (responseCode !in setOf(HttpURLConnection.HTTP_OK, HTTP_PARTIAL_CONTENT)) {
            throw IOException("Update server returned HTTP $responseCode")
        }

        val responseEnd: Long
        if (responseCode == HTTP_PARTIAL_CONTENT) {
            val range = parseContentRange(connection.getHeaderField("Content-Range"))
                ?: throw IOException("Update server returned an invalid Content-Range")
            // The returned range must match exactly what was requested, so a shorter range is
            // rejected.
            if (
                range.start != offset ||
                range.end != requestedEnd ||
                range.total != info.sizeBytes
            ) {
                throw IOException("Update server returned a mismatched Content-Range")
            }
            responseEnd = range.end
        } else {
            if (offset != 0L) return DownloadOutcome.RESTART_REQUIRED
            // A 200 response at offset 0 carries the whole file.
            responseEnd = info.sizeBytes - 1L
        }

        val expectedResponseBytes = responseEnd - offset + 1L
        val responseLength = connection.contentLengthLong
        // contentLengthLong is -1 when the header is absent, which skips this check. For example,
        // offset 0 with end 524287 expects 524288 bytes.
        if (responseLength > 0L && responseLength != expectedResponseBytes) {
            throw IOException("Update response length does not match the manifest")
        }

        var downloadedBytes = offset
        // The stream appends when resuming and truncates when starting from zero. Because of use,
        // the buffered bytes are flushed even if a read throws, so the caller resumes from what
        // was written.
        connection.inputStream.use { input ->
            BufferedOutputStream(FileOutputStream(partialFile, offset > 0L), 8 * 1_024).use { output ->
                val buffer = ByteArray(8 * 1_024)
                while (true) {
                    val bytesRead = input.read(buffer)
                    if (bytesRead < 0) break
                    downloadedBytes += bytesRead
                    // This is checked before writing, so the part file never grows beyond
                    // sizeBytes.
                    if (downloadedBytes > info.sizeBytes) {
                        throw IOException("Update download exceeds the expected size")
                    }
                    output.write(buffer, 0, bytesRead)
                    onProgress(downloadedBytes.toFloat() / info.sizeBytes)
                }
            }
        }
        // A body that ends early throws an EOFException, which the caller retries from the new
        // file length.
        if (downloadedBytes != responseEnd + 1L) {
            throw EOFException(
                "Update response ended at $downloadedBytes instead of ${responseEnd + 1L}",
            )
        }

        return DownloadOutcome.COMPLETE
    } finally {
        connection.disconnect()
    }
}

/**
 * For example, "bytes 0-524287/1200000" gives (0, 524287, 1200000). A number too long for Long, an
 * end before the start, or a total that is not above the end gives null.
 */
internal fun parseContentRange(value: String?): ContentRange? {
    val match = value?.let(contentRangePattern::matchEntire) ?: return null
    val start = match.groupValues[1].toLongOrNull() ?: return null
    val end = match.groupValues[2].toLongOrNull() ?: return null
    val total = match.groupValues[3].toLongOrNull() ?: return null
    if (start < 0L || end < start || total <= end) return null
    return ContentRange(start, end, total)
}

private fun removeStaleUpdateFiles(
    updateDirectory: File,
    currentPartial: File,
    currentCompleted: File,
) {
    // listFiles returns null when the directory cannot be listed, and that case is treated as
    // empty.
    updateDirectory.listFiles().orEmpty().forEach { candidate ->
        if (
            candidate != currentPartial &&
            candidate != currentCompleted &&
            candidate.name.startsWith("zenlato-update-") &&
            (candidate.name.endsWith(".apk") || candidate.name.endsWith(".apk.part"))
        ) {
            candidate.delete()
        }
    }
}

/**
 * Messages from this file's status, Content-Range and length checks mark the error as permanent.
 * Otherwise the whole cause chain is walked, so a wrapped socket, timeout, EOF or SSL exception
 * still counts as retryable.
 */
private fun IOException.isRetryableNetworkFailure(): Boolean {
    val message = message.orEmpty()
    if (
        message.startsWith("Update server returned") ||
        message.contains("Content-Range") ||
        message.contains("response length")
    ) {
        return false
    }
    return generateSequence<Throwable>(this) { throwable -> throwable.cause }.any {
        it is SocketTimeoutException ||
            it is ConnectException ||
            it is SocketException ||
            it is EOFException ||
            it is SSLException
    }
}

/**
 * Streams the file in 8 KiB reads instead of loading it into memory, and returns 64 lowercase hex
 * characters.
 */
internal fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    BufferedInputStream(inputStream(), 8 * 1_024).use { input ->
        val buffer = ByteArray(8 * 1_024)
        while (true) {
            val bytesRead = input.read(buffer)
            if (bytesRead < 0) break
            digest.update(buffer, 0, bytesRead)
        }
    }
    return digest.digest().toHex()
}

/**
 * "%02x" formats a negative byte as unsigned, so -1 becomes "ff" and 10 becomes "0a".
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
