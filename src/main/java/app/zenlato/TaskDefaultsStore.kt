/*
 * Stores each server's task defaults in SharedPreferences under keys prefixed by the server id,
 * and reconciles saved defaults with the engines currently reported. load returns null unless
 * engine, model and directory are all stored. resolveTaskDefaults then picks a ready engine and an
 * available model, preferring the saved ones. It drops reasoning or performance choices that the
 * chosen model does not list.
 */
package app.zenlato

import android.content.Context
import android.content.SharedPreferences
import app.zenlato.core.model.Engine

class TaskDefaultsStore(context: Context) {
    private val preferences = context.getSharedPreferences("task_defaults_v1", Context.MODE_PRIVATE)

    fun load(serverId: String): TaskDefaults? {
        // Keys are namespaced per server, so id "a" reads "a.engine", "a.model" and "a.directory".
        val prefix = "$serverId."
        val engineId = preferences.getString(prefix + "engine", null) ?: return null
        val modelId = preferences.getString(prefix + "model", null) ?: return null
        // 旧的权限字段不再读取；保存时会被删除。
        val workingDirectory = preferences.getString(prefix + "directory", null) ?: return null
        return TaskDefaults(
            engineId = engineId,
            modelId = modelId,
            reasoningEffort = preferences.getString(prefix + "reasoning", null),
            performanceMode = preferences.getString(prefix + "performance", null),
            workingDirectory = workingDirectory,
        )
    }

    fun save(serverId: String, defaults: TaskDefaults) {
        val prefix = "$serverId."
        // The removal of the old "permission" key happens in the same edit, so saving once clears
        // it. apply() commits asynchronously.
        preferences.edit()
            .putString(prefix + "engine", defaults.engineId)
            .putString(prefix + "model", defaults.modelId)
            .putOptionalString(prefix + "reasoning", defaults.reasoningEffort)
            .putOptionalString(prefix + "performance", defaults.performanceMode)
            .putString(prefix + "directory", defaults.workingDirectory)
            .remove(prefix + "permission")
            .apply()
    }

    /**
     * A null value removes the key, so a later load reads null rather than a value left over from
     * an earlier save.
     */
    private fun SharedPreferences.Editor.putOptionalString(
        key: String,
        value: String?,
    ): SharedPreferences.Editor =
        if (value == null) remove(key) else putString(key, value)
}

const val PERMISSION_NOTICE = "任务以当前 SSH 登录账号的全部权限运行：模型可以读写服务器文件、执行命令和访问网络，不会因为手机上没人批准而被拦下。Zenlato 不提权，也不代替 sudo 认证；登录凭据不会暴露给模型。"

fun resolveTaskDefaults(
    engines: List<Engine>,
    homeDirectory: String,
    saved: TaskDefaults?,
): TaskDefaults? {
    val ready = engines.filter { engine ->
        engine.status == "ready" && engine.models.any { it.availability == "available" }
    }
    // Falls back to the first ready engine when the saved one is absent or not ready, and returns
    // null only when no engine is ready.
    val engine = ready.firstOrNull { it.id == saved?.engineId } ?: ready.firstOrNull() ?: return null
    val models = engine.models.filter { it.availability == "available" }
    // first() cannot throw here, because every engine in ready has at least one available model.
    val model = models.firstOrNull { it.id == saved?.modelId } ?: models.first()
    return TaskDefaults(
        engineId = engine.id,
        modelId = model.id,
        // 旧偏好可能来自其他模型；只有当前模型支持时才继续使用。
        reasoningEffort = saved?.reasoningEffort?.takeIf { saved -> model.reasoningEfforts.any { it.id == saved } },
        performanceMode = saved?.performanceMode?.takeIf { saved -> model.performanceModes.any { it.id == saved } },
        workingDirectory = saved?.workingDirectory?.takeIf { it.isNotBlank() } ?: homeDirectory,
    )
}
