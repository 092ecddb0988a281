/*
 * Holds process-wide update download progress and a dialog flag, both exposed as read-only
 * StateFlows. Writers push each new snapshot through update. requestDialog sets the flag and
 * consumeDialogRequest resets it to false.
 */
package app.zenlato

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppUpdateDownloadState {
    private val mutable = MutableStateFlow<AppUpdateDownloadSnapshot>(AppUpdateDownloadSnapshot.Idle)
    private val mutableDialogRequest = MutableStateFlow(false)
    val state: StateFlow<AppUpdateDownloadSnapshot> = mutable.asStateFlow()
    val dialogRequest: StateFlow<Boolean> = mutableDialogRequest.asStateFlow()

    fun update(snapshot: AppUpdateDownloadSnapshot) {
        mutable.value = snapshot
    }

    /**
     * Calling this while the flag is already true emits nothing new, because StateFlow skips equal
     * values.
     */
    fun requestDialog() {
        mutableDialogRequest.value = true
    }

    fun consumeDialogRequest() {
        mutableDialogRequest.value = false
    }
}
