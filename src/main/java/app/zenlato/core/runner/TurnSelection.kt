package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class TurnSelection(
    val engineId: String,
    val modelId: String,
    val reasoningEffort: String?,
    val performanceMode: String?,
    /**
     * Permission posture for the turn. Defaults to [PERMISSION_MODE_FULL] and is only
     * serialized when it differs from that default.
     */
    val permissionMode: String = PERMISSION_MODE_FULL,
) {
    companion object {
        /**
         * Payloads that omit permissionMode decode as this value, so changing it would reinterpret
         * previously stored or sent turns.
         */
        const val PERMISSION_MODE_FULL: String = "full"
    }
}
