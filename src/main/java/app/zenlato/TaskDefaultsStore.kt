package app.zenlato

import android.content.Context
import android.content.SharedPreferences

class TaskDefaultsStore(context: Context) {
    private val preferences = context.getSharedPreferences("task_defaults_v1", Context.MODE_PRIVATE)

    fun load(serverId: String): TaskDefaults? {
        // Keys are namespaced as "<serverId>.<field>", so one preferences file holds defaults for
        // every server.
        val prefix = "$serverId."
        // Engine, model and directory are required; if any is missing, load returns null instead
        // of partial defaults.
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
     * A null value removes the key, so a cleared option doesn't leave an older stored value for
     * load to return.
     */
    private fun SharedPreferences.Editor.putOptionalString(
        key: String,
        value: String?,
    ): SharedPreferences.Editor =
        if (value == null) remove(key) else putString(key, value)
}
