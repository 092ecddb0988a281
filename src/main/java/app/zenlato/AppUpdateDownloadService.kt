/*
 * Downloads an app update package in a foreground service and reports progress and the outcome
 * both to AppUpdateDownloadState and to system notifications. The companion start packs an
 * AppUpdateInfo into intent extras, and onStartCommand rebuilds and validates it, then launches
 * one coroutine per start that calls AppUpdater.download. The fields downloadJob, currentSha256
 * and cancellationHandled are shared between onStartCommand and the running coroutines. Each
 * coroutine compares downloadJob with its own Job, so a replaced download leaves the state and the
 * foreground notification to the start that replaced it.
 */
package app.zenlato

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AppUpdateDownloadService : Service() {
    /**
     * SupervisorJob keeps the scope usable after one child is cancelled, so later starts can still
     * launch; onDestroy cancels the scope and with it any running download.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var downloadJob: Job? = null
    /**
     * Used to skip duplicate starts for the same package and to label the paused snapshot sent by
     * the cancel action; only the current job clears it.
     */
    private var currentSha256: String? = null
    /**
     * Set by the cancel action so the cancelled job's CancellationException handler does not
     * publish a second paused snapshot and notification; reset on every new start.
     */
    private var cancellationHandled = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The cancel action publishes the paused result itself; with no download running,
        // currentSha256 is null and the snapshot carries an empty sha256.
        if (intent?.action == ACTION_CANCEL) {
            cancellationHandled = true
            AppUpdateDownloadState.update(
                AppUpdateDownloadSnapshot.Failed(
                    sha256 = currentSha256.orEmpty(),
                    message = "下载已暂停，进度已经保留"
                )
            )
            // Cancellation is cooperative, so the job's catch and finally blocks run later on the
            // IO dispatcher, after this method has returned.
            downloadJob?.cancel()
            finishForeground()
            notificationManager().notify(
                RESULT_NOTIFICATION_ID,
                resultNotification("Zenlato 更新已暂停", "点此返回应用继续下载", openAppPendingIntent())
            )
            // stopSelf(startId) stops the service only if no later start has arrived since this
            // one.
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // Missing extras or a failed validation make toUpdateInfo throw, and the service stops
        // without changing the shared state.
        val info = runCatching { intent?.toUpdateInfo() }.getOrNull()
            ?: return START_NOT_STICKY.also { stopSelf(startId) }

        // The same package is already downloading; keep that job running.
        val runningJob = downloadJob
        if (runningJob?.isActive == true && currentSha256 == info.sha256) {
            // START_REDELIVER_INTENT asks the system to redeliver this intent if the process is
            // killed before stopSelf.
            return START_REDELIVER_INTENT
        }

        // The replaced job is no longer downloadJob, so its handlers leave the state, the
        // foreground and currentSha256 to this start.
        downloadJob = null
        runningJob?.cancel()
        cancellationHandled = false
        currentSha256 = info.sha256
        // Entering the foreground here answers the startForegroundService call made by start.
        startDownloadForeground(progressNotification(0f, "正在准备断点续传下载"))
        AppUpdateDownloadState.update(
            AppUpdateDownloadSnapshot.Running(info.sha256, 0f, "正在准备断点续传下载")
        )

        downloadJob = serviceScope.launch {
            var status = "正在准备断点续传下载"
            var progress = 0f
            // Starting at 0 makes the first publish always post a notification.
            var lastNotificationAt = 0L

            // Always updates the shared state; the notification is throttled unless forced.
            fun publish(forceNotification: Boolean = false) {
                AppUpdateDownloadState.update(
                    AppUpdateDownloadSnapshot.Running(info.sha256, progress, status)
                )
                val now = System.currentTimeMillis()
                // With a 500 ms interval, unforced calls at 1000, 1200 and 1600 ms notify at 1000
                // and 1600 only, since 1200 is just 200 ms after the last post.
                if (forceNotification || now - lastNotificationAt >= NOTIFICATION_INTERVAL_MILLIS) {
                    notificationManager().notify(
                        PROGRESS_NOTIFICATION_ID,
                        progressNotification(progress, status)
                    )
                    lastNotificationAt = now
                }
            }

            try {
                // Suspends until the file is ready; cancelling downloadJob ends it with a
                // CancellationException.
                val apk = AppUpdater.download(
                    context = applicationContext,
                    info = info,
                    onStatus = {
                        status = it
                        publish(true)
                    },
                    onProgress = {
                        progress = it.coerceIn(0f, 1f)
                        publish(progress >= 1f)
                    }
                )
                AppUpdateDownloadState.update(
                    AppUpdateDownloadSnapshot.Completed(info.sha256, apk)
                )
                finishForeground()
                // The permission check picks the tap target: the installer directly, or the app so
                // the user can grant permission first.
                val canInstall = AppUpdater.canInstallPackages(this@AppUpdateDownloadService)
                notificationManager().notify(
                    RESULT_NOTIFICATION_ID,
                    resultNotification(
                        title = "Zenlato 更新已下载",
                        message = if (canInstall) "解锁手机后点此安装 ${info.versionName}"
                        else "点此返回 Zenlato，授权后安装 ${info.versionName}",
                        contentIntent = if (canInstall) installPendingIntent(apk) else openAppPendingIntent()
                    )
                )
            } catch (_: CancellationException) {
                // Skipped when the cancel action already reported the pause, or when a newer start
                // has replaced this job, since downloadJob then no longer points at it; otherwise,
                // for example when onDestroy cancels the scope, the pause is reported here.
                if (!cancellationHandled && downloadJob === coroutineContext[Job]) {
                    AppUpdateDownloadState.update(
                        AppUpdateDownloadSnapshot.Failed(info.sha256, "下载已暂停，进度已经保留")
                    )
                    finishForeground()
                    notificationManager().notify(
                        RESULT_NOTIFICATION_ID,
                        resultNotification("Zenlato 更新已暂停", "点此返回应用继续下载", openAppPendingIntent())
                    )
                }
            } catch (error: Throwable) {
                AppUpdateDownloadState.update(
                    AppUpdateDownloadSnapshot.Failed(info.sha256, "更新失败：${error.message ?: "未知错误"}")
                )
                finishForeground()
                notificationManager().notify(
                    RESULT_NOTIFICATION_ID,
                    resultNotification("Zenlato 更新下载失败", "进度已保留，点此返回应用重试", openAppPendingIntent())
                )
            } finally {
                // stopSelf uses this job's own startId, so it has no effect while a newer start is
                // pending.
                if (downloadJob === coroutineContext[Job]) currentSha256 = null
                stopSelf(startId)
            }
        }

        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun startDownloadForeground(notification: Notification) {
        // From Android Q on, startForeground takes a foreground service type, here data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                PROGRESS_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(PROGRESS_NOTIFICATION_ID, notification)
        }
    }

    private fun finishForeground() {
        // Removing the progress notification leaves the result notification, which uses a
        // different ID.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun progressNotification(progress: Float, status: String): Notification {
        // A progress of 0.456 gives 45.6, which truncates to 45 percent.
        val percent = (progress * 100).toInt().coerceIn(0, 100)
        val cancelIntent = Intent(this, AppUpdateDownloadService::class.java)
            .setAction(ACTION_CANCEL)
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
        // progress notification.
        val cancelPendingIntent = PendingIntent.getService(
            this,
            CANCEL_REQUEST_CODE,
            cancelIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, PROGRESS_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("正在后台下载 Zenlato")
            .setContentText("$percent% · $status")
            .setProgress(100, percent, false)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setContentIntent(openAppPendingIntent())
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
                    "暂停",
                    cancelPendingIntent
                ).build()
            )
            .build()
    }

    /**
     * Auto-cancel dismisses the result notification once the user taps it.
     */
    private fun resultNotification(
        title: String,
        message: String,
        contentIntent: PendingIntent
    ): Notification {
        return Notification.Builder(this, RESULT_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
    }

    /**
     * CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity instance instead of
     * stacking a new one.
     */
    private fun openAppPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            action = ACTION_SHOW_UPDATE
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(
            this,
            OPEN_APP_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * AppUpdater.installIntent builds the intent that is wrapped here, under its own request code
     * so it does not replace the open-app PendingIntent.
     */
    private fun installPendingIntent(apk: File): PendingIntent {
        return PendingIntent.getActivity(
            this,
            INSTALL_REQUEST_CODE,
            AppUpdater.installIntent(this, apk),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Channels are created in onCreate, before any notification is posted; the progress channel
     * uses low importance, and the result channel uses default importance.
     */
    private fun createNotificationChannels() {
        notificationManager().createNotificationChannel(
            NotificationChannel(
                PROGRESS_CHANNEL_ID,
                "应用更新下载",
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = "显示 Zenlato 更新包的后台下载进度" }
        )
        notificationManager().createNotificationChannel(
            NotificationChannel(
                RESULT_CHANNEL_ID,
                "应用更新结果",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "在更新下载完成或失败时通知" }
        )
    }

    private fun notificationManager(): NotificationManager =
        getSystemService(NotificationManager::class.java)

    /**
     * Release notes and the force flag are not sent as extras, so fixed values fill them; a
     * missing version code or size reads as 0, and a missing string extra makes requireNotNull
     * throw.
     */
    private fun Intent.toUpdateInfo(): AppUpdateInfo {
        return validateAppUpdateInfo(
            AppUpdateInfo(
                versionName = requireNotNull(getStringExtra(EXTRA_VERSION_NAME)),
                versionCode = getIntExtra(EXTRA_VERSION_CODE, 0),
                apkUrl = requireNotNull(getStringExtra(EXTRA_APK_URL)),
                releaseNotes = "",
                forceUpdate = false,
                sha256 = requireNotNull(getStringExtra(EXTRA_SHA256)),
                sizeBytes = getLongExtra(EXTRA_SIZE_BYTES, 0L)
            )
        )
    }

    companion object {
        const val ACTION_SHOW_UPDATE = "app.zenlato.action.SHOW_UPDATE"
        private const val ACTION_CANCEL = "app.zenlato.action.CANCEL_UPDATE_DOWNLOAD"
        private const val PROGRESS_CHANNEL_ID = "zenlato_update_download"
        private const val RESULT_CHANNEL_ID = "zenlato_update_result"
        private const val PROGRESS_NOTIFICATION_ID = 2101
        private const val RESULT_NOTIFICATION_ID = 2102
        private const val CANCEL_REQUEST_CODE = 2103
        private const val OPEN_APP_REQUEST_CODE = 2104
        private const val INSTALL_REQUEST_CODE = 2105
        private const val NOTIFICATION_INTERVAL_MILLIS = 500L
        private const val EXTRA_VERSION_NAME = "version_name"
        private const val EXTRA_VERSION_CODE = "version_code"
        private const val EXTRA_APK_URL = "apk_url"
        private const val EXTRA_SHA256 = "sha256"
        private const val EXTRA_SIZE_BYTES = "size_bytes"

        /**
         * Callers start the service through this method, which sets the extras that toUpdateInfo
         * reads back.
         */
        internal fun start(context: Context, info: AppUpdateInfo) {
            val intent = Intent(context, AppUpdateDownloadService::class.java)
                .putExtra(EXTRA_VERSION_NAME, info.versionName)
                .putExtra(EXTRA_VERSION_CODE, info.versionCode)
                .putExtra(EXTRA_APK_URL, info.apkUrl)
                .putExtra(EXTRA_SHA256, info.sha256)
                .putExtra(EXTRA_SIZE_BYTES, info.sizeBytes)
            context.startForegroundService(intent)
        }
    }
}
