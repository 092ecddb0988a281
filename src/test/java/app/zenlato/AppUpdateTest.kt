/*
 * Tests the in-app update path against an UpdateServerStandIn that serves files from a temporary
 * folder. serve writes a version.json manifest and a random package, and the tests then run the
 * check, the download and the install offer. AppUpdateDownloadState is a single shared object, so
 * it is reset to Idle before each test. Robolectric only records service starts, so
 * runDownloadService builds and starts the requested service by hand. The last two tests call
 * parseContentRange and parseAppUpdateManifest directly.
 */
package app.zenlato

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.zenlato.stubs.AndroidKeyStoreStandIn
import app.zenlato.stubs.UpdateServerStandIn
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set by serve and closed after each test.
     */
    private var server: UpdateServerStandIn? = null

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        AppUpdateDownloadState.update(AppUpdateDownloadSnapshot.Idle)
    }

    @After
    fun stopServer() {
        server?.close()
    }

    /** Serves version [code] of a random 600 000-byte package; the manifest's hash is that of [hashed]. */
    private fun serve(
        code: Int = 20,
        cutAt: Long? = null,
        apkHost: String = UPDATE_HOST,
        hashed: (ByteArray) -> ByteArray = { it },
    ): ByteArray {
        val apk = Random.nextBytes(600_000)
        val root = folder.newFolder()
        File(root, "downloads").mkdir()
        File(root, "downloads/zenlato-$code.apk").writeBytes(apk)
        // Lowercase hex of SHA-256 over hashed(apk); the default identity makes it match the
        // package, while reversedArray makes it differ.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(hashed(apk)).joinToString("") { "%02x".format(it) }
        File(root, "version.json").writeText(
            """{"version_name":"0.3.0","version_code":$code,"apk_url":"https://$apkHost/downloads/zenlato-$code.apk",
              |"sha256":"$sha256","size_bytes":${apk.size},"release_notes":"修复了断线重连"}""".trimMargin(),
        )
        server = UpdateServerStandIn(root, cutAt)
        return apk
    }

    /** Runs the service start the app asked for, until the service stops itself. */
    private fun runDownloadService() {
        // The intent recorded when the app asked to start the service.
        val intent = shadowOf(context).nextStartedService
        val service = Robolectric.buildService(AppUpdateDownloadService::class.java, intent).create().startCommand(0, 1).get()
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 50 ms for up to 20 seconds until the service calls stopSelf; if the deadline
        // passes, the loop simply ends and the state cast that follows fails.
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(50)
    }

    @Test
    fun dialogDownloadsInBackgroundAndOffersInstall() {
        val apk = serve()
        // Both notification permission and package-install permission are granted, so the dialog
        // can go from download through to install.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(10_000) { rule.onAllNodesWithText("修复了断线重连").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("发现新版本 0.3.0").assertExists()
            rule.onNodeWithText("后台下载").performClick()
            runDownloadService()
            // The cast fails unless the download finished, and the file must hold exactly the
            // served bytes.
            val completed = AppUpdateDownloadState.state.value as AppUpdateDownloadSnapshot.Completed
            assertArrayEquals(apk, completed.file.readBytes())
            rule.onNodeWithText("安装更新").performClick()
        }
        // The install request must point at a content URI from the app's file provider and carry
        // the APK MIME type.
        val install = shadowOf(context).nextStartedActivity
        assertEquals("content", install.data?.scheme)
        assertEquals("app.zenlato.fileprovider", install.data?.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun cutDownloadResumesFromPartFile() {
        val apk = serve(cutAt = 524_288L + 10_000)
        val info = runBlocking { AppUpdater.check() }!!
        val file = runBlocking { AppUpdater.download(context, info, {}, {}) }
        assertArrayEquals(apk, file.readBytes())
        // Chunks are 524,288 bytes. The first request covers 0 to 524287 and the second asks for
        // the rest from 524288. Because cutAt ends that response 10,000 bytes in, the third
        // request resumes at 534288 from the part file.
        assertEquals(listOf("bytes=0-524287", "bytes=524288-599999", "bytes=534288-599999"), server!!.ranges)
    }

    @Test
    fun packageWithOtherHashFailsAndIsRemoved() {
        // The manifest hashes the reversed package, so verification fails after the download.
        serve(hashed = { it.reversedArray() })
        AppUpdateDownloadService.start(context, runBlocking { AppUpdater.check() }!!)
        runDownloadService()
        val failed = AppUpdateDownloadState.state.value as AppUpdateDownloadSnapshot.Failed
        assertEquals("更新失败：Update integrity verification failed", failed.message)
        // A missing cache directory also passes, because list() returning null becomes an empty
        // list.
        assertEquals(emptyList<String>(), File(context.cacheDir, "apk_update").list().orEmpty().toList())
    }

    @Test
    fun checkRefusesForeignPackageHostAndIgnoresCurrentVersion() {
        serve(apkHost = "elsewhere.example")
        // A package URL on a host other than UPDATE_HOST makes check throw.
        val refused = assertThrows(IllegalArgumentException::class.java) { runBlocking { AppUpdater.check() } }
        assertEquals("Invalid update APK URL", refused.message)
        server!!.close()
        serve(code = 19)
        // With version code 19, check returns null rather than an update.
        assertNull(runBlocking { AppUpdater.check() })
    }

    @Test
    fun contentRangeRules() {
        assertEquals(ContentRange(0, 524_287, 600_000), parseContentRange("bytes 0-524287/600000"))
        assertNull(parseContentRange(null))
        // Rejected ranges: end before start, an end not below the total, an unknown range given as
        // *, and a unit other than bytes.
        assertNull(parseContentRange("bytes 10-5/600000"))
        assertNull(parseContentRange("bytes 0-599999/599999"))
        assertNull(parseContentRange("bytes */600000"))
        assertNull(parseContentRange("items 0-1/2"))
    }

    @Test
    fun manifestRules() {
        val sha = "AB".repeat(32)
        fun manifest(extra: String = "", code: String = "20", url: String = "https://$UPDATE_HOST/downloads/a.apk", size: String = "100") =
            """{"version_name":"1","version_code":$code,"apk_url":"$url","sha256":"$sha","size_bytes":$size$extra}"""
        val info = parseAppUpdateManifest(manifest())
        // Uppercase hex is accepted and stored lowercase; absent notes and force_update default to
        // empty and false.
        assertEquals("ab".repeat(32), info.sha256)
        assertEquals("" to false, info.releaseNotes to info.forceUpdate)
        assertTrue(parseAppUpdateManifest(manifest(""","force_update":true""")).forceUpdate)
        fun refused(document: String) = assertThrows(IllegalArgumentException::class.java) { parseAppUpdateManifest(document) }.message
        assertEquals("Missing update field: size_bytes", refused(manifest(size = "null")))
        assertEquals("Invalid update version code", refused(manifest(code = "0")))
        // 2147483648 is one past Int.MAX_VALUE.
        assertEquals("Invalid update version code", refused(manifest(code = "2147483648")))
        assertEquals("Invalid update size", refused(manifest(size = "${MAX_APK_BYTES + 1}")))
        // Refused URLs: plain http, a path outside /downloads/, a query string and a file that is
        // not .apk.
        for (url in listOf("http://$UPDATE_HOST/downloads/a.apk", "https://$UPDATE_HOST/a.apk", "https://$UPDATE_HOST/downloads/a.apk?x=1", "https://$UPDATE_HOST/downloads/a.zip")) {
            assertEquals(url, "Invalid update APK URL", refused(manifest(url = url)))
        }
    }
}
