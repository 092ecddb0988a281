/*
 * Persists composer drafts in private shared preferences under DraftKey.storageKey, deleting the
 * entry when the text is blank.
 */
package app.zenlato

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

internal class DraftStore(context: Context) {
    private val preferences: SharedPreferences = context
        .applicationContext
        .getSharedPreferences("composer_drafts_v1", Context.MODE_PRIVATE)

    /**
     * A missing entry loads as an empty string.
     */
    fun load(key: DraftKey): String = preferences.getString(key.storageKey, null).orEmpty()

    fun save(key: DraftKey, value: String) {
        preferences.edit {
            if (value.isBlank()) {
                remove(key.storageKey)
            } else {
                // Longer text is cut to its first 20,000 characters.
                putString(key.storageKey, value.take(MAX_DRAFT_LENGTH))
            }
        }
    }

    fun clear(key: DraftKey) {
        preferences.edit { remove(key.storageKey) }
    }

    fun clearServer(serverId: String) {
        val prefix = "server:$serverId"
        preferences.edit {
            // For id "a", removes "server:a" and "server:a:conversation:x" but not "server:ab".
            preferences.all.keys
                .filter { it == prefix || it.startsWith("$prefix:") }
                .forEach { remove(it) }
        }
    }
}

internal const val MAX_DRAFT_LENGTH = 20_000

/**
 * While a send is pending the draft is kept; otherwise the input is written.
 */
internal fun draftAction(input: String, sendPending: Boolean): DraftAction =
    if (sendPending) DraftAction.Keep else DraftAction.Write(input)
