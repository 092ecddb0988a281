/*
 * Shows a Compose dialog that checks once for an app update, then lets the user start a background
 * download, follow its progress and install the verified package. The result of AppUpdater.check
 * is kept in remembered local state. Shared flows from AppUpdateDownloadState push running,
 * completed or failed snapshots, and only those whose sha256 matches the current update are
 * applied. Nothing is drawn until the check has finished with a non-null result and visible is
 * true. The confirm button asks for install permission, installs the file, or starts
 * AppUpdateDownloadService, first requesting notification permission on Android 13 and later when
 * it is missing.
 */
package app.zenlato

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
fun AppUpdateDialog(context: Context) {
    var update by remember { mutableStateOf<AppUpdateInfo?>(null) }
    var checked by remember { mutableStateOf(false) }
    var downloading by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }
    var status by remember { mutableStateOf<String?>(null) }
    var downloadedFile by remember { mutableStateOf<File?>(null) }
    var visible by remember { mutableStateOf(true) }
    // Holds the update waiting on the permission result, so the launcher callback knows what to
    // start.
    var pendingNotificationDownload by remember { mutableStateOf<AppUpdateInfo?>(null) }
    val downloadState by AppUpdateDownloadState.state.collectAsState()
    val openRequest by AppUpdateDownloadState.dialogRequest.collectAsState()

    // The download starts whether or not notification permission was granted
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val toStart = pendingNotificationDownload
        if (toStart != null) {
            runCatching {
                AppUpdateDownloadService.start(context, toStart)
            }.onSuccess {
                // The callback's granted flag is not used, so the permission is checked again
                // here; below API 33 notifications need no runtime permission.
                val postAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                status = if (postAllowed) {
                    "已转入后台下载，锁屏或切换 APP 都会继续。"
                } else {
                    "已开始后台下载。通知权限未开启，完成后请返回 APP 安装。"
                }
            }.onFailure { error ->
                downloading = false
                status = "无法启动后台下载：${error.message ?: "未知错误"}"
            }
        }
        // Cleared whether the start succeeded or failed, so a later permission result cannot start
        // a stale update.
        pendingNotificationDownload = null
    }

    // The Unit key runs the check once while the dialog stays in composition; any exception
    // becomes null, which means no dialog is drawn.
    LaunchedEffect(Unit) {
        update = runCatching { AppUpdater.check() }.getOrNull()
        checked = true
    }
    // Makes the dialog visible again after it was hidden, then consumes the request.
    LaunchedEffect(openRequest) {
        if (openRequest) {
            visible = true
            AppUpdateDownloadState.consumeDialogRequest()
        }
    }
    // Until the check completes, or when it yields null, the function returns before drawing
    // anything.
    if (!checked) return
    val info = update ?: return

    // Keyed on sha256 so each different update looks for a file that is already downloaded; when
    // one is found, the button offers install instead of download.
    LaunchedEffect(info.sha256) {
        downloadedFile = AppUpdater.completedDownload(context, info)
        if (downloadedFile != null) {
            progress = 1f
            status = "安装包已经下载并校验完成"
        }
    }

    // Snapshots for another sha256 are ignored, so a download belonging to a different release
    // leaves this dialog unchanged.
    LaunchedEffect(downloadState, info.sha256) {
        when (val snapshot = downloadState) {
            is AppUpdateDownloadSnapshot.Running -> if (snapshot.sha256 == info.sha256) {
                downloading = true
                progress = snapshot.progress
                status = snapshot.status
            }
            is AppUpdateDownloadSnapshot.Completed -> if (snapshot.sha256 == info.sha256) {
                downloading = false
                progress = 1f
                downloadedFile = snapshot.file
                status = "下载完成并已校验，解锁后点“安装更新”"
            }
            is AppUpdateDownloadSnapshot.Failed -> if (snapshot.sha256 == info.sha256) {
                downloading = false
                status = snapshot.message
            }
            AppUpdateDownloadSnapshot.Idle -> {}
        }
    }

    // Hiding only skips the AlertDialog; the effects above keep updating progress, so the dialog
    // shows current values when reopened.
    if (!visible) return
    AlertDialog(
        onDismissRequest = { if (!info.forceUpdate) visible = false },
        confirmButton = {
            TextButton(
                onClick = {
                    val file = downloadedFile
                    if (file != null) {
                        // When permission is missing, this click only opens the permission
                        // request, and the user must tap install again afterwards.
                        if (!AppUpdater.canInstallPackages(context)) {
                            status = "请允许 Zenlato 安装应用，然后返回再次点击安装。"
                            AppUpdater.requestInstallPermission(context)
                        } else {
                            AppUpdater.install(context, file)
                        }
                    } else {
                        // Set before starting, so the button is disabled at once and a double tap
                        // cannot start a second download.
                        downloading = true
                        progress = 0f
                        status = "正在启动后台下载"
                        val postAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                        // Only in this case is the start deferred to the launcher callback, with
                        // the update stashed in pendingNotificationDownload.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !postAllowed) {
                            pendingNotificationDownload = info
                            notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            runCatching {
                                AppUpdateDownloadService.start(context, info)
                                // Reached only when start returns without throwing.
                                status = "已转入后台下载，锁屏或切换 APP 都会继续。"
                            }.onFailure { error ->
                                    downloading = false
                                    status = "无法启动后台下载：${error.message ?: "未知错误"}"
                                }
                        }
                    }
                },
                enabled = !downloading
            ) {
                // Downloading takes precedence over a finished file when the label is chosen.
                Text(
                    when {
                        downloading -> "后台下载中"
                        downloadedFile != null -> "安装更新"
                        else -> "后台下载"
                    }
                )
            }
        },
        dismissButton = if (info.forceUpdate) {
            null
        } else {
            {
                TextButton({ visible = false }) {
                    // While a download runs, this button only hides the window and leaves the
                    // background download running.
                    Text(if (downloading) "隐藏窗口" else "稍后再说")
                }
            }
        },
        title = { Text("发现新版本 ${info.versionName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Text(info.releaseNotes.ifBlank { "修复已知问题，提升稳定性。" })
                if (downloading) {
                    LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
                    // progress is a fraction from 0 to 1 that is truncated, so 0.376 shows as 37%.
                    Text("后台下载 ${(progress * 100).toInt()}% · 可以锁屏或离开 APP")
                } else if (downloadedFile != null) {
                    Text("安装包已下载完成")
                }
                status?.let { Text(it) }
            }
        }
    )
}
