/*
 * Update details that parseAppUpdateManifest builds and validateAppUpdateInfo checks.
 */
package app.zenlato

data class AppUpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val releaseNotes: String,
    val forceUpdate: Boolean,
    val sha256: String,
    val sizeBytes: Long,
)
