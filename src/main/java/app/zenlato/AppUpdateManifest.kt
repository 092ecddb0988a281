/*
 * Turns the JSON update manifest into a checked AppUpdateInfo. parseAppUpdateManifest reads the
 * required and optional fields, then passes the result to validateAppUpdateInfo. That function
 * enforces field ranges and pins the APK download to an HTTPS path under /downloads/ on
 * UPDATE_HOST. Failed checks throw IllegalArgumentException.
 */
package app.zenlato

import java.net.URI
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// Largest accepted APK size (200 MiB).
const val MAX_APK_BYTES = 209_715_200L
const val UPDATE_HOST = "update-server.example"
const val UPDATE_MANIFEST_URL = "https://update-server.example/version.json"

fun parseAppUpdateManifest(document: String): AppUpdateInfo {
    val root = Json.parseToJsonElement(document).jsonObject
    // A missing or JSON-null field throws, but contentOrNull also accepts numbers and booleans as
    // text.
    fun string(name: String): String =
        root[name]?.jsonPrimitive?.contentOrNull ?: throw IllegalArgumentException("Missing update field: $name")

    // longOrNull rejects non-integer content, so 1.5 or "abc" are reported as missing.
    fun long(name: String): Long =
        root[name]?.jsonPrimitive?.longOrNull ?: throw IllegalArgumentException("Missing update field: $name")

    val versionName = string("version_name")
    val versionCode = long("version_code")
    val apkUrl = string("apk_url")
    // Lowercased so that an uppercase hex digest still passes the lowercase-only regex in
    // validateAppUpdateInfo.
    val sha256 = string("sha256").lowercase(Locale.ROOT)
    val sizeBytes = long("size_bytes")
    val releaseNotes = root["release_notes"]?.jsonPrimitive?.contentOrNull.orEmpty()
    val forceUpdate = root["force_update"]?.jsonPrimitive?.booleanOrNull ?: false
    // Checked as a Long before toInt, so 4294967297 fails here instead of wrapping to 1.
    require(versionCode in 1..Int.MAX_VALUE.toLong()) { "Invalid update version code" }

    return validateAppUpdateInfo(
        AppUpdateInfo(
            versionName = versionName,
            versionCode = versionCode.toInt(),
            apkUrl = apkUrl,
            releaseNotes = releaseNotes,
            forceUpdate = forceUpdate,
            sha256 = sha256,
            sizeBytes = sizeBytes,
        ),
    )
}

fun validateAppUpdateInfo(info: AppUpdateInfo): AppUpdateInfo {
    require(info.versionName.length in 1..64) { "Invalid update version name" }
    require(info.versionCode in 1..Int.MAX_VALUE) { "Invalid update version code" }
    require(info.sha256.matches(Regex("[0-9a-f]{64}"))) { "Invalid update SHA-256" }
    require(info.sizeBytes in 1..MAX_APK_BYTES) { "Invalid update size" }

    // A malformed URL throws URISyntaxException here rather than IllegalArgumentException.
    val apkUrl = URI(info.apkUrl)
    val validApkUrl =
        apkUrl.scheme == "https" &&
            apkUrl.host == UPDATE_HOST &&
            apkUrl.userInfo == null &&
            apkUrl.query == null &&
            apkUrl.fragment == null &&
            apkUrl.path.startsWith("/downloads/") &&
            apkUrl.path.endsWith(".apk")
    require(validApkUrl) { "Invalid update APK URL" }
    return info
}
