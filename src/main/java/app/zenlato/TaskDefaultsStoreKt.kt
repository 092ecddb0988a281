@file:JvmName("TaskDefaultsStoreKt")

package app.zenlato

import app.zenlato.core.model.Engine

const val PERMISSION_NOTICE = "任务以当前 SSH 登录账号的全部权限运行：模型可以读写服务器文件、执行命令和访问网络，不会因为手机上没人批准而被拦下。Zenlato 不提权，也不代替 sudo 认证；登录凭据不会暴露给模型。"

fun resolveTaskDefaults(
    engines: List<Engine>,
    homeDirectory: String,
    saved: TaskDefaults?,
): TaskDefaults? {
    // Only ready engines with at least one available model count, so models.first() below cannot
    // throw.
    val ready = engines.filter { engine ->
        engine.status == "ready" && engine.models.any { it.availability == "available" }
    }
    // The saved engine and model win if still usable, else the first usable one; null when no
    // engine qualifies.
    val engine = ready.firstOrNull { it.id == saved?.engineId } ?: ready.firstOrNull() ?: return null
    val models = engine.models.filter { it.availability == "available" }
    val model = models.firstOrNull { it.id == saved?.modelId } ?: models.first()
    // A null or blank saved directory falls back to the home directory.
    return TaskDefaults(
        engineId = engine.id,
        modelId = model.id,
        // 旧偏好可能来自其他模型；只有当前模型支持时才继续使用。
        reasoningEffort = saved?.reasoningEffort?.takeIf { saved -> model.reasoningEfforts.any { it.id == saved } },
        performanceMode = saved?.performanceMode?.takeIf { saved -> model.performanceModes.any { it.id == saved } },
        workingDirectory = saved?.workingDirectory?.takeIf { it.isNotBlank() } ?: homeDirectory,
    )
}
